/*
 * Runs radio stream playback in an Android service driven by start intents: COMMAND_EXTRA selects
 * play, pause or stop, and STATION_URL_EXTRA gives the stream URL for play. Play builds a
 * MediaPlayer, prepares it asynchronously and marks the state BUFFERING_STATUS. The prepared
 * listener then starts audio, posts an ongoing notification and reports PLAYING_STATUS. Every
 * state change goes out as a local PLAYBACK_STATUS_BROADCAST carrying STATUS_EXTRA, and a bound
 * client can read the current state through LocalBinder. Stream completion, player errors and
 * data-source failures all end in stopAfterStreamEnd; the commands and listeners share the status
 * field, currentStation and the wake lock.
 */
package net.quaratia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import net.quaratia.misc.Station;

/**
 * Service that plays the radio stream and reports the playback state through local broadcasts.
 */
public class RadioStreamingService extends Service {


    private static final String TAG = RadioStreamingService.class.getName();

    /**
     * Intent extras read by onStartCommand; STATION_URL_EXTRA is read only for PLAY_COMMAND.
     */
    public static final String STATION_URL_EXTRA = "STATION_URL_EXTRA";
    public static final String COMMAND_EXTRA = "COMMAND_EXTRA";
    /**
     * Command codes reuse the numbers 1 to 3 in a different order from the status codes, so a
     * command value must not be compared with status: PAUSE_COMMAND is 1, while 1 as a status
     * means PLAYING_STATUS.
     */
    public static final int PLAY_COMMAND = 2;
    public static final int PAUSE_COMMAND = 1;
    public static final int STOP_COMMAND = 3;

    /**
     * Values held in status and sent as STATUS_EXTRA in every playback broadcast.
     */
    public static final int PLAYING_STATUS = 1;
    public static final int PAUSED_STATUS = 2;
    public static final int STOPPED_STATUS = 3;

    /**
     * Holds from the moment prepareAsync is called until onPrepared starts the player.
     */
    public static final int BUFFERING_STATUS = 4;

    /**
     * A single notification id, so each show replaces the previous notification and each cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1002;
    public static final String PLAYBACK_STATUS_BROADCAST = "PLAYBACK_STATUS_BROADCAST";
    public static final String STATUS_EXTRA = "STATUS_EXTRA";


    /**
     * Null before the first PLAY and after STOP or onDestroy. After a stream completion or error
     * it stays set and unreleased until the next PLAY replaces it or onDestroy releases it.
     */
    private volatile MediaPlayer mediaPlayer;
    /**
     * One of the *_STATUS values; onPrepared checks it before starting audio, and LocalBinder
     * hands it to bound clients.
     */
    private int status;
    /**
     * URL of the stream being played or buffered. Each new PLAY URL is compared with it to tell a
     * station change from a resume.
     */
    private String currentStation;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;




    /*****************************************************************************************************************/
    /*************************************************** LISTENERS ***************************************************/
    /*****************************************************************************************************************/

    //Listener to MediaMetadata refresh
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onInfoListener.onInfo() :: what = " + what + ", extra = " + extra);

            // Only MEDIA_INFO_METADATA_UPDATE is reported as handled; any other info code returns
            // false.
            boolean isSuccess = false;
            switch (what) {
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    String artist;
                    String title;
                    // A separate retriever opens the current stream URL to read the tags; artist
                    // and title are only logged here.
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(currentStation);
                    artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    Log.d(TAG, "onInfoListener.onInfo() :: MEDIA_INFO_METADATA_UPDATE artist = " + artist + ", title = " + title);
                    try {
                        metaRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    isSuccess = true;
                break;
            }

            return isSuccess;
        }
    };


    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        // onDestroy sends STOPPED_STATUS again, so receivers can get it twice.
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            stopAfterStreamEnd();
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Toast.makeText(RadioStreamingService.this, getString(R.string.radioStreamingService_onError_message), Toast.LENGTH_LONG).show();

            stopAfterStreamEnd();

            return true;
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Starts audio only while status is still BUFFERING_STATUS, so a preparation that
            // finishes after a stream failure has set STOPPED_STATUS does not start playback.
            if (status == BUFFERING_STATUS) {
                mediaPlayer.start();
                status = PLAYING_STATUS;
                sendStatusBroadcast(PLAYING_STATUS);
                // The notification text is the station name that Station gives for the current
                // URL.
                showPlaybackNotification(Station.fromString(currentStation).getName(RadioStreamingService.this));
            }
        }
    };

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired on PLAY
        // and released on STOP, a stream failure or onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuaraTia WakeLock");

        // The service starts idle, so LocalBinder reports STOPPED_STATUS until the first PLAY.
        status = STOPPED_STATUS;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() :: " + intent);

        // A missing or unknown command reads as -1 or another value that matches no case, so the
        // service does nothing for it.
        int commandExtra = intent.getIntExtra(COMMAND_EXTRA, -1);
        Log.d(TAG, "onStartCommand() :: commandExtra = " + commandExtra);

        try {
            switch (commandExtra) {
                case PLAY_COMMAND:

                    String stationUrl = intent.getStringExtra(STATION_URL_EXTRA);

                    // Wake locks count acquisitions by default; acquiring only when not held keeps
                    // a single release enough to free it.
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }


                    if (mediaPlayer != null) {
                        // Example: playing station A and asked for B, the old player is stopped
                        // and released, then B buffers on a fresh player with the same listeners.
                        if (status == PLAYING_STATUS && !currentStation.equals(stationUrl)) { //CHANGE STATION
                            //if status is playing and the mediaPlayer has not been already prepared for current station
                            try {
                                mediaPlayer.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            mediaPlayer.release();
                            mediaPlayer = new MediaPlayer();
                            //set OnCompletionListener to handle the end of the track//
                            mediaPlayer.setOnCompletionListener(onCompletionListener);
                            //set OnPreparedListener to start playing after the stream is prepared
                            mediaPlayer.setOnPreparedListener(onPreparedListener);
                            //set OnErrorListener to handle possible errors
                            mediaPlayer.setOnErrorListener(onErrorListener);
                            //set OnInfoListener to refresh tags
                            mediaPlayer.setOnInfoListener(onInfoListener);
                            //set STREAM_MUSIC (not alarms, or other contacts events... just pure music:)
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            //set the datasource and call for prepareAsync to avoid ANR linked to the UI thread
                            mediaPlayer.setDataSource(stationUrl);
                            mediaPlayer.prepareAsync(); // Start buffering and start playing as soon as ready
                            status = BUFFERING_STATUS;
                            sendStatusBroadcast(BUFFERING_STATUS);
                            // currentStation moves to the new URL only after setDataSource and
                            // prepareAsync succeed, so an IOException leaves it on the old URL.
                            currentStation = stationUrl;
                        } else if (status == PAUSED_STATUS) { //RESUME
                            if (!currentStation.equals(stationUrl)) { //CHANGE STATION
                                try {
                                    mediaPlayer.stop();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                mediaPlayer.release();
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setOnCompletionListener(onCompletionListener);
                                mediaPlayer.setOnPreparedListener(onPreparedListener);
                                mediaPlayer.setOnErrorListener(onErrorListener);
                                mediaPlayer.setOnInfoListener(onInfoListener);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.setDataSource(stationUrl);
                                mediaPlayer.prepareAsync(); // Start buffering and start playing as soon as ready
                                status = BUFFERING_STATUS;
                                sendStatusBroadcast(BUFFERING_STATUS);
                                currentStation = stationUrl;
                            } else {
                                // A resume skips buffering, so PLAYING_STATUS and the notification
                                // are sent here rather than from onPrepared.
                                status = PLAYING_STATUS;
                                mediaPlayer.start();
                                sendStatusBroadcast(PLAYING_STATUS);
                                showPlaybackNotification(Station.fromString(currentStation).getName(RadioStreamingService.this));
                            }
                        } else {
                            try {
                                mediaPlayer.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            mediaPlayer.release();
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setOnCompletionListener(onCompletionListener);
                            mediaPlayer.setOnPreparedListener(onPreparedListener);
                            mediaPlayer.setOnErrorListener(onErrorListener);
                            mediaPlayer.setOnInfoListener(onInfoListener);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(stationUrl);
                            mediaPlayer.prepareAsync(); // Start buffering and start playing as soon as ready
                            status = BUFFERING_STATUS;
                            sendStatusBroadcast(BUFFERING_STATUS);
                            currentStation = stationUrl;
                        }
                    } else {
                        //this is the first time we prepare the mediaPlayer
                        currentStation = intent.getStringExtra(STATION_URL_EXTRA);
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnCompletionListener(onCompletionListener);
                        mediaPlayer.setOnPreparedListener(onPreparedListener);
                        mediaPlayer.setOnErrorListener(onErrorListener);
                        mediaPlayer.setOnInfoListener(onInfoListener);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(currentStation);
                        mediaPlayer.prepareAsync();
                        status = BUFFERING_STATUS;
                        sendStatusBroadcast(BUFFERING_STATUS);
                    }

                    break;
                case PAUSE_COMMAND:
                    // Pause acts only while audio is actually playing; while buffering or stopped
                    // the command is ignored and nothing is broadcast.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // The status change and the PAUSED_STATUS broadcast happen even if pause
                        // throws IllegalStateException.
                        status = PAUSED_STATUS;
                        try {
                            mediaPlayer.pause();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        sendStatusBroadcast(PAUSED_STATUS);
                    }
                    break;
                case STOP_COMMAND:
                    // STOPPED_STATUS is broadcast only when a player existed, but the station,
                    // wake lock and notification are cleared in every case.
                    status = STOPPED_STATUS;
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                        sendStatusBroadcast(STOPPED_STATUS);
                    }
                    currentStation = null;

                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    notificationManager.cancel(NOTIFICATION_ID);
                    break;
            }
        } catch (IOException e) {
            // Only setDataSource throws IOException here; the user sees a message and the failure
            // is handled like a stream end.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.radioStreamingService_cant_play_stream_error_message), Toast.LENGTH_LONG).show();
            stopAfterStreamEnd();
        }


        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so
        // playback does not restart by itself.
        return START_NOT_STICKY;

    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // STOPPED_STATUS is broadcast here only if a player was still alive.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            sendStatusBroadcast(STOPPED_STATUS);
        }
        currentStation = null;
        notificationManager.cancel(NOTIFICATION_ID);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Given to bound clients so they can read the current status directly instead of waiting for
     * the next broadcast.
     */
    public class LocalBinder extends Binder {

        public int getStatus() {
            return status;
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; every one reads the same service status field.
        return new LocalBinder();
    }


    /*****************************************************************************************************************/
    /**************************************************** LOGISTICS **************************************************/
    /*****************************************************************************************************************/

    private void showPlaybackNotification(String contentTxt) {

        // Cancelling before posting under the same id makes the notification show the latest
        // station name.
        notificationManager.cancel(NOTIFICATION_ID);

        // Ongoing, so the user cannot swipe it away while playback runs.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentTxt)
                .setOngoing(true);

        Intent resultIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds MainActivity's declared parent activities, so Back from the opened activity follows
        // the app's hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras on each show.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Ends playback after the stream completed or failed. stopSelf leads to onDestroy, which
     * releases the player, only once no activity is bound, so the status, wake lock and
     * notification are reset here first.
     */
    private void stopAfterStreamEnd() {
        status = STOPPED_STATUS;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        notificationManager.cancel(NOTIFICATION_ID);
        // Receivers learn of the stop before stopSelf runs; the player itself stays allocated
        // until the next PLAY or onDestroy.
        sendStatusBroadcast(STOPPED_STATUS);
        stopSelf();
    }


    /**
     * Sends a local broadcast to inform about the playback state
     */
    private void sendStatusBroadcast(int status) {
        // The broadcast stays inside the app process; receivers register for
        // PLAYBACK_STATUS_BROADCAST and read STATUS_EXTRA.
        Intent intent = new Intent(PLAYBACK_STATUS_BROADCAST);
        intent.putExtra(STATUS_EXTRA, status);

        localBroadcastManager.sendBroadcast(intent);
    }
}
