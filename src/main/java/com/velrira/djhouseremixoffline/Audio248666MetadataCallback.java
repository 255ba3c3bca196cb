package com.velrira.djhouseremixoffline;

final class Audio248666MetadataCallback implements MetadataFetchTask.Listener {
    final Audio248666 owner;
    final AudioItem audioItem;

    Audio248666MetadataCallback(Audio248666 a_audio, AudioItem a_items) {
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
            // Only reasons -3 and -1 keep the content, in lastHtml. Any other reason code is
            // dropped without effect.
            case -3:
            case -1:
                owner.lastHtml = content;
                break;
        }
    }
}
