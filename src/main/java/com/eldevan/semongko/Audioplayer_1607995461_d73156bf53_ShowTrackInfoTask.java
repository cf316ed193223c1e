/*
 * Refreshes the outer activity's track info from the AudioItem alone, leaving artist, album, year
 * and shoutcast blank, then swaps dialog 3 for dialog 2. prepareTrackInfo runs before the fields
 * are filled.
 */
package com.eldevan.semongko;

final class Audioplayer_1607995461_d73156bf53_ShowTrackInfoTask
	implements Runnable
{
	final Audioplayer_1607995461_d73156bf53 outer;
	final AudioItem item;

	Audioplayer_1607995461_d73156bf53_ShowTrackInfoTask(Audioplayer_1607995461_d73156bf53 outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
