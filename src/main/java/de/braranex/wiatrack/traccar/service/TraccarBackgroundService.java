/*
 * Background service whose protocol is TraccarProtocol. It writes every protocol event it receives
 * to the application log.
 */
package de.braranex.wiatrack.traccar.service;

import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.traccar.protocol.TraccarProtocol;
import de.braranex.wiatrack.wialon.WiatrackApplication;

/**
 * The background service that sends with the Traccar protocol.
 */
public class TraccarBackgroundService extends BackgroundService
{
	@Override
	public void initializeProtocol()
	{
		// The cast requires the application to be the wialon WiatrackApplication subclass, the
		// type TraccarProtocol takes.
		protocol = new TraccarProtocol( (WiatrackApplication)app );
	}

	@Override
	public void update( ProtocolEvent event )
	{
		app.writeToLog( "Protocol event " + event.getType() + ": " + event.getMessage() );
	}
}
