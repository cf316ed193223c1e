/*
 * Shows track info built from the AudioItem alone: it removes dialog 3, resets and prepares the
 * player's track-info state, sets the title and description, refreshes the views, marks track info
 * as showing and opens dialog 2.
 */
package com.eldevan.semongko;

final class Audioplayer_1606535492_007c3a7383_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1606535492_007c3a7383 player;
    final AudioItem item;

    Audioplayer_1606535492_007c3a7383_ShowTrackInfoTask(Audioplayer_1606535492_007c3a7383 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled, the reverse of
        // Audioplayer_1606535492_007c3a7383_TrackInfoCallback.
        this.player.prepareTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // Only the item's title and description are known here, so artist, album, year and
        // Shoutcast text are set to empty strings.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
