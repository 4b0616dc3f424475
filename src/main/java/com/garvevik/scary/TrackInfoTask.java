/*
 * StreamInfoTask meets this through the cancel method AsyncTask already has.
 */
package com.garvevik.scary;

/**
 * A running fetch of track info, which the track info spinner can cancel.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
