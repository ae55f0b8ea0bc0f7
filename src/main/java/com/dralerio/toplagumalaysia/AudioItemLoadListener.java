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
    public final void onError(String error, int i) {
        // Only error codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = error;
        }
    }
}
