/*
 * Pairs cancel with isCancelled so running work can check whether it was stopped.
 */
package com.garvevik.scary;

/**
 * Work that another thread may cancel.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
