// Stand-in for the Android system's part, over Robolectric (the phone): see the class comment and README.
package net.quaratia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.quaratia.RadioStreamingService;
import net.quaratia.misc.Station;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Android system's part of running the app inside Robolectric, which plays the
 * phone: it starts activities from their intents, keeps one RadioStreamingService whose binder
 * answers bindService and to which startService intents are delivered, runs the main thread's
 * message loop, and tells Robolectric's MediaPlayer stand-in (the audio device) that the stations'
 * streams play. A service that stops itself stays while an activity is bound to it, as on a phone.
 */
public class AndroidSystem {
    /** A live stream: it plays for a day before it completes. */
    private static final int STREAM_MILLIS = 24 * 60 * 60 * 1000;

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final RadioStreamingService service;
    private int startId;

    public AndroidSystem() {
        for (Station station : Station.values())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.getUrl()),
                    new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, 0));

        // The service is created once, up front, and never destroyed; Android instead creates it
        // on the first start or bind and destroys it once it is stopped and no client is bound.
        service = Robolectric.buildService(RadioStreamingService.class).create().get();
        Intent bindIntent = new Intent(application, RadioStreamingService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RadioStreamingService.class), service.onBind(bindIntent));
    }

    public RadioStreamingService getService() {
        return service;
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    public Activity launch() {
        return start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /** Starts the activity that the given one asked for last, then stops the given one. */
    public Activity follow(Activity from) {
        // The next activity is fully set up before the given one is paused, whereas Android pauses
        // the old activity before it resumes the new one.
        Activity next = start(shadowOf(from).getNextStartedActivity());
        activities.get(from).pause().stop();
        return next;
    }

    /** Stops and destroys an activity, as leaving the app does. */
    public void close(Activity activity) {
        activities.remove(activity).pause().stop().destroy();
        runUntil(() -> true);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.put(controller.get(), controller);
            runUntil(() -> true);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread's messages and delivers started services' intents until done says so,
     * for ten seconds at most, while background work such as downloads goes on.
     */
    public boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                // Started intents reach the service only when runUntil polls for them, whereas
                // Android delivers them on the main thread without anyone having to wait.
                service.onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
