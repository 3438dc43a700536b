package de.braranex.wiatrack.service;

/**
 * Something a protocol tells its listeners, e.g. a message that is about to be sent.
 */
public class ProtocolEvent
{
	public static final int TYPE_OUTGOING_MESSAGE = 1;

	private int type;
	private Object message;

	public ProtocolEvent( int type, Object message )
	{
		this.type = type;
		this.message = message;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}
}
