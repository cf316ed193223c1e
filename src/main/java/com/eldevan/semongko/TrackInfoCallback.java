/*
 * Receives the InfoFetchTask result for one AudioItem and shows it in the owner's track-info
 * dialog. Title and description come from the item; artist, album and year come from the fetched
 * AudioInfo.
 */
package com.eldevan.semongko;

final class TrackInfoCallback implements InfoFetchTask.InfoFetchListener<AudioInfo> {
	final Audioplayer_1607995340_353471d887 owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1607995340_353471d887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void infoFetched(AudioInfo data) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfo();
		this.owner.showDialog(2);
	}
}
