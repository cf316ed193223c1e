package com.eldevan.semongko;

final class Audioplayer_1606535487_9cea56cfbf$17 implements InfoFetchTask.InfoFetchListener<AudioInfo> {
    final Audioplayer_1606535487_9cea56cfbf this$0;
    final AudioItem val$audioItem;

    Audioplayer_1606535487_9cea56cfbf$17(Audioplayer_1606535487_9cea56cfbf activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$audioItem = item;
    }

    /**
     * A null metadata result still opens the info dialog, with artist, album and year left blank.
     */
    @Override
    public final void infoFetched(AudioInfo metadata) {
        // Dialog 3 is closed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Title and description always come from the item, not the metadata. The shoutcast field
        // is always cleared.
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if(metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
