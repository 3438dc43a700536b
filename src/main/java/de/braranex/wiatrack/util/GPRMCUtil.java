package de.braranex.wiatrack.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Field formats of NMEA sentences. Times and dates are in UTC, numbers in Locale.US.
 */
public class GPRMCUtil
{
	public static final double KNOTS_PER_METER_PER_SECOND = 3600.0 / 1852.0;

	/**
	 * XOR of all characters of the given text, as two upper-case hex digits.
	 */
	public static String calculateNMEAChecksum( String text )
	{
		int checksum = 0;
		for( int i = 0; i < text.length(); i++ )
			checksum ^= text.charAt( i );
		return String.format( Locale.US, "%02X", checksum & 0xFF );
	}

	private static String formatUTC( String pattern, Date date )
	{
		SimpleDateFormat formatter = new SimpleDateFormat( pattern, Locale.US );
		formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ));
		return formatter.format( date );
	}

	public static String getHHmmssString( Date date )
	{
		return formatUTC( "HHmmss", date );
	}

	public static String getHHmmssSSSString( Date date )
	{
		return formatUTC( "HHmmssSSS", date );
	}

	public static String getDDMMYYString( Date date )
	{
		return formatUTC( "ddMMyy", date );
	}

	public static String getyyyyMMddString( Date date )
	{
		return formatUTC( "yyyyMMdd", date );
	}

	/**
	 * The absolute value as ddmm.mmmm (latitude) or dddmm.mmmm (longitude).
	 */
	public static String convertCoordinateToNMEA( double value, boolean isLatitude )
	{
		// Rounded in whole ten-thousandths of a minute first, so 59.99999' carries into the degrees.
		long tenThousandthMinutes = Math.round( Math.abs( value ) * 60 * 10000 );
		long degrees = tenThousandthMinutes / 600000;
		double minutes = ( tenThousandthMinutes % 600000 ) / 10000.0;
		return String.format( Locale.US, isLatitude ? "%02d%07.4f" : "%03d%07.4f", degrees, minutes );
	}

	public static String getLatitudeHemisphere( double latitude )
	{
		return latitude < 0 ? "S" : "N";
	}

	public static String getLongitudeHemisphere( double longitude )
	{
		return longitude < 0 ? "W" : "E";
	}

	public static String convertMetersPerSecondToKnots( float metersPerSecond )
	{
		return String.format( Locale.US, "%.2f", metersPerSecond * KNOTS_PER_METER_PER_SECOND );
	}
}
