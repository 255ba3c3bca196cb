package com.velrira.djhouseremixoffline;

final class Audio248666TrackInfoCallback implements TrackInfoCallback {
	final Audio248666 owner;

	final AudioItem audioItem;

	Audio248666TrackInfoCallback(Audio248666 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(Audio248666.DIALOG_GET_TRACK_INFO);
		owner.prepareTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// A null track still opens the track-info dialog, with artist, album and year blank.
		// Title and description always come from the audio item.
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
		owner.showDialog(Audio248666.DIALOG_TRACK_INFO);
	}
}
