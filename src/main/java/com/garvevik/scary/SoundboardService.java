/*
 * Overrides only getActionPrefix, giving the soundboard player action names of its own.
 */
package com.garvevik.scary;

/**
 * The soundboard's AudioService, with its own actions.
 */
public class SoundboardService extends AudioService {
    @Override protected String getActionPrefix() {
        return "com.garvevik.scary.soundboard.action.";
    }
}
