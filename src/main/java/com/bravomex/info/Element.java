package com.bravomex.info;

/**
 * Common type of the info elements (Root, Section, Row).
 */
public interface Element {
	
}
