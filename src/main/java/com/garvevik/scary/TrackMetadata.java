/*
 * Plain public string fields with no checks; any of them may be left null.
 */
package com.garvevik.scary;

/**
 * The tags of a sound besides its title.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
