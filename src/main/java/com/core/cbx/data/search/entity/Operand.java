/*
 * Leaf of a search-criteria tree. It holds one string value, a type code marking it static or
 * dynamic, and a nature recording whether it sits left or right in an Expression. The
 * single-string constructor parses quoting and unescapes the value, while the other constructors
 * take the value as given.
 */
package com.core.cbx.data.search.entity;

import com.core.cbx.common.util.CharacterUtil;

public class Operand extends TerminatingNode {

	public final static int NATURE_UNDEFINED = 0;
	public final static int NATURE_LEFT = 1;
	public final static int NATURE_RIGHT = 2;
	
	public final static int TYPE_STATIC = 40;
	public final static int TYPE_DYNAMIC = 41;
	
	private String value;
	private int nature;	// 1: left; 2:right
	
	/**
	 * Example: "'abc'" becomes a static operand with value abc, while abc stays a dynamic operand.
	 * Null gives a null value without setting a static or dynamic type.
	 */
	public Operand(String operand) {
		super(null, TYPE_UNDEFINED);
		nature = NATURE_UNDEFINED;
		if (operand == null) {
			this.value = operand;
		} else {
			// A string of one single quote ("'") is too short to hold both quotes, so it is
			// taken as dynamic.
			if (operand.length() > 1 && operand.startsWith("'") && operand.endsWith("'")) {
				setType(TYPE_STATIC);
				this.value = operand.substring(1,operand.length()-1);
			} else {
				setType(TYPE_DYNAMIC);
				this.value = operand;
			}
			this.value = CharacterUtil.unescapeSearchOperand(this.value);
		}
	}
	
	public Operand(int type, String value) {
		this(null, type, value);
	}
	
	/**
	 * Neither parses quotes nor unescapes, and leaves nature at its default of NATURE_UNDEFINED.
	 */
	public Operand(String nodeId, int type, String value) {
		super(nodeId, type);
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String toString() {
		return getFormatter().format(this);
	}

	public int getNature() {
		return nature;
	}

	public void setNature(int nature) {
		this.nature = nature;
	}
	
	/**
	 * The copy keeps type, value and nature, but gets a null node id and no parent.
	 */
	public Operand clone() {
		Operand operand = new Operand(this.getType(), getValue());
		operand.setNature(this.nature);
		return operand;
	}
}
