/*
 * Runnable that closes the owner's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dralerio.toplagumalaysia;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

    final Audio584376 owner;

    ShowTrackInfoErrorTask(Audio584376 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio584376.PROGRESS_DIALOG);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
