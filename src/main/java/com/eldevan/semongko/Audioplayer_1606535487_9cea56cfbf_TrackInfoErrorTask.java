/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be read.
 */
package com.eldevan.semongko;

import android.widget.Toast;

final class Audioplayer_1606535487_9cea56cfbf_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1606535487_9cea56cfbf owner;

    Audioplayer_1606535487_9cea56cfbf_TrackInfoErrorTask(Audioplayer_1606535487_9cea56cfbf activity) {
        super();
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
