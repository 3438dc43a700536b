/*
 * Shows the help_text string resource as the whole screen, in one TextView with no layout file.
 */
package de.braranex.wiatrack.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.braranex.wiatrack.R;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.help_text);
		setContentView(text);
	}
}
