/*
 * Holds the string codes for a cost element's basis type and source type; the constructor throws,
 * so the class cannot be instantiated, even by reflection.
 */
package com.core.cbx.costing;

/**
 * Constants of costing
 * 
 */
public final class CostConstants {

	public static final String BASIS_TYPE_FIELD = "FIELD";
	public static final String BASIS_TYPE_FIXED = "FIXED";
	public static final String BASIS_TYPE_VALUE = "VALUE";
	public static final String BASIS_TYPE_SUBTOTAL = "SUBTOTAL";

	public static final String SOURCE_TYPE_FIELD = "FIELD";
	public static final String SOURCE_TYPE_FIXED = "FIXED";
	public static final String SOURCE_TYPE_LOOKUP = "LOOKUP";
	public static final String SOURCE_TYPE_CUSTOMIZED = "CUSTOMIZED";

	private CostConstants() {
		throw new UnsupportedOperationException();
	}

}
