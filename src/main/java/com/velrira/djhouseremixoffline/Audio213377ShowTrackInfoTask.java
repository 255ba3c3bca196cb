/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, filling the track-info fields from the
 * audio item alone: title and description are copied, while artist, album, year and shoutcast are
 * blanked before updateTrackInfo applies them.
 */
package com.velrira.djhouseremixoffline;

final class Audio213377ShowTrackInfoTask implements Runnable
{
	final Audio213377 owner;

	final AudioItem audioItem;

	Audio213377ShowTrackInfoTask(Audio213377 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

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
