package de.braranex.wiatrack.traccar.receiver;

import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

/**
 * Boot up receiver which uses the {@link TraccarBackgroundService} as
 * background service.
 * 
 *
 */
public class BootUpReceiver extends de.braranex.wiatrack.wialon.receiver.BootUpReceiver
{
	/**
	 * Tells the inherited boot receiver to use TraccarBackgroundService as background service.
	 */
	@Override
	protected Class<?> getBackgroundServiceClass()
	{
	   return TraccarBackgroundService.class;
	}
}
