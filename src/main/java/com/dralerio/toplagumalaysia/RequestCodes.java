/*
 * Keeps one process-wide counter that gives each PendingIntent a request code different from the
 * ones before it.
 */
package com.dralerio.toplagumalaysia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so equal intents are not merged.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first call gives 1. The increment is atomic, so callers on any thread get distinct
        // values until the int wraps past Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
