/*
 * Fills the owner's track-info fields from the AudioItem alone and opens dialog 2, after removing
 * dialog 3, so the info sheet can appear without any metadata fetch.
 */
package com.eldevan.semongko;

final class Audioplayer_1606535487_9cea56cfbf_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1606535487_9cea56cfbf owner;
    final AudioItem item;

    Audioplayer_1606535487_9cea56cfbf_ShowTrackInfoTask(Audioplayer_1606535487_9cea56cfbf activity, AudioItem item) {
        super();
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // The item holds no artist, album, year or stream status here, so these are blanked rather
        // than left over from an earlier track.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
