package com.velrira.djhouseremixoffline;

final class Audio213377MetadataCallback implements MetadataFetchTask.Listener {
	final Audio213377 owner;

	final AudioItem audioItem;

	Audio213377MetadataCallback(Audio213377 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.handleStreamInfo(audioItem, info);
	}

	@Override
	public final void onError(String content, int reason) {
		// Keep the returned content for these failure codes.
		switch (reason) {
		// Only a page that is no status page, or no page at all, keeps the content in lastBadHtml;
		// every other reason is ignored.
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		case MetadataFetchTask.NOT_A_PAGE:
			owner.lastBadHtml = content;
			break;
		}
	}
}
