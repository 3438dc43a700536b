package de.braranex.wiatrack.model;

import de.braranex.wiatrack.util.ParameterParseException;

/**
 * One named, typed value attached to a location. The value is always held as a String. The type
 * code only tells readers how to interpret it.
 */
public class LocationParameter {
	public static final String VERSION = "VERSION";
	public static final String REASON = "REASON";
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_POLL_ANSWER = 1;
	public static final int REASON_POWER_ON = 2;
	public static final int REASON_DISTANCE = 16;
	public static final int REASON_INTERVAL_TIMER = 14;
	public static final int REASON_DIRECTION_CHANGED = 200;
	public static final int REASON_STATUS_CHANGED = 500;
	public static final int REASON_NOREASON = -1;

	/**
	 * Type codes are written as the second field of NAME:TYPE:VALUE.
	 */
	public static final int TYPE_INT = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_STRING = 3;

	private String name;
	private int type;
	private String value;

	public LocationParameter() {
	}

	public LocationParameter(String name, int type, String value) {
		super();
		this.name = name;
		this.type = type;
		this.value = value;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return name + ":" + type + ":" + value;
	}

	/**
	 * Parses a string and builds a LocationParameter.
	 * Returns null for a null or empty string.
	 *
	 * @throws ParameterParseException if the string can't be parsed
	 */
	public static LocationParameter parse(String parameterString) throws ParameterParseException {
		// What we store has the format: NAME:TYPE:VALUE
		if ((parameterString == null) || (parameterString.length() == 0)) {
			return null;
		}

		LocationParameter retVal = null;
		// String.split drops trailing empty strings, so "A:1:" gives two tokens and is rejected
		// below. Fields after the third are ignored.
		String[] tokens = parameterString.split(":");
		if (tokens.length < 3) {
			throw new ParameterParseException("Can't parse parameter from string: " + parameterString);
		}

		String name = tokens[0];
		int type;
		try {
			type = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException nfe) {
			throw new ParameterParseException("Can't parse parameter from string: " + parameterString);
		}
		// Only the value is decoded. The name and type are taken as they stand.
		String value = WiaTrackerLocation.decodeParameterValue(tokens[2]);

		retVal = new LocationParameter(name, type, value);

		return retVal;
	}
}
