package app.quadetix.api;

import android.content.Intent;
import android.net.Uri;

/**
 * Builder for an Intent that launches an app to get a point from the map display.
 */
public class CrosshairRequest
{
  private String mAppName;

  /**
   * Set the name of the initiator app.
   * @param appName the value of the appname param
   */
  public CrosshairRequest setAppName(String appName)
  {
    mAppName = appName;
    return this;
  }

  /**
   * Generated Intent.
   * @return the configured Intent
   * @see android.content.Context#startActivity(Intent)
   * @see android.app.Activity#startActivityForResult(Intent, int)
   */
  public Intent toIntent()
  {
    final StringBuilder b = new StringBuilder();

    b.append("om").append("://");

    b.append("crosshair?");

    if (mAppName != null)
    {
      // The app name is percent-encoded so spaces, '&' or '=' in it can't break the query string;
      // when no name is set the parameter is left out.
      b.append("appname").append("=").append(Uri.encode(mAppName)).append("&");
    }

    Uri uri = Uri.parse(b.toString());
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // The receiving app reads this boolean extra alongside the URI.
    intent.putExtra("app.quadetix.api.extra.PICK_POINT", true);

    return intent;
  }
}
