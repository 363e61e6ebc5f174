/*
 * Drives the Extras activity, opened from the main screen, through its recent-songs list, its
 * contact form and its two-tab strip, checking results against what StationServer serves and logs.
 * setUp starts that server once per JVM and gives each test a fresh AndroidSystem. open must run
 * before flipper, field, fill or the private assertSongs, since they all read the activity that
 * open stores. The static assertSongs is shared with OtherScreensTest.
 */
package net.quaratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.quaratia.host.AndroidSystem;
import net.quaratia.misc.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Extras screen against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    private AndroidSystem system;
    /**
     * Set by open and null until then, so every helper throws if it is called before open.
     */
    private Activity extras;

    @Before
    public void setUp() throws Exception {
        // Only the first call in the JVM starts the server; later calls return at once, so every
        // test can call it.
        StationStub.start();
        system = new AndroidSystem();
    }

    @Test
    public void recentSongsListsMainstreamFromJson() {
        // The Recent Songs entry lands on flipper child 0, while Contact Us lands on child 1.
        open(R.id.activityMain_linearLayoutRecentSongs);

        assertEquals(0, flipper().getDisplayedChild());
        // Pairs are title then artist, newest first; the first title itself holds " - " and the
        // second title is empty, so both odd cases are covered.
        assertSongs(R.id.aeListItem_textViewTitle, R.id.aeListItem_textViewArtist,
                "Open Road - Live", "Northgate", "", "Avery Lane", "Morning Comes Again", "The Lanterns");
    }

    @Test
    public void recentSongsListsOtherStationsFromHtml() {
        // Vocal is set on the process-wide Preferences before the screen opens, so the list shows
        // that station's songs.
        QuaraTiaApplication.getInstance(RuntimeEnvironment.getApplication()).getPreferences()
                .setSelectedStation(Station.VOCAL);
        open(R.id.activityMain_linearLayoutRecentSongs);

        assertSongs(R.id.aeListItem_textViewTitle, R.id.aeListItem_textViewArtist,
                "Holy Ground - Reprise", "Elena Park", "Sing It Out", "Grace Avenue", "Still Waters", "Ruth Calder");
    }

    @Test
    public void contactUsMarksFirstBadFieldAndSendsNothing() {
        open(R.id.activityMain_linearLayoutContactUs);
        assertEquals(1, flipper().getDisplayedChild());

        // Each fill presses Send. Only the first invalid field, in the order name, mobile,
        // comment, gets an error, and fixing that field moves the error on. A four-digit mobile is
        // refused where five digits pass.
        fill("", "12345", "Hello");
        assertNotNull(field(R.id.activityExtras_editTextName).getError());
        fill("Ann", "1234", "Hello");
        assertNull(field(R.id.activityExtras_editTextName).getError());
        assertNotNull(field(R.id.activityExtras_editTextMobile).getError());
        fill("Ann", "12345", "");
        assertNull(field(R.id.activityExtras_editTextMobile).getError());
        assertNotNull(field(R.id.activityExtras_editTextComment).getError());

        // No ProgressDialog was ever shown and the screen stays open, so nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(extras.isFinishing());
    }

    @Test
    public void contactUsSendsValidForm() throws Exception {
        open(R.id.activityMain_linearLayoutContactUs);

        fill("Ann Lee", "5550123", "Play more hymns");
        // Sending shows a ProgressDialog first; the test then waits, asserting, until the activity
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(system.runUntil(extras::isFinishing));

        assertEquals(extras.getString(R.string.activityExtras_sendingComment_success), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // StationServer prints each accepted comment in exactly this form, and StationStub sends
        // its output to the log file.
        assertTrue(StationStub.log().contains("name=Ann Lee | cellphone=5550123 | comment=Play more hymns"));
    }

    @Test
    public void contactUsShowsFailureWhenServerRefuses() {
        open(R.id.activityMain_linearLayoutContactUs);
        String failure = extras.getString(R.string.activityExtras_sendingComment_failure);

        // A name made only of spaces gets past the form's checks, but StationServer's isBlank test
        // fails, so the server answers {"success":false}. The app must toast the failure and stay
        // open.
        fill("   ", "5550123", "Blank name");

        assertTrue(system.runUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(extras.isFinishing());
    }

    @Test
    public void tabStripSwitchesTabsAndMarker() {
        open(R.id.activityMain_linearLayoutRecentSongs);
        View marker1 = extras.findViewById(R.id.tabStrip_viewMarker1);
        View marker2 = extras.findViewById(R.id.tabStrip_viewMarker2);
        // Opening Recent Songs marks tab 1.
        assertEquals(View.VISIBLE, marker1.getVisibility());

        extras.findViewById(R.id.tabStrip_textViewTitle2).performClick();
        assertEquals(1, flipper().getDisplayedChild());
        assertEquals(View.INVISIBLE, marker1.getVisibility());
        assertEquals(View.VISIBLE, marker2.getVisibility());

        // Clicking the tab already shown keeps child 1.
        extras.findViewById(R.id.tabStrip_textViewTitle2).performClick();
        assertEquals(1, flipper().getDisplayedChild());

        extras.findViewById(R.id.tabStrip_textViewTitle1).performClick();
        assertEquals(0, flipper().getDisplayedChild());
        assertEquals(View.VISIBLE, marker1.getVisibility());
    }

    /**
     * Launches the main screen, clicks one of its entries and keeps the activity that this click
     * started.
     */
    private void open(int entry) {
        Activity main = system.launch();
        main.findViewById(entry).performClick();
        extras = system.follow(main);
    }

    private ViewFlipper flipper() {
        return extras.findViewById(R.id.activityExtras_viewFlipper);
    }

    private EditText field(int id) {
        return extras.findViewById(id);
    }

    private void fill(String name, String phone, String comment) {
        field(R.id.activityExtras_editTextName).setText(name);
        field(R.id.activityExtras_editTextMobile).setText(phone);
        field(R.id.activityExtras_editTextComment).setText(comment);
        // Send is clicked only after all three fields are set, so each call submits the whole
        // form.
        extras.findViewById(R.id.activityExtras_buttonSend).performClick();
        system.runUntil(() -> true);
    }

    /** Each song's title then artist, newest first, as the list's rows show them. */
    static void assertSongs(ListView list, int titleId, int artistId, String... expected) {
        // Integer division: six strings give three rows, with row i showing expected[2*i] as title
        // and expected[2*i+1] as artist. An odd trailing string is never checked.
        assertEquals(expected.length / 2, list.getAdapter().getCount());
        for (int i = 0; i < expected.length / 2; i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[2 * i], ((TextView) row.findViewById(titleId)).getText().toString());
            assertEquals(expected[2 * i + 1], ((TextView) row.findViewById(artistId)).getText().toString());
        }
    }

    private void assertSongs(int titleId, int artistId, String... expected) {
        ListView list = extras.findViewById(R.id.activityExtras_listView);
        // Rows can be read only once an adapter is set; the assert fails the test if runUntil
        // reports that the condition never held.
        assertTrue(system.runUntil(() -> list.getAdapter() != null));
        assertSongs(list, titleId, artistId, expected);
    }
}
