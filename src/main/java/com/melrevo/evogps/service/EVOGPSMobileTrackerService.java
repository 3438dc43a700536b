/*
 * Background service for this app, behaving exactly as its inherited base tracking service.
 */
package com.melrevo.evogps.service;

import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

public class EVOGPSMobileTrackerService extends TraccarBackgroundService{
	
}
