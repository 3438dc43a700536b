/*
 * Shows protocol event messages as a growing list of trimmed strings. On creation it registers
 * itself with the application as the messages screen. On destruction it leaves the protocol's
 * listeners and clears that reference. Adapter changes are posted to the UI thread.
 */
package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.wialon.WiatrackApplication;

/**
 * Lists the message of each protocol event while it is open.
 */
public class MessagesActivity extends Activity implements ProtocolEventListener {

	private ArrayAdapter<String> messages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		messages = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(messages);
		setContentView(list);
		((WiatrackApplication)getApplication()).setMessagesActivity(this);
	}

	@Override
	protected void onDestroy() {
		WiatrackApplication app = (WiatrackApplication)getApplication();
		Protocol protocol = app.getProtocol();
		if (protocol != null) {
			protocol.removeProtocolEventListener(this);
		}
		app.setMessagesActivity(null);
		super.onDestroy();
	}

	@Override
	public void update(final ProtocolEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a null message into the text "null" rather than throwing.
				messages.add(String.valueOf(event.getMessage()).trim());
			}
		});
	}
}
