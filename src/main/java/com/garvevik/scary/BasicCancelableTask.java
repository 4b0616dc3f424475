/*
 * Cancel sets a volatile flag that isCancelled reads, so a cancel from any thread is seen by the
 * next check.
 */
package com.garvevik.scary;

/**
 * A CancelableTask that only keeps its cancelled flag.
 */
public class BasicCancelableTask implements CancelableTask {
    private volatile boolean cancelled;

    @Override public void cancel() {
        cancelled = true;
    }

    @Override public boolean isCancelled() {
        return cancelled;
    }
}
