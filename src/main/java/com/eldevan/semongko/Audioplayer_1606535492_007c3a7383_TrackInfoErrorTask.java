/*
 * Handles a failed track-info fetch by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string, without opening dialog 2.
 */
package com.eldevan.semongko;

import android.widget.Toast;

final class Audioplayer_1606535492_007c3a7383_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1606535492_007c3a7383 player;

    Audioplayer_1606535492_007c3a7383_TrackInfoErrorTask(Audioplayer_1606535492_007c3a7383 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
