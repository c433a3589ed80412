/*
 * Builds an in-memory hierarchy from two entities: the nodes come from the first entity's hclNodes
 * collection and the levels from the type entity's levels collection. The constructor does all the
 * work once, linking each node to its parent, collecting the level-1 nodes as roots ordered by
 * seq, and ordering the levels by typeLevel. Lookups go through a map from node id to node, and
 * the list getters return copies, so callers cannot reorder the stored lists.
 */
package com.core.cbx.hcl;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HclDef implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final DynamicEntity hclEntity;
	
	private final DynamicEntity hclTypeEntity;
	
	private final List<HclNode> rootNodes = new ArrayList<>();
	
	private final Map<String, HclNode> nodeMap = new HashMap<>();
	
	private final List<HclLevel> levels = new ArrayList<>();

	public HclDef(DynamicEntity hclEntity, DynamicEntity hclTypeEntity) {
		this.hclEntity = hclEntity;
		this.hclTypeEntity = hclTypeEntity;
		
		init();
	}
	
	/**
	 * Nodes are built in a first pass and linked in a second, so a child listed before its parent
	 * still finds it in nodeMap.
	 */
	private void init(){
		@SuppressWarnings("unchecked")
		Collection<DynamicEntity> childEntityNodes = hclEntity.getEntityCollection("hclNodes");
		if(!CollectionUtils.isEmpty(childEntityNodes)){
			List<HclNode> nodes = new ArrayList<>(childEntityNodes.size());
			for(DynamicEntity hclNodeEntity : childEntityNodes){
				HclNode node = new HclNode(hclNodeEntity);
				nodes.add(node);
				nodeMap.put(node.getId(), node);
			}
			for(HclNode node : nodes){
				// Roots are chosen by nodeLevel 1, not by a missing parent. A node whose parentId
				// is not among the nodes stays unlinked and, unless it is at level 1, is reachable
				// only through findNodeById.
				if(node.getNodeLevel() == 1){
					rootNodes.add(node);
				}
				String parentId = node.getParentId();
				if(parentId != null){
					HclNode parentNode = nodeMap.get(parentId);
					if(parentNode != null){
						node.setParentNode(parentNode);
					}
				}
			}
			
			Collections.sort(rootNodes, new HclNode.HclNodeComparator());
		}
		
		Collection<DynamicEntity> hclLevelEntities = hclTypeEntity.getEntityCollection("levels");
		if(!CollectionUtils.isEmpty(hclLevelEntities)){
			for(DynamicEntity hclLevelEntity : hclLevelEntities){
				levels.add(new HclLevel(hclLevelEntity));
			}
		}
		Collections.sort(levels, new Comparator<HclLevel>(){

			@Override
			public int compare(HclLevel o1, HclLevel o2) {
				return (int)(o1.getTypeLevel() - o2.getTypeLevel());
			}
			
		});
	}
	
	public List<HclNode> getRootNodes(){
		return new ArrayList<>(rootNodes);
	}
	
	/**
	 * Splits the lineage on '/' and maps each id to its node, keeping the order. StringUtils.split
	 * skips empty tokens, so "/a//b/" gives two entries; an id not in the map leaves a null slot.
	 */
	public HclNode[] findNodesByLineage(String lineage){
		String[] lineageNodes = StringUtils.split(lineage, "/");
		
		HclNode[] hclNodes = new HclNode[lineageNodes.length];
		for(int i = 0; i < lineageNodes.length; i++){
			hclNodes[i] = nodeMap.get(lineageNodes[i]);
		}
		return hclNodes;
	}
	
	public HclNode findNodeById(String id){
		return nodeMap.get(id);
	}
	
	public List<HclLevel> getHclLevels(){
		return new ArrayList<>(levels);
	}
	
	public String getId(){
		return hclEntity.getId();
	}
	
	public String getDomainId(){
		return hclEntity.getDomainId();
	}
	
	public boolean getHclTypeRSSL(){
		return hclTypeEntity.getBoolean("rssl", Boolean.FALSE);
	}
	
	/**
	 * Defaults to 1 when the type entity has no ssl value.
	 */
	public int getHclTypeSSL(){
		return hclTypeEntity.getLong("ssl", Long.valueOf(1)).intValue();
	}
	
	public String getHclTypeName(){
		return hclTypeEntity.getString("type");
	}

}
