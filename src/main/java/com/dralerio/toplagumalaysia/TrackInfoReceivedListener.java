/*
 * Callback that, once track info arrives, clears the owner's progress dialog and wait timer, fills
 * its track-info fields from the item and the result, and shows the track info dialog.
 */
package com.dralerio.toplagumalaysia;

final class TrackInfoReceivedListener implements TrackInfoListener {

    final Audio584376 owner;

    final AudioItem item;

    TrackInfoReceivedListener(Audio584376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo result) {
        // The progress dialog is removed and the wait timer stopped before the track info dialog
        // is shown.
        this.owner.removeDialog(Audio584376.PROGRESS_DIALOG);
        this.owner.cancelWaitTimer();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with blank artist, album and year instead of
        // values left from an earlier track.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAudioInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateAudioItem();
        this.owner.showDialog(Audio584376.TRACK_INFO_DIALOG);
    }
}
