package com.velrira.djhouseremixoffline;

final class Audio248666ShowTrackInfoTask implements Runnable
{
	final Audio248666 owner;

	final AudioItem audioItem;

	Audio248666ShowTrackInfoTask(Audio248666 a_audio, AudioItem a_audioItem)
	{
		this.owner = a_audio;
		this.audioItem = a_audioItem;
	}

	/**
	 * Opens dialog 2 from the audio item alone. Artist, album, year and shoutcast are always blank
	 * here.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
