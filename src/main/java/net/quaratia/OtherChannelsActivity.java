/*
 * Shows a screen for five alternate stations. Tapping a station icon only restyles the header and
 * re-checks the stop button. Listen Now saves the choice to preferences and sends a play command
 * to RadioStreamingService, and Stop sends a stop command. Playback status arrives two ways: once
 * from the bound LocalBinder when the connection opens, and later through local broadcasts. Both
 * write the status field and call updatePlayStateHelper(). onStart() registers the receiver, binds
 * the service and schedules the menu slide-in; onStop() undoes each of these and also cancels any
 * recent-songs download.
 */
package net.quaratia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.quaratia.data.Preferences;
import net.quaratia.data.RecentSongStruct;
import net.quaratia.misc.DownloadRecentSongsAsyncTask;
import net.quaratia.misc.OcaRecentSongsArrayAdapter;
import net.quaratia.misc.Station;

public class OtherChannelsActivity extends AppCompatActivity
{
	private static final String TAG = OtherChannelsActivity.class.getName();

	private Preferences preferences;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set from the result of bindService() and again in onServiceConnected(). onStop() reads it to
	 * decide whether to unbind.
	 */
	private boolean rssBound;
	/**
	 * Holds one of RadioStreamingService's status constants. Click handlers, the service
	 * connection and the broadcast receiver write it, and only updatePlayStateHelper() reads it.
	 */
	private int status;

	/**
	 * The station the screen is styled for. It can differ from the station stored in preferences,
	 * which changes only on Listen Now, so browsing stations never touches playback.
	 */
	private Station guiSelectedStation;

	// Handler for delaying for showing the menu in onStart().
	private Handler handler;

	private ImageView imageViewLogo, ivmMainstream, ivmWorship, ivmSouthernGospel, ivmVocal,
			ivmRetro, imageViewMenu;
	private RelativeLayout rlTopBkg, rlLogoContainer;
	private LinearLayout llListenNow, llStop, llMenu;
	private TextView textViewRecentSongs;
	private ListView listViewRecentSongs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_channels);

		// Preferences come from the application instance, so the selected station is the same one
		// other screens see.
		preferences = QuaraTiaApplication.getInstance(getApplicationContext()).getPreferences();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		rssBound = false;
		// Starts stopped, which hides the stop button until the service connection or a status
		// broadcast gives the real value.
		status = RadioStreamingService.STOPPED_STATUS;

		// Obtain the guiSelectedStation from preferences.
		guiSelectedStation = preferences.getSelectedStation();

		// Initialize handler.
		handler = new Handler();

		// Initialize views.
		imageViewLogo = findViewById(
				R.id.activityOtherChannels_imageViewLogo);
		ivmMainstream = findViewById(
				R.id.activityOtherChannels_imageViewMainstream);
		ivmWorship = findViewById(
				R.id.activityOtherChannels_imageViewWorship);
		ivmSouthernGospel = findViewById(
				R.id.activityOtherChannels_imageViewSouthernGospel);
		ivmVocal = findViewById(
				R.id.activityOtherChannels_imageViewVocal);
		ivmRetro = findViewById(
				R.id.activityOtherChannels_imageViewRetro);
		imageViewMenu = findViewById(
				R.id.activityOtherChannels_imageViewMenu);
		rlTopBkg = findViewById(
				R.id.activityOtherChannels_relativeLayoutTopBkg);
		rlLogoContainer = findViewById(
				R.id.activityOtherChannels_relativeLayoutLogoContainer);
		llListenNow = findViewById(
				R.id.activityOtherChannels_linearLayoutListenNow);
		llStop = findViewById(
				R.id.activityOtherChannels_linearLayoutStop);
		llMenu = findViewById(
				R.id.activityOtherChannels_linearLayoutMenu);
		textViewRecentSongs = findViewById(
				R.id.activityOtherChannels_textViewRecentSongs);
		listViewRecentSongs = findViewById(
				R.id.activityOtherChannels_listViewRecentSongs);

		// Attach listeners.
		ivmMainstream.setOnClickListener(onClickListener);
		ivmWorship.setOnClickListener(onClickListener);
		ivmSouthernGospel.setOnClickListener(onClickListener);
		ivmVocal.setOnClickListener(onClickListener);
		ivmRetro.setOnClickListener(onClickListener);
		imageViewMenu.setOnClickListener(onClickListener);
		llListenNow.setOnClickListener(onClickListener);
		llStop.setOnClickListener(onClickListener);
		textViewRecentSongs.setOnClickListener(onClickListener);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Restyles the screen for guiSelectedStation each time it becomes visible. This also hides
		// the stop button, which stays hidden until the service connection reports the real
		// status.
		updateStationChangeGuiHelper();

		// Status broadcasts are received only between onStart() and onStop(), matching the
		// unregister there.
		localBroadcastManager.registerReceiver(broadcastReceiver,
				new IntentFilter(RadioStreamingService.PLAYBACK_STATUS_BROADCAST));

		// BIND_AUTO_CREATE creates the service if it is not running. Once connected, the callback
		// supplies the current status.
		rssBound = bindService(
				new Intent(this, RadioStreamingService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);

		//slide the menu down after 600ms
		handler.postDelayed(showMenuRunnable, 600);
	}

	@Override
	public void onStop()
	{
		// Drops a menu slide-in still pending when the screen is left within 600 ms of starting.
		handler.removeCallbacks(showMenuRunnable);

		// Cancels the download so its listener does not fill the list after the screen stops.
		// cancel(true) also interrupts the worker thread.
		if (drsAsyncTask != null && drsAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
			drsAsyncTask.cancel(true);

		// rssBound only turns true when bindService() in onStart() succeeds. Calling
		// unbindService() on a connection that is not bound throws IllegalArgumentException.
		if (rssBound)
		{
			unbindService(serviceConnection);
			rssBound = false;
		}

		localBroadcastManager.unregisterReceiver(broadcastReceiver);

		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// Overriding the transition after finish() makes the screen slide out to the right instead
		// of using the default animation.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar's home button behaves the same as Back.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		else
			return super.onOptionsItemSelected(item);
	}

	/* Listeners */

	// OnClickListener
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each station icon only changes the styled station and re-checks the stop button.
			// Preferences stay the same, so whatever is playing keeps playing.
			if (v == ivmMainstream)
			{
				guiSelectedStation = Station.MAINSTREAM;
				updateStationChangeGuiHelper();
				updatePlayStateHelper();
			}

			else if (v == ivmWorship)
			{
				guiSelectedStation = Station.WORSHIP;
				updateStationChangeGuiHelper();
				updatePlayStateHelper();
			}

			else if (v == ivmSouthernGospel)
			{
				guiSelectedStation = Station.SOUTHERN;
				updateStationChangeGuiHelper();
				updatePlayStateHelper();
			}

			else if (v == ivmVocal)
			{
				guiSelectedStation = Station.VOCAL;
				updateStationChangeGuiHelper();
				updatePlayStateHelper();
			}

			else if (v == ivmRetro)
			{
				guiSelectedStation = Station.RETRO;
				updateStationChangeGuiHelper();
				updatePlayStateHelper();
			}

			else if (v == imageViewMenu)
			{
				Log.d(TAG, "onClickListener.onClick() :: imageViewMenu");

				Animation anim;

				// Toggles the menu. Sliding out sets GONE only when the animation ends, so the
				// menu stays drawn while it moves. Sliding in sets VISIBLE at animation start, so
				// it is drawn from the first frame.
				if (llMenu.getVisibility() == View.VISIBLE)
				{
					Log.d(TAG, "onClickListener.onClick() :: imageViewMenu slide_out_top");

					anim = AnimationUtils.loadAnimation(OtherChannelsActivity.this,
							R.anim.slide_out_top);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							llMenu.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});
				}

				else
				{
					anim = AnimationUtils.loadAnimation(OtherChannelsActivity.this,
							R.anim.slide_in_top);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							llMenu.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

					Log.d(TAG, "onClickListener.onClick() :: imageViewMenu slide_in_top");
				}

				llMenu.startAnimation(anim);
			}

			else if (v == llListenNow)
			{
				// The station must be saved first: updatePlayStateHelper() compares
				// guiSelectedStation with the stored station, and the stop button shows only when
				// they match. Setting BUFFERING shows the stop button right away; later broadcasts
				// overwrite the value.
				preferences.setSelectedStation(guiSelectedStation);
				status = RadioStreamingService.BUFFERING_STATUS;

				Intent intent = new Intent(OtherChannelsActivity.this, RadioStreamingService.class);
				intent.putExtra(RadioStreamingService.COMMAND_EXTRA,
						RadioStreamingService.PLAY_COMMAND);
				intent.putExtra(RadioStreamingService.STATION_URL_EXTRA,
						guiSelectedStation.getUrl());
				startService(intent);

				updatePlayStateHelper();
			}

			else if (v == llStop)
			{
				// Marks the status as stopped locally so the stop button hides immediately instead
				// of waiting for the service's broadcast.
				status = RadioStreamingService.STOPPED_STATUS;

				Intent intent = new Intent(OtherChannelsActivity.this, RadioStreamingService.class);
				intent.putExtra(RadioStreamingService.COMMAND_EXTRA,
						RadioStreamingService.STOP_COMMAND);
				startService(intent);

				updatePlayStateHelper();
			}

			else if (v == textViewRecentSongs)
			{
				// Allows only one download at a time. Repeated taps cancel the earlier task before
				// starting a new one for the current station.
				if (drsAsyncTask != null && drsAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
					drsAsyncTask.cancel(true);

				drsAsyncTask =
						new DownloadRecentSongsAsyncTask(drsatOpeListener, guiSelectedStation);
				drsAsyncTask.execute();
			}
		}
	};

	// ServiceConnection
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service)
		{
			// Also set here, although a successful bindService() in onStart() has already set it.
			rssBound = true;

			RadioStreamingService.LocalBinder binder =
					(RadioStreamingService.LocalBinder)service;
			// Takes the service's current status once, at connection time. Changes after that
			// arrive only through broadcasts.
			status = binder.getStatus();
			Log.d(TAG, "serviceConnection.onServiceConnected() :: " + status);

			updatePlayStateHelper();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The binding stays after an unexpected disconnect, so onStop() still undoes it.
		}
	};

	// BroadcastReceiver
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handle status broadcasts from the Radio Streaming Service.
			if (intent.getAction().equalsIgnoreCase(
					RadioStreamingService.PLAYBACK_STATUS_BROADCAST))
			{
				// -1 is the fallback used when the broadcast has no status extra. Such broadcasts
				// are ignored, so the last known status is kept.
				int statusExtra = intent.getIntExtra(RadioStreamingService.STATUS_EXTRA, -1);

				if (statusExtra != -1)
				{
					status = statusExtra;
					updatePlayStateHelper();
				}
			}
		}
	};

	// Asynchronous task for downloading recent song data.
	private DownloadRecentSongsAsyncTask drsAsyncTask;

	// DownloadRecentSongsAsyncTask.OnPostExecuteListener
	private DownloadRecentSongsAsyncTask.OnPostExecuteListener drsatOpeListener =
			new DownloadRecentSongsAsyncTask.OnPostExecuteListener()
	{
		@Override
		public void onPostExecute(ArrayList<RecentSongStruct> result)
		{
			// On a null result the list's visibility stays as it was: INVISIBLE after a station
			// change, or still showing an earlier result.
			if (result != null)
			{
				// Send to adapter and set the list.
				OcaRecentSongsArrayAdapter orsArrayAdapter =
						new OcaRecentSongsArrayAdapter(OtherChannelsActivity.this, result);
				listViewRecentSongs.setAdapter(orsArrayAdapter);
				listViewRecentSongs.setVisibility(View.VISIBLE);
			}
		}
	};

	// Helper functions.
	private void updateStationChangeGuiHelper()
	{
		// Stop the download of recent song data if it was in progress.
		if (drsAsyncTask != null && drsAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
			drsAsyncTask.cancel(true);

		// Initially hide menu.
		if (llMenu.getVisibility() == View.VISIBLE)
		{
			Animation anim = AnimationUtils.loadAnimation(OtherChannelsActivity.this,
					R.anim.slide_out_top);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					llMenu.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			llMenu.startAnimation(anim);
		}

		// Initially hide stop button.
		llStop.setVisibility(View.GONE);

		// Initially hide recent songs list.
		listViewRecentSongs.setVisibility(View.INVISIBLE);

		// Applies each station's header colours and logo. VOCAL has no logo: the image is cleared
		// and the logo container is made transparent. A station outside these five keeps the
		// previous styling.
		if (guiSelectedStation == Station.MAINSTREAM)
		{
			rlTopBkg.setBackgroundResource(R.drawable.other_channels_mainstream_top_bkg);
			rlLogoContainer.setBackgroundColor(
					getResources().getColor(R.color.rlLogoContainer_mainstream));
			imageViewLogo.setImageResource(R.drawable.other_channels_mainstream_top_logo);
			textViewRecentSongs.setBackgroundColor(
					getResources().getColor(R.color.textViewRecentSongs_bkg_mainstream));
		}

		else if (guiSelectedStation == Station.WORSHIP)
		{
			rlTopBkg.setBackgroundResource(R.drawable.other_channels_worship_top_bkg);
			rlLogoContainer.setBackgroundColor(
					getResources().getColor(R.color.rlLogoContainer_worship));
			imageViewLogo.setImageResource(R.drawable.other_channels_worship_top_logo);
			textViewRecentSongs.setBackgroundColor(
					getResources().getColor(R.color.textViewRecentSongs_bkg_worship));
		}

		else if (guiSelectedStation == Station.SOUTHERN)
		{
			rlTopBkg.setBackgroundResource(R.drawable.other_channels_southern_gospel_top_bkg);
			rlLogoContainer.setBackgroundColor(
					getResources().getColor(R.color.rlLogoContainer_southern_gospel));
			imageViewLogo.setImageResource(R.drawable.other_channels_southern_gospel_top_logo);
			textViewRecentSongs.setBackgroundColor(
					getResources().getColor(R.color.textViewRecentSongs_bkg_southern_gospel));
		}

		else if (guiSelectedStation == Station.VOCAL)
		{
			rlTopBkg.setBackgroundResource(R.drawable.other_channels_vocal_top_bkg);
			rlLogoContainer.setBackgroundColor(
					getResources().getColor(android.R.color.transparent));
			imageViewLogo.setImageBitmap(null);
			textViewRecentSongs.setBackgroundColor(
					getResources().getColor(R.color.textViewRecentSongs_bkg_vocal));
		}

		else if (guiSelectedStation == Station.RETRO)
		{
			rlTopBkg.setBackgroundResource(R.drawable.other_channels_retro_top_bkg);
			rlLogoContainer.setBackgroundColor(
					getResources().getColor(R.color.rlLogoContainer_retro));
			imageViewLogo.setImageResource(R.drawable.other_channels_retro_top_logo);
			textViewRecentSongs.setBackgroundColor(
					getResources().getColor(R.color.textViewRecentSongs_bkg_retro));
		}
	}

	/**
	 * Decides whether the stop button shows, from status and from whether the styled station is
	 * the one selected for playback.
	 */
	private void updatePlayStateHelper()
	{
		// Stopped and paused always hide the stop button. Any other status leaves its visibility
		// unchanged.
		if (status == RadioStreamingService.STOPPED_STATUS
				|| status == RadioStreamingService.PAUSED_STATUS)
			llStop.setVisibility(View.GONE);

		else if (status == RadioStreamingService.PLAYING_STATUS
				|| status == RadioStreamingService.BUFFERING_STATUS)
		{
			// Show the stop button only for the station selected for playback.
			if (guiSelectedStation != preferences.getSelectedStation())
				llStop.setVisibility(View.GONE);

			else
				llStop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slides the menu in, making it visible as the animation starts. Posted from onStart() with a
	 * 600 ms delay.
	 */
	private Runnable showMenuRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "showMenuRunnable.run()");

			Animation anim = AnimationUtils.loadAnimation(OtherChannelsActivity.this,
					R.anim.slide_in_top);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					llMenu.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});

			llMenu.startAnimation(anim);
		}
	};

}
