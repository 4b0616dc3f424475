/*
 * Holds the seven values of a Shoutcast 7.html page, built either directly or by parse, with one
 * shared all-zero EMPTY instance for when none are known.
 */
package com.garvevik.scary;

/**
 * What a Shoutcast server tells of its live stream in its 7.html page.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                             int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for no metadata. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a 7.html page: current listeners, status, peak listeners, max listeners,
     * unique listeners, bitrate and the song title, separated by commas (the title may hold more).
     * Null when it is not such a page.
     */
    static ShoutcastMetadata parse(String html) {
        // Tags are stripped first so only the comma list remains, and the limit of 7 keeps any
        // commas after the sixth field inside the title. For example, <body>3,1,10,100,5,128,Song,
        // Part 2</body> gives 3 listeners, status 1, bitrate 128 and the title Song, Part 2.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // If any of the first six fields is not a whole number, even after its spaces are trimmed,
        // the whole page is unreadable and null is returned.
        try {
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
