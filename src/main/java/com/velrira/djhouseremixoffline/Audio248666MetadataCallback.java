package com.velrira.djhouseremixoffline;

final class Audio248666MetadataCallback implements MetadataFetchTask.Listener {
    final Audio248666 owner;
    final AudioItem audioItem;

    Audio248666MetadataCallback(Audio248666 owner, AudioItem audioItem) {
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
            // Only a page that is no status page, or no page at all, keeps the content, in
            // lastHtml. Any other reason code is dropped without effect.
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
            case MetadataFetchTask.NOT_A_PAGE:
                owner.lastHtml = content;
                break;
        }
    }
}
