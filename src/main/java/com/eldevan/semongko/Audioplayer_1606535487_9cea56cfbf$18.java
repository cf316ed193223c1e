package com.eldevan.semongko;

final class Audioplayer_1606535487_9cea56cfbf$18 implements Runnable {
    final Audioplayer_1606535487_9cea56cfbf this$0;
    final AudioItem val$audioItem;

    Audioplayer_1606535487_9cea56cfbf$18(Audioplayer_1606535487_9cea56cfbf activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$audioItem = item;
    }

    /**
     * Shows the info dialog using only the item's title and description, with every metadata field
     * blank.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Called earlier than in the metadata callback, before the track info fields are set.
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
