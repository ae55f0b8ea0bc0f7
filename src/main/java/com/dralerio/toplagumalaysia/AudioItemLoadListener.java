package com.dralerio.toplagumalaysia;

final class AudioItemLoadListener implements AudioLoader.LoadCallback {

    final Audio584376 owner;

    final AudioItem item;

    AudioItemLoadListener(Audio584376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioLoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only format and connection errors keep the failed uri in lastBadHtml; other codes are
        // ignored.
        if (code == AudioLoader.ERROR_FORMAT || code == AudioLoader.ERROR_CONNECTION) {
            this.owner.lastBadHtml = uri;
        }
    }
}
