package com.velrira.djhouseremixoffline;

final class Audio248666ShowTrackInfoTask implements Runnable
{
	final Audio248666 owner;

	final AudioItem audioItem;

	Audio248666ShowTrackInfoTask(Audio248666 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/**
	 * Opens the track-info dialog from the audio item alone. Artist, album, year and shoutcast are
	 * always blank here.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio248666.DIALOG_GET_TRACK_INFO);
		owner.prepareTrackInfo();
		owner.loadTrackInfoImage();

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio248666.DIALOG_TRACK_INFO);
	}
}
