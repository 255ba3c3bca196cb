/*
 * Callback that removes the owner's dialog 3, fills the owner's track-info fields and then shows
 * dialog 2. Title and description always come from the audio item. Artist, album and year come
 * from the track, or are blank when it is null. Shoutcast is always blank.
 */
package com.velrira.djhouseremixoffline;

final class Audio213377TrackInfoCallback implements TrackInfoCallback {
	final Audio213377 owner;

	final AudioItem audioItem;

	Audio213377TrackInfoCallback(Audio213377 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// The fields are set before updateTrackInfo runs, so the values written here are the ones
		// it applies.
		if(track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.loadTrackInfoImage();
		owner.showDialog(2);
	}
}
