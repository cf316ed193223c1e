package com.eldevan.semongko;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads. load() leaves
 * the screen's ad container empty and hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
