/*
 * Forwards loaded ShoutcastInfo for its item to the outer activity's showTrackInfo.
 */
package com.eldevan.semongko;

final class Audioplayer_1607995461_d73156bf53_TrackLoaderListener
	implements TrackLoader.Listener
{
	final Audioplayer_1607995461_d73156bf53 outer;
	final AudioItem item;

	Audioplayer_1607995461_d73156bf53_TrackLoaderListener(Audioplayer_1607995461_d73156bf53 outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo data)
	{
		outer.showTrackInfo(item, data);
	}

	@Override
	public final void onLoadFailed(String response, int status)
	{
		// Only statuses -3 and -1 keep the response in lastBadHtml; any other failure is dropped.
		if (status == -3 || status == -1)
			outer.lastBadHtml = response;
	}
}
