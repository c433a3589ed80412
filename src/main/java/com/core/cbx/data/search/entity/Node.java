/*
 * Base of every search-criteria tree node, holding an id, an integer type code, a parent link and
 * a formatter that subclasses use to render themselves. Each node builds its own
 * SearchCriterionFormatter in the constructor, so a tree shares one formatter only after
 * setFormatter is called on it.
 */
package com.core.cbx.data.search.entity;

import com.core.cbx.data.search.Formatter;
import com.core.cbx.data.search.SearchCriterionFormatter;

public abstract class Node implements Cloneable {
	
	public static final int TYPE_UNDEFINED = 0;
	private Formatter formatter;
	private String nodeId;
	private int type;
	private NonTerminatingNode parent;
	
	public Node(String nodeId, int type) {
		this.nodeId = nodeId;
		this.type = type;
		formatter = new SearchCriterionFormatter(true);		
	}
	
	public String getNodeId() {
		return nodeId;
	}
	
	public int getType() {
		return type;
	}

	public NonTerminatingNode getParent() {
		return parent;
	}

	public void setParent(NonTerminatingNode parent) {
		this.parent = parent;
	}
	
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public Formatter getFormatter() {
		return formatter;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * Shallow field copy through Object.clone, so the copy shares the formatter and parent.
	 */
	protected Node clone() {
        try {
			return (Node) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
    }
	
}
