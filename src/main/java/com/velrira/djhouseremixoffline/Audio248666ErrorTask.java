package com.velrira.djhouseremixoffline;

import android.widget.Toast;

final class Audio248666ErrorTask implements Runnable {
	final Audio248666 owner;

	Audio248666ErrorTask(Audio248666 a_audioItem) {
		this.owner = a_audioItem;
	}

	/**
	 * Removes dialog 3 and shows a long toast, using the owner as context.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
