/*
 * Models one comparison in a search-criteria tree. The operator code is kept as the node type,
 * alongside an optional data type and format and the ordered operand list inherited from
 * NonTerminatingNode. Slot 0 of that list is the left operand and every later slot is a right
 * operand, so one expression can hold several right-hand values. The setters keep that layout and
 * mark each operand's parent and nature, the getters read positions from it, and toString hands
 * the node to its formatter.
 */
package com.core.cbx.data.search.entity;

import com.core.cbx.common.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class Expression extends NonTerminatingNode {

	private int dataType;
	
	private String dataFormat;
	
	public static final int TYPE_EQUAL					= 11;
	public static final int TYPE_GREATEREQUAL			= 12;
	public static final int TYPE_LESSEQUAL				= 13;
	public static final int TYPE_GREATER				= 14;
	public static final int TYPE_LESS					= 15;
	public static final int TYPE_NOTEQUAL				= 16;
	public static final int TYPE_LIKE					= 17;
	public static final int TYPE_NOTLIKE				= 18;
	public static final int TYPE_BETWEEN				= 19;
	public static final int TYPE_NOTBETWEEN				= 20;
	public static final int TYPE_IN						= 21;
	public static final int TYPE_NOTIN					= 22;
	public static final int TYPE_BEGINWITH				= 23;
	public static final int TYPE_NOTBEGINWITH			= 24;
	public static final int TYPE_ENDWITH				= 25;
	public static final int TYPE_NOTENDWITH				= 26;
	public static final int TYPE_EQUAL_IGNORECASE		= 27;
	public static final int TYPE_SQL					= 101;
	public static final int TYPE_BLANK                  = 28;
	public static final int TYPE_NOT_BLANK              = 29;
	
    public static final String STRING_EQUAL				= "=";
    public static final String STRING_GREATEREQUAL		= ">=";
    public static final String STRING_LESSEQUAL			= "<=";
    public static final String STRING_GREATER			= ">";
    public static final String STRING_LESS				= "<";
    public static final String STRING_NOTEQUAL			= "<>";
    public static final String STRING_LIKE				= "LIKE"; 
    public static final String STRING_NOTLIKE			= "NOTLIKE";
    public static final String STRING_BETWEEN			= "BETWEEN";
    public static final String STRING_NOTBETWEEN	    = "NOTBETWEEN"; 
    public static final String STRING_IN				= "IN";
    public static final String STRING_NOTIN				= "NOTIN";
    public static final String STRING_BEGINWITH		    = "BEGINWITH";
    public static final String STRING_NOTBEGINWITH		= "NOTBEGINWITH";
    public static final String STRING_ENDWITH			= "ENDWITH";
    public static final String STRING_NOTENDWITH		= "NOTENDWITH";
    public static final String STRING_IS_BLANK          = "ISBLANK";
    public static final String STRING_IS_NOT_BLANK      = "ISNOTBLANK";
    
	public Expression(int type) {
		this(UUIDGenerator.getUUID(), type, 0);
	}
	
	public Expression(int type, int dataType) {
		this(UUIDGenerator.getUUID(), type, dataType);
	}

	public Expression(String nodeId, int type) {
		this(nodeId, type, 0);
	}
	
	public Expression(String nodeId, int type, int dataType) {
		super(nodeId, type);
		this.dataType = dataType;
	}
	
	/**
	 * Each string is parsed by Operand(String). A value wrapped in single quotes becomes a static
	 * operand without its quotes, and anything else becomes a dynamic one.
	 */
	public Expression(String leftOperand, String rightOperand, int type, int dataType) {
		this(UUIDGenerator.getUUID(), type, dataType);
		Operand left = new Operand(leftOperand);
		Operand right = new Operand(rightOperand);
		setLeftOperand(left);
		setRightOperand(right);
	}
	
	/**
	 * Wraps the value in single quotes, the form that Operand(String) reads as static.
	 * commons-lang ObjectUtils.toString turns null into an empty string, so null gives ''.
	 */
	public static String toStaticOperandStr(String operand) {
		return "'" + ObjectUtils.toString(operand) + "'";
	}
	
	public static String toStaticOperandStr(Operand operand) {
		return toStaticOperandStr(operand.getValue());
	}
	
	public Expression(String leftOperand, String rightOperand, int type) {
		this(leftOperand, rightOperand, type, 0);
	}
	
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public Operand getLeftOperand() {
		if (list.size() < 1) {
			return null;
		} else {
			return (Operand)list.getFirst();
		}
	}
	
	public Operand getRightOperand() {
		if (list.size() < 2) {
			return null;
		} else {
			return (Operand)list.get(1);
		}
	}
	
	/**
	 * Returns a copy without slot 0, so changing the returned list does not touch this expression,
	 * though the Operand objects are shared. Example: [L, R1, R2] gives [R1, R2].
	 */
	public LinkedList getRightOperands() {
		if (list.size() < 2) {
			return new LinkedList();
		} else {
			LinkedList newList = new LinkedList(list);
			newList.remove(0);
			return newList;
		}
	}
	
	/**
	 * Unlike getRightOperands, this returns the live list, with the left operand included.
	 */
	public LinkedList<Operand> getAllOperands() {
		return list;
	}
	
	/**
	 * A null operand is still stored in slot 0, which keeps the right operands at index 1 and
	 * beyond.
	 */
	public void setLeftOperand(Operand operand) {
		if (operand != null) {
			operand.setParent(this);
			operand.setNature(Operand.NATURE_LEFT);
		}
		if (list.isEmpty()) {
			list.addFirst(operand);
		} else {
			list.set(0, operand);
		}
	}
	
	/**
	 * Rebuilds the list as the current left slot followed by the given operands, dropping any
	 * earlier right operands. An empty list first gets a null left placeholder. Example: [L, R1,
	 * R2] with [X] becomes [L, X].
	 */
	public void setRightOperands(LinkedList operands) {
		if (list.size() < 1) {
			list.addFirst(null);
		}
		LinkedList newList = new LinkedList();
		newList.addFirst(list.getFirst());
		for (int i = 0; i < operands.size(); i++) {
			Operand operand = (Operand)operands.get(i);
			if (operand != null) {
				operand.setParent(this);
				operand.setNature(Operand.NATURE_RIGHT);
			}
			newList.add(operand);
		}
		list = newList;
	}
	
	/**
	 * The operand must be non-null, because its nature is set before any check. It replaces all
	 * existing right operands with this single one.
	 */
	public void setRightOperand(Operand operand) {
		LinkedList newList = new LinkedList();
		operand.setNature(Operand.NATURE_RIGHT);
		newList.add(operand);
		setRightOperands(newList);
	}
	
	public void removeOperands() {
		list.clear();
	}
	
	public String toString() {
		return getFormatter().format(this);
	}
	
	/**
	 * The first operand added becomes the left one and every later one becomes a right one, so
	 * call order decides each operand's role.
	 */
	public void addOperand(Operand operand) {
		operand.setParent(this);
		if (list.isEmpty()) {
			operand.setNature(Operand.NATURE_LEFT);
		} else {
			operand.setNature(Operand.NATURE_RIGHT);
		}
		list.add(operand);
	}
	
	public void addElement(Node operand) {
		addOperand((Operand)operand);
	}
	
	/**
	 * Maps the left operand's value to the first right operand's value, or to null if there is no
	 * right operand. Only the first of several right operands is used, and a missing or
	 * null-valued left operand gives an empty map.
	 */
	public HashMap getFieldValues() {
		HashMap fieldValues = new HashMap();
		Operand left = getLeftOperand();
		if (left != null && left.getValue() != null) {
			Operand right = getRightOperand();
			String rightValue = null;
			if (right != null) {
				rightValue = right.getValue();
			}
			fieldValues.put(left.getValue(), rightValue);
		}
		return fieldValues;
	}
	
	public ArrayList getOperands(int type, int nature) {
		ArrayList operands = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Operand operand = (Operand)list.get(i);
			if (operand.getNature() == nature && operand.getType() == type) {
				operands.add(operand);
			}
		}
		return operands;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getDataFormat() {
		return dataFormat;
	}
	
	/**
	 * Deep copy: every operand is cloned. The copy gets a fresh node id from UUIDGenerator, no
	 * parent, and the formatter built by its constructor rather than this node's formatter.
	 */
	public Expression clone() {
		Expression expression = new Expression(this.getType(), this.dataType);
		expression.dataFormat = this.dataFormat;
		if (getLeftOperand() != null) {
			expression.setLeftOperand(getLeftOperand().clone());
		}
		LinkedList rightOperands = new LinkedList();
		List currentRightOperands = getRightOperands();
		for(Object node : currentRightOperands) {
			Operand operand = (Operand) node;
			rightOperands.add(operand.clone());
		}
		expression.setRightOperands(rightOperands);
		return expression;
	}
}
