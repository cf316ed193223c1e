/*
 * Fills the outer activity's track info from fetched AudioInfo plus the item's title and
 * description, refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.eldevan.semongko;

final class Audioplayer_1607995461_d73156bf53_TrackInfoCallback
	implements InfoFetchTask.InfoFetchListener<AudioInfo>
{
	final Audioplayer_1607995461_d73156bf53 outer;
	final AudioItem item;

	Audioplayer_1607995461_d73156bf53_TrackInfoCallback(Audioplayer_1607995461_d73156bf53 outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void infoFetched(AudioInfo details)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// With null details, artist, album and year are blanked, as in the fallback task, instead
		// of being left at old values.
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
		
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		
		// Reset runs after the fields are filled, unlike in Audioplayer_1607995461_d73156bf53_ShowTrackInfoTask, where it runs before them.
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}
}
