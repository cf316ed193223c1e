package com.eldevan.semongko;

import android.widget.Toast;

final class Audioplayer_1606535487_9cea56cfbf$19 implements Runnable {
    final Audioplayer_1606535487_9cea56cfbf this$0;

    Audioplayer_1606535487_9cea56cfbf$19(Audioplayer_1606535487_9cea56cfbf activity) {
        super();
        this.this$0 = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast. No track info dialog is opened.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
