package com.eldevan.semongko;

/**
 * Fills the track info fields from fetched metadata and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1607995461_d73156bf53$17
	implements MetadataCallback
{
	final Audioplayer_1607995461_d73156bf53 outer;
	final AudioItem item;

	Audioplayer_1607995461_d73156bf53$17(Audioplayer_1607995461_d73156bf53 outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackDetails details)
	{
		outer.removeDialog(3);
		Audioplayer_1607995461_d73156bf53.clearTrackInfoFlags(outer);
		outer.trackInfoTitle = item.title;
		// Null details still show the dialog, with empty artist, album and year.
		if (details != null)
		{
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audioplayer_1607995461_d73156bf53.prepareTrackInfo(outer);
		outer.showingTrackInfo = true;
		
		// Reset runs after the fields are filled, unlike in $18, where it runs before them.
		Audioplayer_1607995461_d73156bf53.resetTrackInfoState(outer);
		outer.showDialog(2);
	}
}
