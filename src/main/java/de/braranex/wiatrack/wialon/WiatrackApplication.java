package de.braranex.wiatrack.wialon;

import de.braranex.wiatrack.wialon.activity.MessagesActivity;
import de.braranex.wiatrack.wialon.db.DBHelper;

/**
 * An application that keeps its locations in a database and can show the protocol's messages.
 */
public abstract class WiatrackApplication extends de.braranex.wiatrack.WiatrackApplication
{
	public abstract DBHelper getDbHelper();

	public abstract void setMessagesActivity( MessagesActivity messagesActivity );

	public abstract MessagesActivity getMessagesActivity();
}
