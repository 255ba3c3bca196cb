package com.velrira.djhouseremixoffline;

final class Audio213377MetadataCallback implements MetadataFetchTask.Listener {
	final Audio213377 owner;

	final AudioItem audioItem;

	Audio213377MetadataCallback(Audio213377 a_audio, AudioItem a_items) {
		this.owner = a_audio;
		this.audioItem = a_items;
	}

	@Override
	public final void onStreamInfo(StreamInfo a_infos) {
		owner.handleStreamInfo(audioItem, a_infos);
	}

	@Override
	public final void onError(String content, int reason) {
		// Keep the returned content for these failure codes.
		switch (reason) {
		// Only reasons -3 and -1 keep the content in lastBadHtml; every other reason is ignored.
		case -3:
		case -1:
			owner.lastBadHtml = content;
			break;
		}
	}
}
