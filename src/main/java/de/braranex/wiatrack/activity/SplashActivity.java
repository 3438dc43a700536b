/*
 * Displays a splash layout, then after a fixed delay starts the main menu class that the
 * application reports, and closes itself.
 */
package de.braranex.wiatrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;

/**
 * Shows getLayout() for SPLASH_MILLIS, then opens the application's main menu and finishes.
 */
public class SplashActivity extends Activity {

	public static final long SPLASH_MILLIS = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		// The no-argument Handler binds to the looper of onCreate's thread, the UI thread.
		// finish() keeps Back from returning to the splash.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, ((WiatrackApplication)getApplication()).getMainMenuActivityClass()));
				finish();
			}
		}, SPLASH_MILLIS);
	}

	/**
	 * Subclasses override this to show another layout.
	 */
	protected int getLayout() {
		return R.layout.splash;
	}
}
