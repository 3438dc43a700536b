/*
 * Checked exception signalling that parameter text could not be parsed.
 */
package de.braranex.wiatrack.util;

public class ParameterParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParameterParseException( String message )
	{
		super( message );
	}
}
