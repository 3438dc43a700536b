/*
 * Checks the NMEA helpers with fixed inputs: XOR checksums, degree-and-minute coordinates with
 * hemispheres, UTC date and time strings, and knots.
 */
package de.braranex.wiatrack.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class GPRMCUtilTest {

	@Test
	public void checksumIsTheXorOfTheCharactersInTwoUpperCaseHexDigits() {
		assertEquals("00", GPRMCUtil.calculateNMEAChecksum(""));
		// 'P' ^ 'G' = 0x50 ^ 0x47 = 0x17
		assertEquals("17", GPRMCUtil.calculateNMEAChecksum("PG"));
		assertEquals("06", GPRMCUtil.calculateNMEAChecksum("PGID,123"));
		assertEquals("4B", GPRMCUtil.calculateNMEAChecksum("GPRMC"));
	}

	@Test
	public void coordinatesAreDegreesAndMinutesOfTheAbsoluteValueWithTheirHemisphere() {
		// 52.5 is 52 degrees and 0.5 × 60 = 30 minutes; longitude takes three degree digits, and
		// the sign goes only into the hemisphere.
		assertEquals("5230.0000", GPRMCUtil.convertCoordinateToNMEA(52.5, true));
		assertEquals("01324.0600", GPRMCUtil.convertCoordinateToNMEA(-13.401, false));
		// 0.99999999 gives 59.9999994 minutes, which rounds to 60 and carries into 1 degree.
		assertEquals("0100.0000", GPRMCUtil.convertCoordinateToNMEA(0.99999999, true));
		assertEquals("N", GPRMCUtil.getLatitudeHemisphere(0));
		assertEquals("S", GPRMCUtil.getLatitudeHemisphere(-0.1));
		assertEquals("E", GPRMCUtil.getLongitudeHemisphere(13.4));
		assertEquals("W", GPRMCUtil.getLongitudeHemisphere(-13.4));
	}

	@Test
	public void timesAreInUtcAndSpeedsInKnots() {
		Date date = new Date(1_700_000_000_123L);
		assertEquals("20231114", GPRMCUtil.getyyyyMMddString(date));
		assertEquals("141123", GPRMCUtil.getDDMMYYString(date));
		assertEquals("221320", GPRMCUtil.getHHmmssString(date));
		// 1_700_000_000_123 ms is 22:13:20.123 UTC, and 1 m/s is about 1.944 knots, shown with two
		// decimals.
		assertEquals("221320123", GPRMCUtil.getHHmmssSSSString(date));
		assertEquals("1.94", GPRMCUtil.convertMetersPerSecondToKnots(1f));
	}
}
