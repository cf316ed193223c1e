/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.eldevan.semongko;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1607995340_353471d887 owner;

	TrackInfoErrorTask(Audioplayer_1607995340_353471d887 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
