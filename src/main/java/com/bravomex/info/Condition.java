/*
 * Holds one row condition: an attribute name, a comparison code and an operand.
 */
package com.bravomex.info;

public class Condition {
	public String attribute;
	public String compare;
	public String value;
}
