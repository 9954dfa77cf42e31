/*
 * Turns the body of a Shoutcast stats page into six numbers and a song title. parse builds a new
 * instance for each page, while empty() hands back one shared instance with zeros and an empty
 * title, which ShoutcastInfoTask returns when no page could be read.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

/**
 * A Shoutcast server's statistics, from its "7.html" page: current listeners, server status, peak
 * listeners, maximum listeners, unique listeners, bitrate and the song title, separated by commas.
 */
public class ShoutcastInfo {
    /**
     * Built once; every call to empty() returns this same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no statistics". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a stats page; the song title may itself hold commas. Throws NumberFormatException for a page of another form. */
    static ShoutcastInfo parse(final String page) {
        // Cuts everything up to <body> and from </body> on, ignoring case and across line breaks;
        // a page without these tags is kept whole.
        final String body = page.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
        // A limit of 7 leaves any further commas in the title, e.g. "3,1,9,100,5,128,Hello, World"
        // gives the title "Hello, World".
        final String[] fields = body.split(",", 7);
        // Six fields without a title still parse; fewer throw NumberFormatException, the same type
        // a bad number throws, so a caller has one type to catch.
        if (fields.length < 6) {
            throw new NumberFormatException("Not a Shoutcast stats page");
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
