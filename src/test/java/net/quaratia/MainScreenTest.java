/*
 * Checks how the main screen's Listen Now, Pause and Stop entries follow RadioStreamingService,
 * and with them the currently-listening line, the ongoing notification, the wake lock and the
 * MediaPlayer. setUp records every player Robolectric creates and every status the service
 * broadcasts locally, in order, so tests can assert on the first player and the latest status.
 * play must come before the playback checks. assertStopped sets out what the idle screen looks
 * like.
 */
package net.quaratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaratia.host.AndroidSystem;
import net.quaratia.misc.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen driving RadioStreamingService. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Status extras in broadcast order, with -1 recorded for a broadcast that has none.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Every MediaPlayer created, oldest first; a second entry would mean the service built a new
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AndroidSystem system;
    private Activity main;

    @Before
    public void setUp() {
        // Both hooks are set before any service exists, so no player or status is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getIntExtra(RadioStreamingService.STATUS_EXTRA, -1));
            }
        }, new IntentFilter(RadioStreamingService.PLAYBACK_STATUS_BROADCAST));
        system = new AndroidSystem();
    }

    @Test
    public void startShowsStoppedScreenBoundToService() {
        main = system.launch();

        assertStopped();
        // The main screen binds to the service on start, giving exactly one bound connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void listenNowPlaysSelectedStation() {
        play();

        // Since statuses starts empty, Listen Now must broadcast exactly status 4 and then status
        // 1.
        assertEquals(List.of(4, 1), statuses);
        assertFalse(entry(R.id.activityMain_linearLayoutListenNow).isEnabled());
        assertTrue(entry(R.id.activityMain_linearLayoutPause).isEnabled());
        assertTrue(entry(R.id.activityMain_linearLayoutStop).isEnabled());
        assertEquals("Currently listening: Mainstream", line().getText().toString());
        assertEquals(View.VISIBLE, line().getVisibility());
        Notification notification = notification();
        assertEquals("Mainstream", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification carries the station name as its text and is ongoing, and the wake lock
        // is held while playing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void startWhilePlayingTakesStatusFromBinder() {
        play();
        // Closing and relaunching the screen while the service plays must restore the playing look
        // instead of showing stopped.
        system.close(main);

        main = system.launch();

        assertFalse(entry(R.id.activityMain_linearLayoutListenNow).isEnabled());
        assertEquals("Currently listening: Mainstream", line().getText().toString());
    }

    @Test
    public void pauseThenPauseAgainResumesSamePlayer() {
        play();

        // Pause ends on status 2 and pauses the one player, and the listening line hides.
        click(R.id.activityMain_linearLayoutPause);
        assertEquals(Integer.valueOf(2), statuses.get(statuses.size() - 1));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        assertEquals(View.GONE, line().getVisibility());

        // A second Pause resumes with status 1 and still one player, so no new stream is opened,
        // and the single notification stays.
        click(R.id.activityMain_linearLayoutPause);
        assertEquals(Integer.valueOf(1), statuses.get(statuses.size() - 1));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(View.VISIBLE, line().getVisibility());
        assertEquals(1, shadowOf(notificationManager()).size());
    }

    @Test
    public void stopReleasesPlayerAndSendsNothingWhenStopped() {
        play();

        // Stop ends on status 3, releases the player to END, cancels the notification and lets go
        // of the wake lock.
        click(R.id.activityMain_linearLayoutStop);

        assertEquals(Integer.valueOf(3), statuses.get(statuses.size() - 1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(0, shadowOf(notificationManager()).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertStopped();

        // Clicking Stop again while stopped must start no service.
        entry(R.id.activityMain_linearLayoutStop).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void streamFailuresToastAndStop() {
        play();
        // Fires the first player's error listener with an unknown media error.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        system.runUntil(() -> true);

        assertEquals(context.getString(R.string.radioStreamingService_onError_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(3), statuses.get(statuses.size() - 1));
        assertTrue(shadowOf(system.getService()).isStoppedBySelf());
        assertStopped();
        // Still bound, the service stays: it must read stopped and hold nothing.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(notificationManager()).size());
        // The Other Channels screen must also read the service as stopped, so it hides its Stop
        // entry.
        click(R.id.activityMain_textViewOtherChannels);
        Activity other = system.follow(main);
        assertEquals(View.GONE, other.findViewById(R.id.activityOtherChannels_linearLayoutStop).getVisibility());

        system.close(other);
        system.close(main);
        // A fresh AndroidSystem after both screens close; statuses and players keep their earlier
        // entries, so only the latest status is checked.
        system = new AndroidSystem();
        // Robolectric's ShadowMediaPlayer throws this IOException when a player is given the
        // Mainstream URL, which is the station played when none was picked, so the stream cannot
        // be set up.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Station.MAINSTREAM.getUrl()), new IOException("no stream"));
        play();

        // This failure gives a different toast from the error-listener case, but the same status 3
        // and the same self-stop.
        assertEquals(context.getString(R.string.radioStreamingService_cant_play_stream_error_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(3), statuses.get(statuses.size() - 1));
        assertTrue(shadowOf(system.getService()).isStoppedBySelf());
        assertStopped();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Launches a fresh main screen into main and presses Listen Now.
     */
    private void play() {
        main = system.launch();
        click(R.id.activityMain_linearLayoutListenNow);
    }

    /**
     * Clicks an entry of main, then calls runUntil with a condition that already holds.
     */
    private void click(int id) {
        entry(id).performClick();
        system.runUntil(() -> true);
    }

    private View entry(int id) {
        return main.findViewById(id);
    }

    private TextView line() {
        return main.findViewById(R.id.activityMain_textViewCurrentlyListening);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        // Reads the first posted notification, and throws if none was posted.
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    /**
     * The stopped look: only Listen Now enabled, and the listening line gone.
     */
    private void assertStopped() {
        assertTrue(entry(R.id.activityMain_linearLayoutListenNow).isEnabled());
        assertFalse(entry(R.id.activityMain_linearLayoutPause).isEnabled());
        assertFalse(entry(R.id.activityMain_linearLayoutStop).isEnabled());
        assertEquals(View.GONE, line().getVisibility());
    }
}
