/*
 * Shows two tabbed pages: a list of recent songs for the selected station and a form for sending a
 * comment. Tab strip clicks drive a ViewFlipper, and visibleTab tracks which of its two pages is
 * on screen. The starting tab comes from START_TAB_EXTRA, limited to 0 or 1. Each onStart launches
 * a fresh download task whose listener fills the list. A send task starts only after the form
 * passes validation. onStop cancels both tasks if they are still running.
 */
package net.quaratia;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import net.quaratia.data.Preferences;
import net.quaratia.data.RecentSongStruct;
import net.quaratia.layout.TabStripLayout;
import net.quaratia.misc.DownloadRecentSongsAsyncTask;
import net.quaratia.misc.EaRecentSongsArrayAdapter;
import net.quaratia.misc.SendCommentAsyncTask;

public class ExtrasActivity extends AppCompatActivity {
    private static final String TAG = ExtrasActivity.class.getName();

    public static final String START_TAB_EXTRA = "START_TAB_EXTRA";

    private Preferences preferences;

    private ViewFlipper viewFlipper;
    private ListView listView;

    private EditText etName, etPhone, etComment;
    private Button buttonSend;

    private TabStripLayout tsLayout;

    /**
     * Index of the flipper page on screen, kept at 0 or 1 and matching the tab strip selection, so
     * showNext and showPrevious only run when they move exactly one step.
     */
    private int visibleTab;

    private DownloadRecentSongsAsyncTask drsAsyncTask;
    /**
     * A null result leaves whatever adapter the list already has. A non-null result replaces it
     * with a new adapter over the downloaded songs.
     */
    private DownloadRecentSongsAsyncTask.OnPostExecuteListener drsatOpeListener = new DownloadRecentSongsAsyncTask.OnPostExecuteListener() {
        @Override
        public void onPostExecute(ArrayList<RecentSongStruct> result) {
            if (result != null) {
                EaRecentSongsArrayAdapter earsArrayAdapter = new EaRecentSongsArrayAdapter(ExtrasActivity.this, result);
                listView.setAdapter(earsArrayAdapter);
            }
        }
    };

    /**
     * Holds only the latest send so onStop can cancel it. Each valid press replaces it without
     * cancelling an earlier send.
     */
    private SendCommentAsyncTask scAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extras);

        preferences = QuaraTiaApplication.getInstance(getApplicationContext()).getPreferences();

        visibleTab = 0;

        viewFlipper = findViewById(R.id.activityExtras_viewFlipper);
        listView = findViewById(R.id.activityExtras_listView);
        buttonSend = findViewById(R.id.activityExtras_buttonSend);
        etName = findViewById(R.id.activityExtras_editTextName);
        etPhone = findViewById(R.id.activityExtras_editTextMobile);
        etComment = findViewById(R.id.activityExtras_editTextComment);

        tsLayout = new TabStripLayout(getResources(), findViewById(R.id.activityExtras_tabStrip), new TabStripLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                Log.d(TAG, "tsLayout.OnTabClickListener.onTabClick() :: position = " + position + " | visibleTab = " + visibleTab);

                // Clicking the tab already shown, or any position other than 0 or 1, does nothing,
                // which keeps the flipper and visibleTab in step.
                if (position == 1 && visibleTab == 0) {
                    viewFlipper.showNext();
                    visibleTab = 1;
                } else if (position == 0 && visibleTab == 1) {
                    viewFlipper.showPrevious();
                    visibleTab = 0;
                }
            }
        });

        tsLayout.setTabTexts(getString(R.string.activityExtras_tabStrip_tab1), getString(R.string.activityExtras_tabStrip_tab2));

        // A missing extra gives 0. Out-of-range values are clamped: 5 becomes min(5, 1) = 1, and
        // -3 becomes max(-3, 0) = 0.
        visibleTab = getIntent().getIntExtra(START_TAB_EXTRA, 0);
        visibleTab = Math.max(visibleTab, 0);
        visibleTab = Math.min(visibleTab, 1);

        tsLayout.setSelectedPosition(visibleTab);
        // The flipper starts on its first page, so only tab 1 needs a single showNext.
        if (visibleTab == 1)
            viewFlipper.showNext();

        Log.d(TAG, "onCreate() :: visibleTab = " + visibleTab);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSendHelper();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // An unfinished earlier download is cancelled before a new one starts for the station
        // selected now. The list is therefore reloaded every time the screen becomes visible.
        if (drsAsyncTask != null && drsAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            drsAsyncTask.cancel(true);
        drsAsyncTask = new DownloadRecentSongsAsyncTask(drsatOpeListener, preferences.getSelectedStation());
        drsAsyncTask.execute();
    }

    @Override
    public void onStop() {
        if (drsAsyncTask != null && drsAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            drsAsyncTask.cancel(true);

        if (scAsyncTask != null && scAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            scAsyncTask.cancel(true);

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The slide-out-right animation reverses the slide-in-right entry that MainActivity uses
        // when opening this screen.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean superReturn = true;

        // The action bar home button behaves like back and reports the item as handled. Other
        // items go to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else {
            superReturn = super.onOptionsItemSelected(menuItem);
        }

        return superReturn;
    }

    private void doSendHelper() {
        // Clears errors left from an earlier attempt before the fields are checked again.
        etName.setError(null);
        etPhone.setError(null);
        etComment.setError(null);

        String name = etName.getText().toString();
        String phone = etPhone.getText().toString();
        String comment = etComment.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Fields are checked in order, and only the first failing one gets an error and focus.
        // Name and comment need at least one character, and whitespace counts. Phone needs at
        // least five, so "1234" fails and "12345" passes.
        if (name.length() < 1) {
            etName.setError(getString(R.string.activityExtras_editTextName_empty));
            focusView = etName;
            cancel = true;
        } else if (phone.length() < 5) {
            etPhone.setError(getString(R.string.activityExtras_editTextMobile_empty));
            focusView = etPhone;
            cancel = true;
        } else if (comment.length() < 1) {
            etComment.setError(getString(R.string.activityExtras_editTextComment_empty));
            focusView = etComment;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            scAsyncTask = new SendCommentAsyncTask(this, name, phone, comment);
            scAsyncTask.execute();
        }
    }

}
