/*
 * Lists the stations, each with a main URL and a URL for its recently played songs. Both URLs pass
 * through withHost when the constants are built. fromString applies the same rewrite before
 * comparing, so a stored URL keeps matching while the host setting is unchanged.
 */
package net.quaratia.misc;

import android.content.Context;

import net.quaratia.R;

public enum Station {
    /**
     * A recents URL ending in "json" is fetched as JSON, and one ending in ".html" is scraped
     * instead.
     */
    MAINSTREAM  ("http://203.0.113.10:8000/;",    "http://203.0.113.10:8000/played?sid=0&type=json"),
    VOCAL       ("http://203.0.113.10:8018/;",    "http://203.0.113.10:8018/played.html"),
    RETRO       ("http://203.0.113.10:8006/;",    "http://203.0.113.10:8006/played.html"),
    WORSHIP     ("http://203.0.113.10:8024/;",    "http://203.0.113.10:8024/played.html"),
    SOUTHERN    ("http://203.0.113.10:8012/;",    "http://203.0.113.10:8012/played.html");

    private String url;
    private String recentsUrl;


    /* Constructors */

    Station(String url, String recentsUrl) {
        this.url = withHost(url);
        this.recentsUrl = withHost(recentsUrl);
    }


    /* Public methods */

    public String getUrl() {
        return url;
    }

    public String getRecentsUrl() {
        return recentsUrl;
    }

    /**
     * Every constant has a branch, so for these five stations null is never returned.
     */
    public String getName(Context context) {
        String ret = null;
        if(this == MAINSTREAM)
            ret = context.getString(R.string.station_mainstream);
        else if(this == VOCAL)
            ret = context.getString(R.string.station_vocal);
        else if(this == RETRO)
            ret = context.getString(R.string.station_retro);
        else if(this == SOUTHERN)
            ret = context.getString(R.string.station_southern_gospel);
        else if(this == WORSHIP)
            ret = context.getString(R.string.station_worship);

        return ret;
    }


    /**
     * Matches on the main URL only, and a recents URL or any other string throws
     * IllegalArgumentException. For example, a URL saved under one host setting no longer matches
     * after the setting changes.
     */
    public static Station fromString(String url) {
        Station station;
        if(withHost("http://203.0.113.10:8000/;").equals(url))
            station = MAINSTREAM;
        else if(withHost("http://203.0.113.10:8018/;").equals(url))
            station = VOCAL;
        else if(withHost("http://203.0.113.10:8006/;").equals(url))
            station = RETRO;
        else if(withHost("http://203.0.113.10:8024/;").equals(url))
            station = WORSHIP;
        else if(withHost("http://203.0.113.10:8012/;").equals(url))
            station = SOUTHERN;
        else
            throw new IllegalArgumentException("Type can only be 0, 1, 2, 3 or 4.");

        return station;
    }

    /**
     * The stations' host is the given address unless the quaratia.station.host setting names
     * another.
     */
    private static String withHost(String url) {
        // The property is read on every call, so fromString uses its current value. The constants
        // keep the value read when the enum was initialized.
        return url.replace("203.0.113.10", System.getProperty("quaratia.station.host", "203.0.113.10"));
    }
}
