/*
 * Passes a track loader's results for one audio item to the owning player. Loaded track data goes
 * to showTrackInfo, while the failure HTML is kept in lastBadHtml only when the status is -3 or
 * -1.
 */
package com.eldevan.semongko;

final class Audioplayer_1606535487_9cea56cfbf_TrackLoaderListener implements TrackLoader.Listener {
    final Audioplayer_1606535487_9cea56cfbf owner;
    final AudioItem item;

    Audioplayer_1606535487_9cea56cfbf_TrackLoaderListener(Audioplayer_1606535487_9cea56cfbf activity, AudioItem item) {
        super();
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoadFailed(String html, int status) {
        if(status == -3 || status == -1) {
            this.owner.lastBadHtml = html;
        }

    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo trackData) {
        this.owner.showTrackInfo(this.item, trackData);
    }
}
