/*
 * Saves the chosen station in a private SharedPreferences file as its URL and maps that URL back
 * to a Station on read. When nothing has been saved, MAINSTREAM is returned.
 */
package net.quaratia.data;

import android.content.Context;
import android.content.SharedPreferences;

import net.quaratia.misc.Station;

public class Preferences {
    private static final String PREFS_FILE_NAME = "quaratia.prefs";
    private static final String PREFS_SELECTED_STATION = "PREFS_SELECTED_STATION";

    private SharedPreferences prefs;


    /* Constructors */

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }


    /* Public methods */

    public Station getSelectedStation() {
        String url = prefs.getString(PREFS_SELECTED_STATION, Station.MAINSTREAM.getUrl());
        // fromString throws IllegalArgumentException unless the stored URL equals one station's
        // URL under the current host setting.
        return Station.fromString(url);
    }

    public void setSelectedStation(Station station) {
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        sharedPrefsEditor.putString(PREFS_SELECTED_STATION, station.getUrl());
        sharedPrefsEditor.apply();
    }

    public void clear() {
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        sharedPrefsEditor.clear();
        // Once every key is removed, the next getSelectedStation falls back to MAINSTREAM.
        sharedPrefsEditor.apply();
    }
}
