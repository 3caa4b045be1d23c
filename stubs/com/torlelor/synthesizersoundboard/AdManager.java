package com.torlelor.synthesizersoundboard;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads are fetched or shown, so the ad slot stays hidden.
 */
final class AdManager
{
    static void loadAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh()
    {
    }
}
