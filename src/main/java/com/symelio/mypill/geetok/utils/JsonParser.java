/*
 * Reads typed values from a map of parsed attributes, converting between strings and numbers as
 * needed. Each getter looks up the key, returns null when the key is absent or holds an unhandled
 * type, and otherwise passes the value to one of the public conversion helpers. Parsing errors on
 * malformed strings, such as NumberFormatException, are not caught and reach the caller.
 */
package com.symelio.mypill.geetok.utils;

import java.util.Map;

public class JsonParser {
	
	/**
	 * Held by reference, so later changes to the caller's map show up in lookups.
	 */
	Map<String, Object> map;
	
	/**
	 * Constructor
	 */
	public JsonParser( Map<String, Object> map ) {
		this.map = map;
	}

	
	/**
	 * Return the string attribute if it exists
	 */
	public String getString(String attribute) {
		Object value = map.get(attribute);
		// Non-string values, numbers included, yield null here rather than being converted.
		value = (value != null && value instanceof String) ? value : null;
		return (String) value;
	}
	
	/**
	 * Return the int attribute if it exists
	 */
	public Integer getInt(String attribute) {
		Object value = map.get(attribute);
		if(value != null) {
			if(value instanceof String) {
				return stringToInteger( value );
			} else if(value instanceof Number) {
				return numberToInt(value);
			}
		}
		return null;
	}
	
	/**
	 * Return the long attribute if it exists
	 */
	public Long getLong(String attribute) {
		Object value = map.get(attribute);
		if(value != null) {
			if(value instanceof String) {
				return stringToLong( value );
			} else if(value instanceof Number) {
				return numberToLong(value);
			}
		}
		return null;		
	}
	
	/**
	 * Return the float attribute if it exists
	 */
	public Float getFloat(String attribute) {
		Object value = map.get(attribute);
		if(value != null) {
			if(value instanceof String) {
				return stringToFloat( value );
			} else if(value instanceof Number) {
				return numberToFloat(value);
			}
		}
		return null;
	}
	
	/**
	 * Return the double attribute if it exists
	 */
	public Double getDouble(String attribute) {
		Object value = map.get(attribute);
		if(value != null) {
			if(value instanceof String) {
				return stringToDouble( value );
			} else if(value instanceof Number) {
				return numberToDouble(value);
			}
		}
		return null;
	}
	
	/**
	 * Return the boolean attribute if it exists
	 */
	public Boolean getBoolean(String attribute) {
		Object value = map.get(attribute);
		if(value != null) {
			if(value instanceof Boolean) {
				return (Boolean) value;
			} else if(value instanceof String) {
				return stringToBoolean( value );
			} else if(value instanceof Number) {
				// only the "1" value is true, all others values are false
				return numberToInt(value) == 1 ? true : false;
			}
		}
		return null;
	}
	
	/**
	 * Additional conversions helpers
	 */
	public Integer numberToInt( Object value ) {
		// Truncates toward zero, so 3.9 gives 3; values outside the int range wrap instead of
		// failing.
		return ((Number) value).intValue();
	}
	
	public Long numberToLong( Object value ) {
		return ((Number) value).longValue();
	}

	public Float numberToFloat( Object value ) {
		return ((Number) value).floatValue();
	}
	
	public Double numberToDouble( Object value ) {
		return ((Number) value).doubleValue();
	}
	
	public Float stringToFloat( Object value ) {
		return Float.parseFloat((String) value);
	}
	
	public Double stringToDouble( Object value ) {
		return Double.parseDouble((String)value);
	}
	
	public Integer stringToInteger( Object value ) {
		Integer retvalue;
		String strValue = (String) value;
		// A decimal string such as "2.7" is parsed as a double and truncated to 2, since
		// Integer.parseInt would throw on the dot.
		if(strValue.contains(".")) {
			Double retDbl = Double.parseDouble(strValue);
			retvalue = retDbl.intValue();
		} else {
			retvalue = Integer.parseInt(strValue);
		}
		return retvalue;
	}
	
	public Long stringToLong( Object value ) {
		// Unlike stringToInteger there is no decimal branch, so "2.7" throws here.
		return Long.parseLong((String) value);
	}
	
	public Boolean stringToBoolean( Object value ) {
		// Only "true" in any letter case gives true; every other string, including "1", gives
		// false.
		return Boolean.parseBoolean((String)value);
	}

}
