/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, using the owner as context.
 */
package com.velrira.djhouseremixoffline;

import android.widget.Toast;

final class Audio213377ErrorTask implements Runnable {
	final Audio213377 owner;

	Audio213377ErrorTask(Audio213377 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
