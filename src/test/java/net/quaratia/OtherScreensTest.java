/*
 * Covers the Web and Other Channels screens opened from the main screen, station picks kept in the
 * shared Preferences, and how Back and Up close screens with slide animations. setUp starts
 * StationServer once per JVM, records every MediaPlayer Robolectric makes, and launches main, so
 * the helpers can use main at once. open taps an entry of main and follows to the activity it
 * started, while tap clicks any view and then calls runUntil.
 */
package net.quaratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.quaratia.host.AndroidSystem;
import net.quaratia.misc.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Web and Other Channels screens, the selected station and Back/up. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Every MediaPlayer created, oldest first; assertPlaying checks the newest one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AndroidSystem system;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        StationStub.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        system = new AndroidSystem();
        main = system.launch();
    }

    @Test
    public void webOpensStationSiteWithJavaScript() {
        Activity web = open(R.id.activityMain_linearLayoutWeb);

        WebView webView = web.findViewById(R.id.activityWeb_webView);
        // The WebView's last loaded URL must be the station site, with JavaScript enabled.
        assertEquals("http://www.radio-station.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Up closes Web with no enter animation (0) and the slide-out-bottom exit.
        assertClosesWithSlide(web, true, 0, R.anim.slide_out_bottom);
    }

    @Test
    public void stationPickChangesScreenAndListenNowPlaysIt() {
        Activity other = open(R.id.activityMain_textViewOtherChannels);
        View menu = other.findViewById(R.id.activityOtherChannels_linearLayoutMenu);
        View stop = other.findViewById(R.id.activityOtherChannels_linearLayoutStop);
        // The station menu is hidden on opening and must be visible once the main looper has run
        // 600 ms ahead.
        assertEquals(View.GONE, menu.getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Mainstream is the shown station at first, with its own background, logo and two colours.
        assertLooks(other, R.drawable.other_channels_mainstream_top_bkg, R.drawable.other_channels_mainstream_top_logo,
                R.color.rlLogoContainer_mainstream, R.color.textViewRecentSongs_bkg_mainstream);

        tap(other, R.id.activityOtherChannels_imageViewVocal);
        // Right after Vocal is picked, the logo holds a BitmapDrawable with no bitmap, and the
        // logo container is transparent.
        assertNull(((BitmapDrawable) ((ImageView) other.findViewById(R.id.activityOtherChannels_imageViewLogo)).getDrawable()).getBitmap());
        assertEquals(Color.TRANSPARENT, color(other.findViewById(R.id.activityOtherChannels_relativeLayoutLogoContainer)));
        // A second of looper time hides the menu after a pick; tapping the menu image and waiting
        // another second shows it again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, menu.getVisibility());
        tap(other, R.id.activityOtherChannels_imageViewMenu);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, menu.getVisibility());

        tap(other, R.id.activityOtherChannels_imageViewWorship);
        assertLooks(other, R.drawable.other_channels_worship_top_bkg, R.drawable.other_channels_worship_top_logo,
                R.color.rlLogoContainer_worship, R.color.textViewRecentSongs_bkg_worship);
        // Listen Now on this screen stores the shown station as the selected one and plays its
        // URL.
        tap(other, R.id.activityOtherChannels_linearLayoutListenNow);
        assertEquals(Station.WORSHIP, QuaraTiaApplication.getInstance(other).getPreferences().getSelectedStation());
        assertPlaying(Station.WORSHIP);
        assertEquals(View.VISIBLE, stop.getVisibility());

        // Stop shows only while the shown station is the one playing: it is hidden for Retro, back
        // for Worship, and hidden again once stopped.
        tap(other, R.id.activityOtherChannels_imageViewRetro);
        assertEquals(View.GONE, stop.getVisibility());
        tap(other, R.id.activityOtherChannels_imageViewWorship);
        assertEquals(View.VISIBLE, stop.getVisibility());
        tap(other, R.id.activityOtherChannels_linearLayoutStop);
        assertEquals(View.GONE, stop.getVisibility());
        // players.get(0) is the Worship player, the only one created, and it is now released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void recentSongsListsShownStation() {
        Activity other = open(R.id.activityMain_textViewOtherChannels);
        tap(other, R.id.activityOtherChannels_imageViewSouthernGospel);
        ListView list = other.findViewById(R.id.activityOtherChannels_listViewRecentSongs);
        // The recent-songs list stays invisible until its label is tapped.
        assertEquals(View.INVISIBLE, list.getVisibility());

        tap(other, R.id.activityOtherChannels_textViewRecentSongs);

        // Waits, asserting, for the list to show, then checks three rows through
        // ExtrasTest.assertSongs.
        assertTrue(system.runUntil(() -> list.getVisibility() == View.VISIBLE));
        ExtrasTest.assertSongs(list, R.id.aocListItem_textViewTitle, R.id.aocListItem_textViewArtist,
                "Saturday Hop", "The Rockabilly Choir", "Rock Me Gently", "The Jukebox Saints", "Cadillac Hymn", "Sunday Drive");
    }

    @Test
    public void pickedStationIsPlayedFromMainScreenAfterRestart() {
        Activity other = open(R.id.activityMain_textViewOtherChannels);
        tap(other, R.id.activityOtherChannels_imageViewRetro);
        tap(other, R.id.activityOtherChannels_linearLayoutListenNow);
        tap(other, R.id.activityOtherChannels_linearLayoutStop);
        // Both activities close before the relaunch, so the Retro pick has to be read back from
        // the application's Preferences.
        system.close(other);
        system.close(main);

        main = system.launch();
        tap(main, R.id.activityMain_linearLayoutListenNow);

        assertPlaying(Station.RETRO);
        assertEquals("Currently listening: Retro",
                ((TextView) main.findViewById(R.id.activityMain_textViewCurrentlyListening)).getText().toString());
    }

    @Test
    public void backAndUpCloseExtrasAndOtherChannelsWithSlide() {
        // Recent Songs and Other Channels each open twice: once closed with Back and once with Up,
        // both times expecting slide-in-left and slide-out-right.
        for (int entry : new int[] {R.id.activityMain_linearLayoutRecentSongs, R.id.activityMain_textViewOtherChannels}) {
            assertClosesWithSlide(open(entry), false, R.anim.slide_in_left, R.anim.slide_out_right);
            assertClosesWithSlide(open(entry), true, R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private Activity open(int entry) {
        tap(main, entry);
        return system.follow(main);
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        system.runUntil(() -> true);
    }

    private void assertClosesWithSlide(Activity activity, boolean up, int enter, int exit) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // The action bar must show the Up arrow before Up is tried.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up is sent as a click on the android.R.id.home menu item, and Back through
        // onBackPressed.
        if (up)
            shadowOf(activity).clickMenuItem(android.R.id.home);
        else
            activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Robolectric keeps the animation IDs the screen passed to overridePendingTransition as it
        // closed.
        assertEquals(enter, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(exit, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    private void assertPlaying(Station station) {
        // The newest player is checked, since each Listen Now may create a new one.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(station.getUrl()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    private static void assertLooks(Activity other, int topBkg, int logo, int logoContainer, int recentSongs) {
        // Drawables are compared by the resource ID they were created from, and colours by value.
        assertEquals(topBkg, drawableId(other.findViewById(R.id.activityOtherChannels_relativeLayoutTopBkg).getBackground()));
        assertEquals(logo, drawableId(((ImageView) other.findViewById(R.id.activityOtherChannels_imageViewLogo)).getDrawable()));
        assertEquals(other.getColor(logoContainer), color(other.findViewById(R.id.activityOtherChannels_relativeLayoutLogoContainer)));
        assertEquals(other.getColor(recentSongs), color(other.findViewById(R.id.activityOtherChannels_textViewRecentSongs)));
    }

    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int color(View view) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
