/*
 * Holds one recently played song and splits an "artist - title" string at its first " - ". Without
 * that separator, the whole text is the title and the artist is an empty string.
 */
package net.quaratia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentSongStruct {
    public final long playedat;
    public final String title;
    public final String artist;


    public RecentSongStruct(JSONObject jobj) throws JSONException {
        playedat = jobj.getLong("playedat");
        String titleTxt = jobj.getString("title");
        if(titleTxt.contains(" - ")) {
            // The limit of 2 keeps any later separators in the title, so "A - B - C" gives artist
            // "A" and title "B - C".
            String[] res = titleTxt.split(" - ", 2);
            artist = res[0];
            title = res[1];
        }
        else {
            title = titleTxt;
            artist = "";
        }
    }

    public RecentSongStruct(String track, long position) throws JSONException {
        playedat = position;
        if(track.contains(" - ")) {
            String[] res = track.split(" - ", 2);
            artist = res[0];
            title = res[1];
        }
        else {
            title = track;
            artist = "";
        }
    }
}
