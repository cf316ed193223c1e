package com.eldevan.semongko;

/**
 * Fills the owner's track info fields from the fetched details and then shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoCallback implements InfoCallback {
	final Audioplayer_1607995340_353471d887 owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1607995340_353471d887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails data) {
		this.owner.removeDialog(3);
		Audioplayer_1607995340_353471d887.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with empty artist, album and year.
		if (data != null) {
			this.owner.trackInfoArtist = data.artist;
			this.owner.trackInfoAlbum = data.album;
			this.owner.trackInfoYear = data.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audioplayer_1607995340_353471d887.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audioplayer_1607995340_353471d887.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
