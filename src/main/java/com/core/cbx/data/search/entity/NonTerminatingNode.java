/*
 * Adds an ordered child list and an SQL type code to Node for nodes that contain other nodes.
 * Subclasses decide what the list holds and how values and operands are gathered from it.
 */
package com.core.cbx.data.search.entity;

import com.core.cbx.data.search.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class NonTerminatingNode extends Node
{
	
	public static final int SQL_TYPE_UNDEFINED = 0;
	public static final int SQL_TYPE_ENTITY = 1;
	public static final int SQL_TYPE_VIEW = 2;
	
	protected LinkedList list;
	protected int sqlType;
	
	protected NonTerminatingNode(String nodeId, int type) {
		super(nodeId,type);
		list = new LinkedList();
		sqlType = SQL_TYPE_UNDEFINED;
	}
	
	public LinkedList getList() {
		return list;
	}
	
	public int getSqlType() {
		return sqlType;
	}
	
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}
	
	public abstract void addElement(Node node);
	
	/**
	 * Pushes the formatter down to every non-null child. Children that are themselves
	 * NonTerminatingNodes pass it on again, so the whole subtree ends up sharing it.
	 */
	public void setFormatter(Formatter formatter) {
		super.setFormatter(formatter);
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			if (node != null) {
				node.setFormatter(formatter);
			}
		}
	}
	
	public abstract HashMap getFieldValues();
	
	public abstract LinkedList getAllOperands();
	
	public abstract ArrayList getOperands(int type, int nature);
	
	public String toString()
	{
		return list.toString();
	}
	
	public NonTerminatingNode clone() {
		return (NonTerminatingNode) super.clone();
	}
	
}
