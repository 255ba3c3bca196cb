package com.velrira.djhouseremixoffline;

import android.widget.Toast;

final class Audio248666ErrorTask implements Runnable {
	final Audio248666 owner;

	Audio248666ErrorTask(Audio248666 owner) {
		this.owner = owner;
	}

	/**
	 * Removes the progress dialog and shows a long toast, using the owner as context.
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio248666.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
