package com.ai.util.general;

/**
 * General conversion helpers.
 */
public class Utils {

	/**
	 * The value of a JSON number (Long, Double) or numeric string; throws for anything else.
	 */
	public static double getDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Null throws NullPointerException; text that is not a number throws
		// NumberFormatException.
		return Double.parseDouble(value.toString());
	}
}
