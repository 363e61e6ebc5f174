/*
 * Fetches a station's recently played list on a background thread and hands it to a listener on
 * the UI thread. doInBackground picks JSON or HTML parsing from the end of the station's recents
 * URL. Each parser builds RecentSongStruct entries and leaves the result null when it fails before
 * the list is created. onPostExecute passes that result, which may be null, to the listener unless
 * the task was cancelled.
 */
package net.quaratia.misc;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.quaratia.data.RecentSongStruct;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadRecentSongsAsyncTask extends AsyncTask<Void, Void, ArrayList<RecentSongStruct>> {
    private final static String TAG = DownloadRecentSongsAsyncTask.class.getName();

    private final OnPostExecuteListener opeListener;
    private final Station station;


    /* Constructors */

    public DownloadRecentSongsAsyncTask(OnPostExecuteListener opeListener, Station station) {
        this.opeListener = opeListener;
        this.station = station;
    }


    /* Overridden methods */

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected ArrayList<RecentSongStruct> doInBackground(Void... params) {
        ArrayList<RecentSongStruct> ret;
        // MAINSTREAM's recents URL ends in "type=json" and takes the JSON path. The other stations
        // end in "played.html" and are scraped.
        if(station.getRecentsUrl().endsWith("json"))
            ret = handleJson();
        else
            ret = handleHtml();

        return ret;
    }

    @Override
    protected void onPostExecute(ArrayList<RecentSongStruct> result) {
        if(!isCancelled())
            opeListener.onPostExecute(result);
    }


    /* Private methods */

    private ArrayList<RecentSongStruct> handleJson() {
        ArrayList<RecentSongStruct> ret = null;

        // Set up HttpParams
        HttpParams httpParams = new BasicHttpParams();
        // The connect timeout is 5000 ms and the read timeout is 8000 ms. If either expires, the
        // IOException is caught below and null is returned.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 8000);

        // Initialize HttpClient and HttpGet objects and set HttpParams
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(station.getRecentsUrl());

        try {
            // Execute HTTP Get Request
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeTo(baos);
            // The bytes are decoded with the platform default charset.
            String respString = new String(baos.toByteArray());
            Log.d(TAG, "doInBackground() :: Response = " + respString);
            baos.close();

            JSONArray respArr = new JSONArray(respString);
            // Every element must be an object with a long "playedat" and a string "title". A
            // JSONException stops the loop, and the list is returned as filled so far.
            ret = new ArrayList<>(respArr.length());
            for(int i = 0; i < respArr.length(); i++)
                ret.add(new RecentSongStruct(respArr.getJSONObject(i)));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private ArrayList<RecentSongStruct> handleHtml() {
        Log.d(TAG, "handleHtml() :: " + station.getRecentsUrl());
        ArrayList<RecentSongStruct> ret = null;

        try {
            // The song table is expected to be the third table inside the first font element of
            // the body. If any level is missing, ret stays null.
            Elements bodyElems = Jsoup.connect(station.getRecentsUrl()).userAgent("Mozilla").get().select("BODY");
            if(bodyElems != null && !bodyElems.isEmpty()) {
                Elements fontElems = bodyElems.get(0).getElementsByTag("font");
                if(fontElems != null && !fontElems.isEmpty()) {
                    Elements tableElems = fontElems.get(0).getElementsByTag("table");
                    if(tableElems != null && tableElems.size() > 2) {
                        Elements trElems = tableElems.get(2).getElementsByTag("tr");
                        // At least two rows are needed, because the first row is the header.
                        if(trElems != null && trElems.size() > 1) {
                            ret = new ArrayList<>(trElems.size());
                            // Each row's index becomes its playedat, so the header takes 0 and the
                            // first song takes 1.
                            long posCounter = 0;

                            for(Element element : trElems) {
                                // The song text is the row's second cell. A row with fewer than
                                // two cells throws, and the catch below returns the list as built
                                // so far.
                                Element song = element.getElementsByTag("td").get(1);
                                Log.d(TAG, "handleHtml() :: Song: " + song.text());

                                ret.add(new RecentSongStruct(song.text(), posCounter));
                                posCounter++;
                            }

                            // First row is the table header
                            ret.remove(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /* Nested types */

    public interface OnPostExecuteListener {
        void onPostExecute(ArrayList<RecentSongStruct> result);
    }
}
