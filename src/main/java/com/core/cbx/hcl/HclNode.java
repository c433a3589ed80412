/*
 * Wraps one hierarchy node entity and adds the parent and child links that HclDef sets up; the
 * field getters read the entity on each call. Children are kept in insertion order and sorted by
 * seq only when next read: adding a child clears the sorted flag, and getChildNodes sorts once,
 * then returns a copy.
 */
package com.core.cbx.hcl;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HclNode implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final HclNodeComparator hclNodeComparator = new HclNodeComparator();
	
	private final DynamicEntity hclNodeEntity;
	
	private HclNode parentNode;
	
	private final List<HclNode> childNodes = new ArrayList<>();
	private boolean sortedChildNodes = false;

	public HclNode(DynamicEntity hclNodeEntity) {
		this.hclNodeEntity = hclNodeEntity;
	}
	
	/**
	 * Also appends this node to the parent's children, and each call appends it again.
	 */
	public void setParentNode(HclNode parentNode) {
		this.parentNode = parentNode;
		parentNode.addChildNode(this);
	}
	
	private void addChildNode(HclNode childNode){
		childNodes.add(childNode);
		sortedChildNodes = false;
	}
	
	public HclNode getParentNode() {
		return parentNode;
	}
	
	public List<HclNode> getChildNodes() {
		sortChildNodes();
		return new ArrayList<>(childNodes);
	}
	
	/**
	 * Sorts in place at most once between additions; the flag skips repeat sorts.
	 */
	private synchronized void sortChildNodes(){
		if(sortedChildNodes){
			return;
		}
		Collections.sort(childNodes, hclNodeComparator);
		sortedChildNodes = true;
	}
	
	public String getId(){
		return hclNodeEntity.getId();
	}
	
	public String getParentId(){
		return hclNodeEntity.getString("parentId");
	}
	
	public long getNodeLevel(){
		return hclNodeEntity.getLong("nodeLevel", Long.valueOf(0));
	}
	
	public long getSeq(){
		return hclNodeEntity.getLong("seq", Long.valueOf(0));
	}
	
	public String getCode(){
		return hclNodeEntity.getString("code");
	}
	
	public String getName(){
		return hclNodeEntity.getString("name");
	}
	
	public String getLineage(){
		return hclNodeEntity.getString("lineage");
	}
	
	public String getFullLineage(){
		return hclNodeEntity.getString("fullLineage");
	}
	
	public boolean isDisabled(){
		return hclNodeEntity.getBoolean("disabled", Boolean.FALSE);
	}
	
	/**
	 * Returns a clone of the entity, not the wrapped instance itself.
	 */
	public DynamicEntity getHclNodeEntity(){
		return hclNodeEntity.clone();
	}
	
	final static public class HclNodeComparator implements Comparator<HclNode>{

		@Override
		public int compare(HclNode o1, HclNode o2) {
			// Orders by ascending seq: seq 3 against seq 5 gives -2, so 3 comes first; a missing
			// seq counts as 0.
			return (int)(o1.getSeq() - o2.getSeq());
		}
		
	}

}
