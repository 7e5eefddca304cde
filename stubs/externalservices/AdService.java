/*
 * Stand-in for the ad network, which is not part of this build: it only logs what the app asks
 * of it. No banner or interstitial ad is loaded or shown.
 */
package externalservices;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public class AdService {
    private static final String TAG = "AdService";

    private final boolean showAds;

    public AdService(boolean showAds) {
        this.showAds = showAds;
    }

    public void initBanner(Activity activity, LinearLayout bannerLayout) {
        Log.i(TAG, "Banner asked for " + activity.getLocalClassName() + ", ads " + (showAds ? "on" : "off"));
    }

    public void initInterstitial(Activity activity) {
        Log.i(TAG, "Interstitial asked for " + activity.getLocalClassName());
    }

    public void showInterstitial() {
        Log.i(TAG, "Interstitial shown");
    }
}
