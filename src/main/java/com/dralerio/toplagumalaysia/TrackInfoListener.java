/*
 * The callback through which track-info lookups such as StreamInfoTask hand back their result.
 */
package com.dralerio.toplagumalaysia;

interface TrackInfoListener {

    /** Called on the main thread with the tags read, or null when none could be read. */
    void onInfoLoaded(TrackInfo result);
}
