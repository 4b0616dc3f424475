/*
 * A static AtomicInteger counts up from 1000, so no two threads get the same code within one
 * process run.
 */
package com.garvevik.scary;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one for each call, so that intents that differ
 * only in their extras are not matched to each other.
 */
public final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
