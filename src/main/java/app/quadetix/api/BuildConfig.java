package app.quadetix.api;

/**
 * Fields from the variant currently being built.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "app.quadetix.api";
  public static final String BUILD_TYPE = "debug";
}
