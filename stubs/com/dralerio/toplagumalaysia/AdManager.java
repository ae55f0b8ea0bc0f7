/*
 * Stand-in for the ad service, which is not part of this app's code and is not rebuilt here:
 * it loads no ads and leaves the ad space empty.
 */
package com.dralerio.toplagumalaysia;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}
