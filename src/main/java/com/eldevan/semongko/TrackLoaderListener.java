/*
 * Passes TrackLoader callbacks for one AudioItem to the owner. A loaded ShoutcastInfo goes to
 * showTrackInfo.
 */
package com.eldevan.semongko;

final class TrackLoaderListener implements TrackLoader.Listener {
	final Audioplayer_1607995340_353471d887 owner;
	final AudioItem item;

	TrackLoaderListener(Audioplayer_1607995340_353471d887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo trackData) {
		this.owner.showTrackInfo(this.item, trackData);
	}

	@Override
	public final void onLoadFailed(String response, int httpResult) {
		// Only results -3 and -1 keep the response text in lastBadHtml; other failures are dropped
		// without notifying the owner.
		if ((httpResult == -3) || (httpResult == -1)) {
			this.owner.lastBadHtml = response;
		}
	}
}
