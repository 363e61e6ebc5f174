/*
 * Controls playback of the selected station through RadioStreamingService and opens the app's
 * other screens. Play, pause and stop are sent as startService intents carrying COMMAND_EXTRA. The
 * activity keeps its own copy of the playback status. Each click sets it at once, and it is then
 * replaced by the status read from the bound service on connect and by PLAYBACK_STATUS_BROADCAST
 * local broadcasts. updateButtonsStateHelper turns that status into button states. The broadcast
 * receiver and the service binding are set up in onStart and undone in onStop.
 */
package net.quaratia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quaratia.data.Preferences;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getName();

    private Preferences preferences;

    private LinearLayout llListenNow, llPause, llStop, llContactUs, llRecentSongs, llWeb;
    private TextView textViewOtherChannels;
    private TextView textViewCurrentlyListening;

    /**
     * Last known playback status, one of the service's status constants. Clicks, the binder and
     * broadcasts write it; the pause and stop branches and updateButtonsStateHelper read it.
     */
    private int status;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True from a successful bindService until unbindService, and it guards that call in onStop.
     */
    private boolean rssBound;

    /**
     * Reads the service's current status once at bind time, so reopening the screen while audio
     * plays shows the right buttons. The cast assumes the service's binder is a LocalBinder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            rssBound = true;

            RadioStreamingService.LocalBinder localBinder = (RadioStreamingService.LocalBinder) service;
            status = localBinder.getStatus();

            Log.d(TAG, "serviceConnection.onServiceConnected() :: " + status);

            updateButtonsStateHelper();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs only when the connection is lost unexpectedly. The binding stays, and
            // onStop still undoes it.
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(RadioStreamingService.PLAYBACK_STATUS_BROADCAST)) {
                // A broadcast without a status extra yields the -1 sentinel and is ignored, so
                // status keeps its previous value.
                int newStatus = intent.getIntExtra(RadioStreamingService.STATUS_EXTRA, -1);
                if (newStatus != -1) {
                    status = newStatus;
                    updateButtonsStateHelper();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        preferences = QuaraTiaApplication.getInstance(getApplicationContext()).getPreferences();

        // Status broadcasts travel through the app-local manager, so only this process's senders
        // reach the receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        rssBound = false;
        // STOPPED_STATUS matches the enabled states set below, with only Listen Now enabled until
        // the service reports a status.
        status = RadioStreamingService.STOPPED_STATUS;

        llListenNow = findViewById(R.id.activityMain_linearLayoutListenNow);
        llPause = findViewById(R.id.activityMain_linearLayoutPause);
        llStop = findViewById(R.id.activityMain_linearLayoutStop);
        llContactUs = findViewById(R.id.activityMain_linearLayoutContactUs);
        llRecentSongs = findViewById(R.id.activityMain_linearLayoutRecentSongs);
        llWeb = findViewById(R.id.activityMain_linearLayoutWeb);
        textViewOtherChannels = findViewById(R.id.activityMain_textViewOtherChannels);
        textViewCurrentlyListening = findViewById(R.id.activityMain_textViewCurrentlyListening);

        llListenNow.setOnClickListener(this);
        llPause.setOnClickListener(this);
        llStop.setOnClickListener(this);
        llContactUs.setOnClickListener(this);
        llRecentSongs.setOnClickListener(this);
        llWeb.setOnClickListener(this);
        textViewOtherChannels.setOnClickListener(this);

        llListenNow.setEnabled(true);
        llPause.setEnabled(false);
        llStop.setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered only between onStart and onStop, so status updates arrive
        // only while the screen is visible.
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(RadioStreamingService.PLAYBACK_STATUS_BROADCAST));

        Intent serviceIntent = new Intent(MainActivity.this, RadioStreamingService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. A false return means
        // no binding exists, so rssBound stays false and onStop skips unbindService.
        rssBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // unbindService is called only when bindService in onStart succeeded.
        if (rssBound) {
            unbindService(serviceConnection);
            rssBound = false;
        }

        // Unregistering here pairs with the registration in onStart, so the receiver never
        // outlives the visible screen.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view == llListenNow) {
            // Status changes to buffering before the service answers, so the buttons switch at
            // once; a later broadcast overwrites it. The stream URL is read from the station
            // selected at click time.
            status = RadioStreamingService.BUFFERING_STATUS;
            Intent serviceIntent = new Intent(MainActivity.this, RadioStreamingService.class);
            serviceIntent.putExtra(RadioStreamingService.COMMAND_EXTRA, RadioStreamingService.PLAY_COMMAND);
            serviceIntent.putExtra(RadioStreamingService.STATION_URL_EXTRA, preferences.getSelectedStation().getUrl());
            startService(serviceIntent);
            updateButtonsStateHelper();
        } else if (view == llPause) {
            // Pause toggles. While playing or buffering it sends PAUSE_COMMAND and moves to paused.
            // While paused it resends PLAY_COMMAND with the current station URL, just as Listen
            // Now does.
            if (status == RadioStreamingService.PLAYING_STATUS || status == RadioStreamingService.BUFFERING_STATUS) {
                status = RadioStreamingService.PAUSED_STATUS;
                Intent serviceIntent = new Intent(MainActivity.this, RadioStreamingService.class);
                serviceIntent.putExtra(RadioStreamingService.COMMAND_EXTRA, RadioStreamingService.PAUSE_COMMAND);
                startService(serviceIntent);
                updateButtonsStateHelper();
            } else if (status == RadioStreamingService.PAUSED_STATUS) {
                status = RadioStreamingService.BUFFERING_STATUS;
                Intent serviceIntent = new Intent(MainActivity.this, RadioStreamingService.class);
                serviceIntent.putExtra(RadioStreamingService.COMMAND_EXTRA, RadioStreamingService.PLAY_COMMAND);
                serviceIntent.putExtra(RadioStreamingService.STATION_URL_EXTRA, preferences.getSelectedStation().getUrl());
                startService(serviceIntent);
                updateButtonsStateHelper();
            }
        } else if (view == llStop) {
            // Pressing Stop when status is already STOPPED_STATUS sends nothing.
            if (status != RadioStreamingService.STOPPED_STATUS) {
                status = RadioStreamingService.STOPPED_STATUS;
                Intent serviceIntent = new Intent(MainActivity.this, RadioStreamingService.class);
                serviceIntent.putExtra(RadioStreamingService.COMMAND_EXTRA, RadioStreamingService.STOP_COMMAND);
                startService(serviceIntent);
                updateButtonsStateHelper();
            }
        } else if (view == llContactUs) {
            // Contact Us opens ExtrasActivity on its comment tab (1) and Recent Songs on its list
            // tab (0). ExtrasActivity clamps any other value into that range.
            Intent activityIntent = new Intent(MainActivity.this, ExtrasActivity.class);
            activityIntent.putExtra(ExtrasActivity.START_TAB_EXTRA, 1);
            startActivity(activityIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view == llRecentSongs) {
            Intent activityIntent = new Intent(MainActivity.this, ExtrasActivity.class);
            activityIntent.putExtra(ExtrasActivity.START_TAB_EXTRA, 0);
            startActivity(activityIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view == llWeb) {
            startActivity(new Intent(MainActivity.this, WebActivity.class));
            // The Web screen slides in from the bottom, and this screen gets no exit animation.
            overridePendingTransition(R.anim.slide_in_bottom, 0);
        } else if (view == textViewOtherChannels) {
            startActivity(new Intent(MainActivity.this, OtherChannelsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Playing and buffering show the currently-listening line with the selected station's name.
     * Paused enables the same buttons but hides that line. Any other value leaves the views
     * unchanged.
     */
    private void updateButtonsStateHelper() {
        Log.d(TAG, "updateButtonsStateHelper() :: " + status);

        // Every branch sets all three buttons, so no enabled state survives from the previous
        // status.
        if (status == RadioStreamingService.STOPPED_STATUS) {
            llListenNow.setEnabled(true);
            llPause.setEnabled(false);
            llStop.setEnabled(false);
            textViewCurrentlyListening.setVisibility(View.GONE);
        } else if (status == RadioStreamingService.PLAYING_STATUS || status == RadioStreamingService.BUFFERING_STATUS) {
            llListenNow.setEnabled(false);
            llPause.setEnabled(true);
            llStop.setEnabled(true);
            textViewCurrentlyListening.setText(getString(R.string.activityMain_textViewCurrentlyListening, preferences.getSelectedStation().getName(MainActivity.this)));
            textViewCurrentlyListening.setVisibility(View.VISIBLE);
        } else if (status == RadioStreamingService.PAUSED_STATUS) {
            llListenNow.setEnabled(false);
            llPause.setEnabled(true);
            llStop.setEnabled(true);
            textViewCurrentlyListening.setVisibility(View.GONE);
        }
    }

}
