/*
 * Receives the result of a track-info fetch and shows it, combining the AudioItem's title and
 * description with the artist, album and year of the fetched AudioInfo. Dialog 3 is removed first,
 * and dialog 2 is opened last.
 */
package com.eldevan.semongko;

final class Audioplayer_1606535492_007c3a7383_TrackInfoCallback implements InfoFetchTask.InfoFetchListener<AudioInfo> {
    final Audioplayer_1606535492_007c3a7383 player;
    final AudioItem item;

    Audioplayer_1606535492_007c3a7383_TrackInfoCallback(Audioplayer_1606535492_007c3a7383 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void infoFetched(AudioInfo trackDetails) {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackDetails != null) {
            this.player.trackInfoArtist = trackDetails.artist;
            this.player.trackInfoAlbum = trackDetails.album;
            this.player.trackInfoYear = trackDetails.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        // Called after the fields are filled and the views refreshed, just before the dialog
        // opens.
        this.player.prepareTrackInfo();
        this.player.showDialog(2);
    }
}
