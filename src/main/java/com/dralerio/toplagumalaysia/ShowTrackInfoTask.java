package com.dralerio.toplagumalaysia;

final class ShowTrackInfoTask implements Runnable {

    final Audio584376 owner;

    final AudioItem item;

    ShowTrackInfoTask(Audio584376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the info listener, this updates the item first and blanks every field except
        // title and description before showing the track info dialog.
        this.owner.removeDialog(Audio584376.PROGRESS_DIALOG);
        this.owner.cancelWaitTimer();
        this.owner.updateAudioItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAudioInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio584376.TRACK_INFO_DIALOG);
    }
}
