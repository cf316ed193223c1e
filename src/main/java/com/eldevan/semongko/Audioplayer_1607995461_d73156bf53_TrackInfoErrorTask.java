/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; it must run
 * where UI calls are allowed.
 */
package com.eldevan.semongko;

import android.widget.Toast;

final class Audioplayer_1607995461_d73156bf53_TrackInfoErrorTask
	implements Runnable
{
	final Audioplayer_1607995461_d73156bf53 outer;

	Audioplayer_1607995461_d73156bf53_TrackInfoErrorTask(Audioplayer_1607995461_d73156bf53 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
