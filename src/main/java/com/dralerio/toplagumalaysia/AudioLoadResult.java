/*
 * An immutable record of the seven fields AudioLoader parses from a Shoutcast status page; the
 * counts are package-visible fields, and the title is read through getStreamName. The shared empty
 * instance, with all zeros and an empty title, marks a failed lookup.
 */
package com.dralerio.toplagumalaysia;

/**
 * What a Shoutcast server reports on its 7.html status page.
 */
final class AudioLoadResult {

    /**
     * Callers tell a failure from a real answer by identity with this object, not by its zero
     * values.
     */
    private static final AudioLoadResult EMPTY = new AudioLoadResult("", 0, 0, 0, 0, 0, 0);

    private final String streamName;

    final int currentListeners;

    /** Non-zero when the server has a source connected. */
    final int onlineStatus;

    final int peakListeners;

    final int maxListeners;

    final int uniqueListeners;

    final int bitrate;

    AudioLoadResult(String streamName, int currentListeners, int onlineStatus, int peakListeners,
                    int maxListeners, int uniqueListeners, int bitrate) {
        this.streamName = streamName;
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    /** The shared "nothing found" result; callers compare with it by reference. */
    static AudioLoadResult empty() {
        return EMPTY;
    }

    /** The song title the server reports as now on air, as written in the page; never null. */
    String getStreamName() {
        return streamName;
    }
}
