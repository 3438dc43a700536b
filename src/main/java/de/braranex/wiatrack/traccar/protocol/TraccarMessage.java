/*
 * Holds one location and renders it as a $-prefixed, checksummed NMEA-style line: either GPRMC, or
 * TRCCR, which also carries altitude and battery level. Both formats build the body without the $,
 * compute the checksum over that body, append * with the checksum and CR LF, and only then insert
 * the $ at the front. The identifier is static, so one value is shared by every instance. The
 * numeric fields have setters and getters, but the sentence builders read only mLocation.
 */
package de.braranex.wiatrack.traccar.protocol;

import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.util.GPRMCUtil;

import java.util.Date;
import java.util.Hashtable;

public class TraccarMessage {
	
	/** Holds the device identifier */
	private static String identifier;
	private double longitude;
	private double latitude;
	private double altitude;
	private short speed;
	private short course;
	private byte numberOfSatellites;
	
	WiaTrackerLocation mLocation = null;
	
	 public void setLocation(WiaTrackerLocation l){
		 mLocation = l;
	 }
	 
	 public WiaTrackerLocation getLocation(){
		 return mLocation;
	 }

	public static void setIdentifier(String id) {
		identifier = id;
	}

	public static String getIdentifier() {
		return identifier;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public short getSpeed() {
		return speed;
	}

	public void setSpeed(short speed) {
		this.speed = speed;
	}

	public short getCourse() {
		return course;
	}

	public void setCourse(short course) {
		this.course = course;
	}

	public byte getNumberOfSatellites() {
		return numberOfSatellites;
	}

	public void setNumberOfSatellites(byte numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}
	
	/**
	 * Returns an empty string, not null, when no location is set. The private overload returns
	 * null only for a null argument, and this guard keeps that from reaching it.
	 */
	public String getGPRMCString(){
		if(mLocation!=null){
			return getGPRMCString(mLocation);
		}
		return "";
	}
	
	private String getGPRMCString(WiaTrackerLocation l) {
		String nmea = null;
		if(l == null){
			nmea = null;
		} else {
			Date date = new Date(l.getTime());
        	StringBuilder nmeaString = new StringBuilder();
        	nmeaString.append("GPRMC");
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.getHHmmssString(date));
        	nmeaString.append(",");
        	// The fix status is always written as A, whatever the location holds.
        	nmeaString.append("A"); //Fix
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.convertCoordinateToNMEA(l.getLatitude(), true));
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.getLatitudeHemisphere(l.getLatitude()));
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.convertCoordinateToNMEA(l.getLongitude(), false));
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.getLongitudeHemisphere(l.getLongitude()));
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.convertMetersPerSecondToKnots(l.getSpeed()));
        	nmeaString.append(",");
        	nmeaString.append(l.getBearing());
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.getDDMMYYString(date));
        	nmeaString.append(",");
        	// Together with the comma before it, this leaves two empty fields after the date, just
        	// before the *.
        	nmeaString.append(","); //Magnetic variation
        	//Calculate checksum
        	String nmeaStringNoDollar = nmeaString.toString();
        	String checksum = GPRMCUtil.calculateNMEAChecksum(nmeaStringNoDollar);
        	nmeaString.append("*");
        	nmeaString.append(checksum);
        	//All strings end with a CR and a LF.
        	nmeaString.append("\r\n");
        	//And then insert a $ sign at the beginning of the string.       
        	nmeaString.insert(0, '$');
        	nmea = nmeaString.toString();
		}
    	return nmea;
	}
	
	
	public String getTRCCRString(){
		if(mLocation!=null){
			return getTRCCRString(mLocation);
		}
		return "";
	}
	
	private String getTRCCRString(WiaTrackerLocation l) {
		String nmea = null;
		if(l == null){
			nmea = null;
		} else {
			Date date = new Date(l.getTime());
        	StringBuilder nmeaString = new StringBuilder();
        	nmeaString.append("TRCCR");
        	nmeaString.append(",");
        	// The date and time are written back to back with no comma, forming a single timestamp
        	// field.
        	nmeaString.append(GPRMCUtil.getyyyyMMddString(date));
        	nmeaString.append(GPRMCUtil.getHHmmssSSSString(date));
        	nmeaString.append(",");
        	nmeaString.append("A"); //Fix
        	nmeaString.append(",");
        	// Coordinates are written as raw decimal degrees using Double.toString, unlike GPRMC's
        	// converted form. For example, 48.1 and 11.5 give "48.1,11.5".
        	nmeaString.append(l.getLatitude());
        	nmeaString.append(",");
        	nmeaString.append(l.getLongitude());
        	nmeaString.append(",");
        	nmeaString.append(GPRMCUtil.convertMetersPerSecondToKnots(l.getSpeed()));
        	nmeaString.append(",");
        	nmeaString.append(l.getBearing());
        	nmeaString.append(",");
        	nmeaString.append(l.getAltitude());
        	nmeaString.append(",");
        	nmeaString.append(getBatteryParameterString(l));
        	// This comma after the battery value leaves a trailing empty field before the *.
        	nmeaString.append(",");
        	//Calculate checksum
        	String nmeaStringNoDollar = nmeaString.toString();
        	String checksum = GPRMCUtil.calculateNMEAChecksum(nmeaStringNoDollar);
        	nmeaString.append("*");
        	nmeaString.append(checksum);
        	//All strings end with a CR and a LF.
        	nmeaString.append("\r\n");
        	//And then insert a $ sign at the beginning of the string.       
        	nmeaString.insert(0, '$');
        	nmea = nmeaString.toString();
		}
    	return nmea;
	}
	
	/*
	 * Get the battery string from the updated hash table.
	 */
	private String getBatteryParameterString(WiaTrackerLocation l) {
		// Stays empty when the location, its parameter table or the battery entry is missing, or
		// when the entry's value is null. The field then stays empty instead of StringBuilder
		// appending the text "null".
		String batteryLevel = "";
		//Check that hash table has parameters
		if(l != null){
			Hashtable<String,LocationParameter> parametersHash = l.getParameters();
			if(parametersHash != null){
				//Get the battery parameter object
				LocationParameter parameter = parametersHash.get(TraccarProtocol.PARAMNAME_BATTERY);
				if(parameter != null){
					batteryLevel = parameter.getValue();
				} 
				if(batteryLevel == null){
					batteryLevel = "";
				}
			}
		}
		return batteryLevel;
	}
	
	
	@Override
	public String toString(){
		if(mLocation != null){
			// toString yields the TRCCR line, so printing or concatenating a message produces that
			// format.
			return getTRCCRString(mLocation);
		} else {
			return "";
		}
	}
	
}
