package de.braranex.wiatrack.service;

import de.braranex.wiatrack.model.WiaTrackerLocation;

/**
 * A tracking protocol: it stores locations, hands the communication thread the next message to
 * send and interprets the server's answers.
 */
public interface Protocol
{
	void initialize();

	boolean isInitialized();

	void saveLocation( WiaTrackerLocation location );

	byte[] getMessageToSend();

	void parseAnswer( byte[] readBytes );

	void shutdown();

	void handleMessageSent();

	void handleCommunicationError();

	void addProtocolEventListener( ProtocolEventListener listener );

	void removeProtocolEventListener( ProtocolEventListener listener );

	void setHaveNewTextMessageToSend( boolean newTextMessage );

	boolean isHaveNewTextMessageToSend();

	boolean canSendMultipleLocations();

	boolean needsReply();

	boolean canReceiveMessagesFromServer();

	boolean supportsTextMessages();

	boolean isReadyForMessaging();

	byte[] getDummyCelloMessage();

	boolean isSocketTimeout();
}
