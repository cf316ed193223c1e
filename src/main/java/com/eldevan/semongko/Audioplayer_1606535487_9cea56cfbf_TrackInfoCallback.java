/*
 * Receives the result of an AudioInfo fetch, copies it into the owner's track-info fields and
 * opens dialog 2 after removing dialog 3. Title and description come from the AudioItem given at
 * construction; artist, album and year come from the fetched result.
 */
package com.eldevan.semongko;

final class Audioplayer_1606535487_9cea56cfbf_TrackInfoCallback implements InfoFetchTask.InfoFetchListener<AudioInfo> {
    final Audioplayer_1606535487_9cea56cfbf owner;
    final AudioItem item;

    Audioplayer_1606535487_9cea56cfbf_TrackInfoCallback(Audioplayer_1606535487_9cea56cfbf activity, AudioItem item) {
        super();
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void infoFetched(AudioInfo metadata) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result means nothing was found; empty strings replace old values so another
        // track's details are not shown.
        if(metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
