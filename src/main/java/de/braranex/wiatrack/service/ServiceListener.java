/*
 * Callback told when the background tracking service starts or stops.
 */
package de.braranex.wiatrack.service;

public interface ServiceListener
{
	void serviceStarted();

	void serviceStopped();
}
