/*
 * Forwards one AudioItem's TrackLoader result to the player: a successful load passes the item and
 * its ShoutcastInfo to showTrackInfo. A failure shows nothing to the user and doesn't retry; it
 * can only leave the received text in lastBadHtml.
 */
package com.eldevan.semongko;

final class Audioplayer_1606535492_007c3a7383_TrackLoaderListener implements TrackLoader.Listener {
    final Audioplayer_1606535492_007c3a7383 player;
    final AudioItem item;

    Audioplayer_1606535492_007c3a7383_TrackLoaderListener(Audioplayer_1606535492_007c3a7383 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo trackData) {
        this.player.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onLoadFailed(String str, int i) {
        // Only error codes -3 and -1 keep the received text.
        if (i == -3 || i == -1) {
            this.player.lastBadHtml = str;
        }
    }
}
