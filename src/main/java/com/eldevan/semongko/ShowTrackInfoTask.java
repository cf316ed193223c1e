/*
 * A Runnable that fills the owner's track-info fields from an AudioItem alone, leaving artist,
 * album, year and shoutcast blank. It then removes dialog 3, marks track info as showing and shows
 * dialog 2.
 */
package com.eldevan.semongko;

final class ShowTrackInfoTask implements Runnable {
	final Audioplayer_1607995340_353471d887 owner;
	final AudioItem item;


	ShowTrackInfoTask(Audioplayer_1607995340_353471d887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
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
