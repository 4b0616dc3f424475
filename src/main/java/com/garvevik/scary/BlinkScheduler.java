/*
 * Keeps one blink runnable in a final field that other classes of the package read.
 */
package com.garvevik.scary;

/**
 * Holds the runnable that toggles a blinking view.
 */
public class BlinkScheduler {
    final Runnable blinkRunnable;

    public BlinkScheduler(Runnable blinkRunnable) {
        this.blinkRunnable = blinkRunnable;
    }
}
