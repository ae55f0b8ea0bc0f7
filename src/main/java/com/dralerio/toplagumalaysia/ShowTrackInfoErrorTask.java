package com.dralerio.toplagumalaysia;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

    final Audio584376 owner;

    ShowTrackInfoErrorTask(Audio584376 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
