/*
 * Screen with a start/stop button and a status text. The button only asks the application to
 * toggle the service. The display is redrawn from three sources, all ending in refresh(): the
 * service callbacks from BackgroundService and WiatrackApplication, and a refresher that reposts
 * itself on the main-thread handler. refresh() reads the current state from the application each
 * time.
 */
package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.ServiceListener;

import java.text.DateFormat;
import java.util.Date;

/**
 * Starts and stops tracking and shows its status, refreshed when the service starts or stops and
 * every BackgroundService.UI_REFRESH_PERIOD.
 */
public abstract class TrackingActivity extends Activity implements ServiceListener {

	/** If true the screen should show an ad; subclasses set it before onCreate. */
	protected boolean mShowAd = false;

	private final Handler handler = new Handler();
	/**
	 * Runs refresh() and then reposts itself, so one run() call starts a cycle that only
	 * handler.removeCallbacks stops.
	 */
	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
			handler.postDelayed(this, BackgroundService.UI_REFRESH_PERIOD);
		}
	};

	private WiatrackApplication app;
	private Button startStopButton;
	private TextView statusText;

	public abstract Class<?> getBackgroundServiceClass();

	protected abstract void populateOptionsMenu(Menu menu);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracking);
		app = (WiatrackApplication)getApplication();
		startStopButton = (Button) findViewById(R.id.start_stop_button);
		statusText = (TextView) findViewById(R.id.status_text);
		startStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.requestStartOrStopService();
			}
		});
		BackgroundService.addServiceListener(this);
		WiatrackApplication.addServiceListener(this);
		// Calling run() directly fills the view at once and starts the periodic cycle. It must
		// come after the views are looked up, because refresh() uses them.
		refresher.run();
	}

	@Override
	protected void onDestroy() {
		// Removing the listeners and cancelling the refresher keeps callbacks from reaching the
		// views of this destroyed activity.
		BackgroundService.removeServiceListener(this);
		WiatrackApplication.removeServiceListener(this);
		handler.removeCallbacks(refresher);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateOptionsMenu(menu);
		return true;
	}

	@Override
	public void serviceStarted() {
		refreshOnUiThread();
	}

	@Override
	public void serviceStopped() {
		refreshOnUiThread();
	}

	private void refreshOnUiThread() {
		// View changes belong on the UI thread. runOnUiThread runs at once when already on it and
		// posts otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		boolean running = app.isServiceRunning();
		startStopButton.setText(running ? R.string.stop_tracking : R.string.start_tracking);
		BackgroundService service = app.getBackgroundService();
		long sentAt = app.getPositionSentAt();
		// getConnectionStatus() indexes connection_status directly, so it must stay within that
		// array. A sentAt of 0 shows "none" instead of a date.
		statusText.setText(getString(R.string.tracking_status,
				getString(running ? R.string.service_running : R.string.service_stopped),
				getResources().getStringArray(R.array.connection_status)[app.getConnectionStatus()],
				sentAt == 0 ? getString(R.string.none) : DateFormat.getDateTimeInstance().format(new Date(sentAt)),
				service != null && service.recentLocation != null ? service.recentLocation.toLogString() : getString(R.string.none)));
	}
}
