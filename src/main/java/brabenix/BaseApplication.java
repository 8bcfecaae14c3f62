/*
 * Keeps the application context and resources in static fields for code that has no Context, and
 * sets up ACRA so that a crash shows a dialog and a key-value report can be sent by mail.
 */
package brabenix;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.data.StringFormat;

import brabenix.tracklog.R;

public class BaseApplication extends Application {
    /**
     * This is set in onCreate and is null before then, so getAppContext and resources() give null
     * if called earlier, for example during attachBaseContext.
     */
    private static Context appContext;
    private static Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        resources = getResources();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The following line triggers the initialization of ACRA
        ACRA.init(this, new CoreConfigurationBuilder()
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.KEY_VALUE_LIST)
                .withPluginConfigurations(
                        new DialogConfigurationBuilder()
                                .withText(getResources().getString(R.string.crash_dialog_text))
                                .withTitle(getResources().getString(R.string.app_name))
                                .withEnabled(true)
                                .build(),
                        new MailSenderConfigurationBuilder()
                                .withMailTo("support@app.example")
                                .withReportFileName("ACRA-report.txt")
                                .withEnabled(true)
                                .build()
                )
        );
    }

    public static Context getAppContext(){
        return appContext;
    }

    /**
     * Returns the email address for help.
     * @return The email address.
     */
    public static String getHelpEmail(){
        // This is the same address the ACRA mail configuration sends reports to.
        return "support@app.example";
    }

    /**
     * Returns the static resources value for use throughout the classes.
     * @return The resources instance.
     */
    public static Resources resources() {
        return resources;
    }
}
