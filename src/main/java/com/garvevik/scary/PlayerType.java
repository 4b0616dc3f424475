/*
 * Enum of player kinds; STREAM is its only value.
 */
package com.garvevik.scary;

/**
 * The kind of player that plays the audio.
 */
public enum PlayerType {
    STREAM
}
