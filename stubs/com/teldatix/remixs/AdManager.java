// Stand-in for the ad service of the app, which is not rebuilt here: no ads are loaded or shown.
package com.teldatix.remixs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screen's ad area stays empty and hidden.
 */
public class AdManager {

    /** Leaves the content ad area empty and hidden (no ad service here). */
    static void showContentAds(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /** Stand-in: the real ad service reloads its ads on restart; without ads there is nothing to do. */
    static void onRestart() {
        // Nothing to reload: this stand-in shows no ads.
    }
}
