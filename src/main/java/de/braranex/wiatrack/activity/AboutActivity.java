/*
 * Builds the about screen from one TextView. Its text fills the about_text format with the app
 * name, the application's version and its default e-mail address.
 */
package de.braranex.wiatrack.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;

/**
 * Shows the app's name, version and e-mail address.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest's application class to be a WiatrackApplication.
		WiatrackApplication app = (WiatrackApplication)getApplication();
		TextView text = new TextView(this);
		text.setText(getString(R.string.about_text, getString(R.string.wiatrack), app.getAppVersion(), app.getDefaultEmailAddress()));
		setContentView(text);
	}
}
