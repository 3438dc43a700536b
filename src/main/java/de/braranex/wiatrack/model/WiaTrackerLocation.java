package de.braranex.wiatrack.model;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import de.braranex.wiatrack.util.ParameterParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A Location plus a satellite count, a sent flag and named parameters. It has a one-line text form
 * for the server and a parser that reads that form back.
 */
public class WiaTrackerLocation extends Location {
	public static final char DELIMITER = ';';
	private static final char PARAMETER_SEPARATOR = ',';

	private static final char NAMETYPEVALUE_SEPARATOR = ':';
	private static final String NAMETYPEVALUE_SEPARATOR_ESCAPED = "\\\\;//";
	
	private static final String PARAMETER_SEPARATOR_ESCAPED = "\\;/"; 

	private byte numberOfSatellites = 0;

	private boolean sent = false;

	private boolean defaultLocation = false;
	
	private boolean statusFinishLocation = false;

	Hashtable<String, LocationParameter> parameters = new Hashtable<String, LocationParameter>();

	/**
	 * Keeps the given table itself, not a copy. null is allowed and means there are no parameters.
	 */
	public WiaTrackerLocation(Location l, byte noSats, Hashtable<String, LocationParameter> parameters) {
		super(l);

		numberOfSatellites = noSats;
		this.parameters = parameters;
	}

	/**
	 * Constructor initializes location with location details and number of
	 * satellites (for signal quality).
	 *
	 * @param l
	 * @param noSats
	 */
	public WiaTrackerLocation(Location l, byte noSats) {
		// Passes null, which replaces the empty table from the field initializer.
		// getParameterString then returns "" and isSimpleDataFormatEnough returns true.
		this(l, noSats, null);
	}

	/**
	 * Sets the number of satellites, quality of the signal
	 *
	 * @param numberOfSatellites
	 *            the numberOfSatellites to set
	 */
	public void setNumberOfSatellites(byte numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}

	/**
	 * Returns number of satellites, determining the quality of the signal
	 *
	 * @return the numberOfSatellites
	 */
	public byte getNumberOfSatellites() {
		return numberOfSatellites;
	}

	/**
	 * Returns this location as string to send to the server. The format is:
	 * time;lat;lon;alt;speed;bearing;numberOfSatellites;;;;;;parameters
	 * Time is in UTC (milliseconds since January 1, 1970).
	 * latitude (degrees), longitude (degrees), altitude (meters), speed
	 * (meters/second), bearing (degrees).
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String retVal = "";
		// A time of 0 is written as the moment of formatting, so an unset location gets a
		// different time on each call.
		if (getTime() == 0) {
			retVal = retVal + System.currentTimeMillis();
		} else {
			retVal = retVal + getTime();
		}
		retVal = retVal + DELIMITER;
		retVal = retVal + getLatitude();
		retVal = retVal + DELIMITER;
		retVal = retVal + getLongitude();
		retVal = retVal + DELIMITER;
		retVal = retVal + getAltitude();
		retVal = retVal + DELIMITER;
		retVal = retVal + getSpeed();
		retVal = retVal + DELIMITER;
		retVal = retVal + getBearing();
		retVal = retVal + DELIMITER;
		retVal = retVal + getNumberOfSatellites();

		// Six delimiters leave five empty fields between the satellite count and the parameters,
		// e.g. "1300000000000;52.5;13.4;34.0;0.0;0.0;7;;;;;;A:1:5".
		retVal = retVal + ";;;;;;" + getParameterString();

		// Each record ends with a newline, so records can be read one per line.
		retVal = retVal + "\n";

		return retVal;
	}

	/**
	 * Returns this location as string to be displayed in LOG area The format is:
	 * date time;lat;lon;alt;speed;bearing;numberOfSatellites
	 * The date time is in appropriate format
	 * latitude (degrees), longitude (degrees), altitude (meters), speed
	 * (meters/second), bearing (degrees).
	 */
	public String toLogString() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. It formats in
		// the default time zone.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String retVal = "";
		if (getTime() == 0) {
			retVal = retVal + formatter.format(new Date(System.currentTimeMillis()));
		} else {
			retVal = retVal + formatter.format(new Date(getTime()));
		}
		retVal = retVal + ";";
		retVal = retVal + getLatitude();
		retVal = retVal + ";";
		retVal = retVal + getLongitude();
		retVal = retVal + ";";
		retVal = retVal + getAltitude();
		retVal = retVal + ";";
		retVal = retVal + getSpeed();
		retVal = retVal + ";";
		retVal = retVal + getBearing();
		retVal = retVal + ";";
		retVal = retVal + getNumberOfSatellites();

		return retVal;
	}
	/**
	 * Parses string and builds a Location. Tokens 0 to 6 are
	 * time;lat;lon;alt;speed;bearing;numberOfSatellites, token 12 is the
	 * parameter string. Time is in UTC (milliseconds since January 1, 1970).
	 *
	 * @param s
	 * @return
	 */
	public static WiaTrackerLocation parse(String s) {
		WiaTrackerLocation l = new WiaTrackerLocation(new Location(LocationManager.GPS_PROVIDER), (byte) 0);
		// StringTokenizer skips empty fields, so the ";;;;;;" run between the satellite count and
		// the parameters yields no tokens.
		StringTokenizer tokenizer = new StringTokenizer(s, ";");
		int tokenNo = 0;
		while (tokenizer.hasMoreTokens()) {
			// Cases 7 to 11 read no token. The first non-empty token after the satellite count is
			// therefore the one read at case 12.
			switch (tokenNo) {
			case 0:
				// A malformed number in fields 0 to 6 throws NumberFormatException out of this
				// method.
				l.setTime(Long.parseLong(tokenizer.nextToken()));
				break;
			case 1:
				l.setLatitude(Double.parseDouble(tokenizer.nextToken()));
				break;
			case 2:
				l.setLongitude(Double.parseDouble(tokenizer.nextToken()));
				break;
			case 3:
				l.setAltitude(Double.parseDouble(tokenizer.nextToken()));
				break;
			case 4:
				l.setSpeed(Float.parseFloat(tokenizer.nextToken()));
				break;
			case 5:
				l.setBearing(Float.parseFloat(tokenizer.nextToken()));
				break;
			case 6:
				// The cast keeps the low eight bits, so 300 becomes 44.
				l.setNumberOfSatellites((byte) (Integer.parseInt(tokenizer.nextToken())));
				break;
			case 12:
				try {
					l.setParameters(parseParameterString(tokenizer.nextToken()));
				} catch (Exception e) {
					Log.d("WiaTrackerLocation", "Can't parse parameters");
				}
				break;
			default:
				;
			}

			tokenNo++;
		}
		return l;
	}

	public boolean isSimpleDataFormatEnough() {
		// True when there are no parameters, whether the table is null or empty.
		return ((parameters == null) || (parameters.size() == 0));
	}

	/**
	 * Parses a string and builds a Hashtable of location parameters.
	 * Values are stored as Strings.
	 * The parameter string will have the following format:
	 * PN1:PT1:PV1,PN2:PT2:PV2,... ,PNn:PTn:PVn
	 *
	 * @param parameterString
	 * @return
	 */
	public static Hashtable<String, LocationParameter> parseParameterString(String parameterString) {
		Hashtable<String, LocationParameter> retVal = null;

		// null or empty input gives null, not an empty table.
		if ((parameterString != null) && (parameterString.length() != 0)) {
			retVal = new Hashtable<String, LocationParameter>();

			String[] tokens = parameterString.split(PARAMETER_SEPARATOR + "");

			for (int i = 0; i < tokens.length; i++) {
				LocationParameter lp = null;
				try {
					// An empty entry such as the gap in ",," makes parse return null and is
					// skipped. Unparseable entries are logged and skipped.
					lp = LocationParameter.parse(tokens[i]);
				} catch (ParameterParseException ppe) {
					Log.d("WiaTrackerLocation", "Can't parse \"" + tokens[i] + "\"");
				}
				if (lp != null) {
					// A later entry with the same name replaces an earlier one.
					retVal.put(lp.getName(), lp);
				}
			}
			
			Log.d("WiaTrackerLocation", "parseParameterString()"
					+ " ParameterString=\"" + parameterString
					+ "\" => retVal=" + retVal);
		}
		

		return retVal;
	}

	/**
	 * Returns the parameter string of the stored parameters.
	 * The parameter string will have the following format:
	 * PN1:PT1:PV1,PN2:PT2:PV2,... ,PNn:PTn:PVn
	 *
	 * @return PN1:PT1:PV1,PN2:PT2:PV2,... ,PNn:PTn:PVn
	 */
	public String getParameterString() {
		StringBuffer retVal = new StringBuffer("");
		if (parameters != null) {
			boolean first = true;
			// Hashtable key order is unspecified, so the order of entries in the result may differ
			// between calls.
			ArrayList<String> keyList = Collections.list(parameters.keys());
			for (String key : keyList) {
				if (first) {
					first = false;
				} else {
					retVal.append(PARAMETER_SEPARATOR);
				}
				LocationParameter lp = parameters.get(key);
				retVal.append(lp.getName());
				retVal.append(NAMETYPEVALUE_SEPARATOR);
				retVal.append(lp.getType() + "");
				retVal.append(NAMETYPEVALUE_SEPARATOR);
				retVal.append(encodeParameterValue(lp.getValue()));
			}
		}

		return retVal.toString();
	}

	/**
	 * Was this point sent to the server?
	 *
	 * @return
	 */
	public boolean isSent() {
		return sent;
	}

	/**
	 * Has this point been sent to the server
	 *
	 * @param sent
	 */
	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * Returns DB Columns to be used for Writing in DB
	 *
	 * @return COLUMN names to be used for writing user points to DB
	 */
	public static String[] getDBColumns() {
		// Includes accuracy and sent, which the text form from toString does not carry.
		return new String[] { "time", "latitude",
				"longitude", "altitude",
				"speed", "bearing",
				"accuracy", "numOfSatellites",
				"paramString", "sent"};

	}

	/**
	 * @return the parameters
	 */
	public Hashtable<String, LocationParameter> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(Hashtable<String, LocationParameter> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Adds all parameters in the given Hashtable to the store
	 * @param params
	 */
	public void addAllParameters(Hashtable<String, LocationParameter> params) {
		if (this.parameters == null) {
			this.parameters = new Hashtable<String, LocationParameter>();
		}
		
		if (params != null) {
			// Names already present are overwritten by the entries in params.
			this.parameters.putAll(params);
		}
	}

	/**
	 * Adds the new parameter to the stored ones.
	 * If a parameter with the same name already is stored, then it will be overridden.
	 * @param lp
	 */
	public void addParameter(LocationParameter lp) {
		if (this.parameters == null) {
			this.parameters = new Hashtable<String, LocationParameter>();
		}

		// Replaces any stored parameter with the same name.
		this.parameters.put(lp.getName(), lp);
	}

	/**
	 * Removes parameter by its name.
	 * @param parameterName
	 */
	public void removeParameter(String parameterName) {
		if (this.parameters != null) {
			this.parameters.remove(parameterName);
		}
	}

	/**
	 * @return the defaultLocation
	 */
	public boolean isDefaultLocation() {
		return defaultLocation;
	}

	/**
	 * @param defaultLocation the defaultLocation to set
	 */
	public void setDefaultLocation(boolean defaultLocation) {
		this.defaultLocation = defaultLocation;
	}
	
	public static String encodeParameterValue(String value) {
		if ((value != null) && (value.length() > 0)) {
			// Commas are replaced before colons. decodeParameterValue takes them in the reverse order,
			// because the comma escape is a part of the colon escape. null and empty values are
			// returned unchanged.
			value = value.replace(PARAMETER_SEPARATOR + "", PARAMETER_SEPARATOR_ESCAPED);
			value = value.replace(NAMETYPEVALUE_SEPARATOR + "", NAMETYPEVALUE_SEPARATOR_ESCAPED);

		}
		
		return value;
	}

	public static String decodeParameterValue(String value) {
		if ((value != null) && (value.length() > 0)) {
			value = value.replace(NAMETYPEVALUE_SEPARATOR_ESCAPED, NAMETYPEVALUE_SEPARATOR + "");
			value = value.replace(PARAMETER_SEPARATOR_ESCAPED, PARAMETER_SEPARATOR + "");

		}
		
		return value;
	}

	/**
	 * @return the statusFinishLocation
	 */
	public boolean isStatusFinishLocation() {
		return statusFinishLocation;
	}

	/**
	 * @param statusFinishLocation the statusFinishLocation to set
	 */
	public void setStatusFinishLocation(boolean statusFinishLocation) {
		this.statusFinishLocation = statusFinishLocation;
	}
}
