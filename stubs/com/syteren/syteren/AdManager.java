package com.syteren.syteren;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It shows no banner and no interstitial,
 * and holds only what MainActivity and CardTable call.
 */
public class AdManager {
    /** No banner: MainActivity adds it to the layout only when it is not null. */
    public static View bannerAd = null;
    public static RelativeLayout.LayoutParams bannerLayoutParams;
    public static boolean interstitialOpen = false;
    public static int bannerWidth = 0;
    public static int bannerHeight = 0;

    public AdManager(Activity activity, boolean wide, DisplayMetrics metrics) {
    }

    public void destroyBanner() {
    }

    public void pauseBanner() {
    }

    public void resumeBanner() {
    }
}
