/*
 * Holds one Preferences per process, created in onCreate, which any Context reaches through
 * getInstance; getPreferences returns null if read before onCreate.
 */
package net.quaratia;

import android.app.Application;
import android.content.Context;

import net.quaratia.data.Preferences;

/**
 * The app's Application: holds the one Preferences that every screen reads.
 */
public class QuaraTiaApplication extends Application {

    private Preferences preferences;

    /**
     * Casts the application context, so it throws ClassCastException under any other Application
     * class.
     */
    public static QuaraTiaApplication getInstance(Context context) {
        return (QuaraTiaApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = new Preferences(this);
    }

    public Preferences getPreferences() {
        return preferences;
    }
}
