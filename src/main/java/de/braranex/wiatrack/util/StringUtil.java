package de.braranex.wiatrack.util;

public class StringUtil
{
	/**
	 * Returns the bytes as upper-case hex digits, two per byte, e.g. "4F4B31" for "OK1".
	 */
	public static String getHexString( byte[] bytes )
	{
		StringBuilder sb = new StringBuilder();
		for( byte b : bytes )
			sb.append( String.format( "%02X", b ) );
		return sb.toString();
	}
}
