package com.eldevan.semongko;

final class Audioplayer_1606535487_9cea56cfbf$16 implements TrackLoader.Listener {
    final Audioplayer_1606535487_9cea56cfbf this$0;
    final AudioItem val$audioItem;

    Audioplayer_1606535487_9cea56cfbf$16(Audioplayer_1606535487_9cea56cfbf activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$audioItem = item;
    }

    /**
     * Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Other failures discard it.
     */
    @Override
    public final void onLoadFailed(String html, int status) {
        if(status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }

    }

    /**
     * Hands the loaded track and the item it was requested for back to the activity.
     */
    @Override
    public final void onTrackLoaded(ShoutcastInfo trackData) {
        this.this$0.showTrackInfo(this.val$audioItem, trackData);
    }
}
