package com.dralerio.toplagumalaysia;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (AudioLoader, AssetInfoTask, StreamInfoTask), so the activity can
 * hold whichever is running as one field and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
