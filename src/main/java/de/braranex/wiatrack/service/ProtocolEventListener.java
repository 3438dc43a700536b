/*
 * Callback that a Protocol notifies with events such as outgoing messages.
 */
package de.braranex.wiatrack.service;

public interface ProtocolEventListener
{
	void update( ProtocolEvent event );
}
