/*
 * Stand-in for the analytics service, which is not part of this build: the app's Application
 * class, which only logs the screens, events and exceptions that the app reports.
 */
package externalservices;

import android.app.Application;
import android.util.Log;

public class AnalyticsApplication extends Application {
    private static final String TAG = "Analytics";

    public void startAnalyticsService(String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public void sendAnalyticsEvent(String category, String action) {
        Log.i(TAG, "Event: " + category + " / " + action);
    }

    public void sendException(Exception exception, String where, boolean fatal) {
        Log.e(TAG, "Exception in " + where + (fatal ? " (fatal)" : ""), exception);
    }
}
