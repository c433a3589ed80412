/*
 * Joins child conditions, either Expressions or nested operators, under one logical operator whose
 * code is the node type, forming a tree. Adding a child re-parents it. A child operator of the
 * same type is merged in by splicing its children into this list instead of nesting it. Query
 * methods walk the tree recursively in child order, collecting left operands, all operands,
 * operands by type and nature, or field-value maps, and they search for a node by id.
 */
package com.core.cbx.data.search.entity;

import com.core.cbx.common.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;

public class RelationalOperator extends NonTerminatingNode {
   
    public static final int TYPE_AND = 1;
    public static final int TYPE_OR = 2;
    public static final int TYPE_NOT = 3;
    
    public static final String STRING_AND = "AND";
    public static final String STRING_OR = "OR";
    public static final String STRING_NOT = "NOT";
    
    public RelationalOperator(int type) {
    		super(UUIDGenerator.getUUID(), type);
	}
    
	public RelationalOperator(String nodeId, int type) {
		super(nodeId, type);
	}
	
	/**
	 * Returns null for any out-of-range index, so getLastChildNode on an empty node asks for index
	 * -1 and gets null.
	 */
	public NonTerminatingNode getChildNode(int index) {	    
		if (index < 0 || list.size() <= index) {
		    return null;
		}
		return (NonTerminatingNode)list.get(index);
	}
	
	public LinkedList getChildNodes() {
		return list;
	}
	
	/**
	 * Replaces the child at index, or appends when index is past the end. A null node only removes
	 * the old child, because addChildNode ignores null.
	 */
	public void setChildNode(int index, NonTerminatingNode node) {
	    if (list.size() > index) {
	    	list.remove(index);
	    }
	    addChildNode(index, node);
	}
	
	/**
	 * An index at or past the end appends the node. Otherwise the node is inserted at index and
	 * later children shift right.
	 */
	public void addChildNode(int index, NonTerminatingNode node) {
	    if (node == null) {
	    	return;
	    }
	    // a child of the same operator type is flattened into this node
	    if (node instanceof RelationalOperator && this.getType() == node.getType()) {
	        // The merged operator itself is not kept. Its children are added one by one, each
	        // re-parented and merged again if it too has this type.
	        LinkedList childNodes = ((RelationalOperator)node).getChildNodes();
		    if (list.size() <= index) {
			    addChildNodes(childNodes);
			} else {
			    addChildNodes(index, childNodes);
			}
	    } else {
	    	node.setParent(this);
		    if (list.size() <= index) {
			    list.add(node);
			} else {
			    list.add(index, node);
			}
		}
	}
	
	public void addChildNode(NonTerminatingNode node) {
	    addChildNode(list.size(), node);
	}
	
	public NonTerminatingNode removeChildNode(int index) {
		if (list.size() <= index) {
		    return null;
		}
		return (NonTerminatingNode)list.remove(index);
	}
	
	public void removeChildNodes() {
	   list.clear();
	}
	
	public NonTerminatingNode removeChildNode(NonTerminatingNode node) {
	    NonTerminatingNode returnNode = null;
	    if (node != null) {
	    	int position = indexOfChildNode(node);
	    	if(position != -1) {
	    		returnNode = removeChildNode(position);
	    	}
	    }		
		return returnNode;
	}
	
	public int countChildNodes() {
		return list.size();
	}
	
    /**
     * Node, NonTerminatingNode, Expression and RelationalOperator do not override equals, so for
     * them this matches only the same instance.
     */
    public int indexOfChildNode(NonTerminatingNode node) {
		return list.indexOf(node);	
	}
	
	/**
	 * Depth-first search that checks this node first, then each child in order, descending into
	 * child operators, and returns the first match. Expressions are matched by their own id only,
	 * not by their operands' ids.
	 */
	public NonTerminatingNode getChildNode(String nodeId) {
	    NonTerminatingNode returnNode = null;
	    NonTerminatingNode currentNode = this;
	    if (StringUtils.equals(currentNode.getNodeId(), nodeId)) {
	    	returnNode = currentNode;
	    } else {
		    for (int i=0; i<list.size(); i++) {
		        currentNode = (NonTerminatingNode)list.get(i);
		        if (currentNode instanceof RelationalOperator) {
		            returnNode = ((RelationalOperator)currentNode).getChildNode(nodeId);
		        } else {
		            if (StringUtils.equals(currentNode.getNodeId(), nodeId)) {
		            	returnNode = currentNode;
		            }
		        }    
		        if (returnNode != null) {
		        	break;
		        }
			}
	    }
	    return returnNode;
	}
	
	public boolean childNodeExists(String nodeId) {
	    return (getChildNode(nodeId) != null);
	}
	
	public String toString() {
		return getFormatter().format(this);
	}
	
	/**
	 * Collects the left operand of every Expression in the subtree, in tree order, skipping
	 * expressions that have none.
	 */
	public ArrayList getLeftOperands() {
		ArrayList leftOperands = new ArrayList();
		for (int i = 0; i < getChildNodes().size(); i++) {
			NonTerminatingNode node = getChildNode(i);
			if (node != null) {
				if (node instanceof RelationalOperator) {
					leftOperands.addAll(((RelationalOperator)node).getLeftOperands());
				} else if (node instanceof Expression) {
					Operand operand = ((Expression)node).getLeftOperand();
					if (operand != null) {
						leftOperands.add(operand);
					}
				}
			}
		}
		return leftOperands;
	}
	
	public void addChildNodes(LinkedList childNodes) {
		for (int i = 0; i < childNodes.size(); i++) {
			NonTerminatingNode node = (NonTerminatingNode)childNodes.get(i);
			addChildNode(node);
		}
	}
	
	/**
	 * When inserting inside the list, children are added back to front at the same index so they
	 * keep their order. Example: inserting [x, y] at 1 into [A, B] gives [A, y, B], then [A, x, y,
	 * B].
	 */
	public void addChildNodes(int index, LinkedList childNodes) {
		if (list.size() <= index) {
			for (int i = 0; i < childNodes.size(); i++) {
				NonTerminatingNode node = (NonTerminatingNode)childNodes.get(i);
				addChildNode(node);
			}
		} else {
			for (int i = childNodes.size() - 1; i >= 0; i--) {
				NonTerminatingNode node = (NonTerminatingNode)childNodes.get(i);
				addChildNode(index, node);
			}
		}
	}
	
	public boolean isFirstChildNode(NonTerminatingNode node) {
		boolean first = false;
		if (!list.isEmpty()) {
			first = (list.getFirst() == node);
		}
		return first;
	}
	
	public boolean isLastChildNode(NonTerminatingNode node) {
		boolean last = false;
		if (!list.isEmpty()) {
			last = (list.getLast() == node);
		}
		return last;
	}
	
	public boolean isRootNode() {
		return (getParent() == null);
	}
	
	public void addElement(Node node) {
		addChildNode((NonTerminatingNode)node);
	}
	
	public NonTerminatingNode getLastChildNode() {
		return getChildNode(list.size() - 1);
	}
	
	public NonTerminatingNode getFirstChildNode() {
		return getChildNode(0);
	}
	
	/**
	 * Merges each child's map in order, so a field set by a later child overwrites an earlier one.
	 * Example: children giving {f=1} and then {f=2} yield {f=2}.
	 */
	public HashMap getFieldValues() {
		HashMap fieldValues = new HashMap();
		for (int i = 0; i < list.size(); i++) { 
			NonTerminatingNode node = (NonTerminatingNode)list.get(i);
			fieldValues.putAll(node.getFieldValues());
		}
		return fieldValues;
	}
	
	public LinkedList getAllOperands() {
		LinkedList allOperands = new LinkedList();
		for (int i = 0; i < getChildNodes().size(); i++) {
			NonTerminatingNode node = getChildNode(i);
			if (node != null) {
				allOperands.addAll(node.getAllOperands());
			}
		}
		return allOperands;
	}
	
	public ArrayList getOperands(int type, int nature) {
		ArrayList operands = new ArrayList();
		for (int i = 0; i < getChildNodes().size(); i++) {
			NonTerminatingNode node = getChildNode(i);
			if (node != null) {
				operands.addAll(node.getOperands(type, nature));
			}
		}
		return operands;
	}
	
	/**
	 * Deep copy built by cloning each child through its own clone method. The copy gets a newly
	 * generated id and no parent, so isRootNode is true for it.
	 */
	public RelationalOperator clone() {
		RelationalOperator relationalOperator = new RelationalOperator(this.getType());
		for(Object node : list) {
			NonTerminatingNode cloneNode = ((NonTerminatingNode) node).clone();
			relationalOperator.addChildNode(cloneNode);
		}
		return relationalOperator;
	}
}
