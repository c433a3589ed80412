/*
 * Keeps CodelistLinkInfo records in step with the codelist-typed fields of a batch of parent
 * entities. save walks each parent. For a new parent it builds a fresh link for each codelist
 * field that holds an entity. For a modified parent it looks up the existing link by refId,
 * refField and refEntity, then either queues that link for deletion when the value was cleared or
 * refreshes it. All queued deletions run before the new and updated links are saved, both on the
 * shared connection.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.StringUtils;

public class CodelistFieldSaver extends AbstractFieldSaver {

	public CodelistFieldSaver(Connection conn, EntityDefinition entityDef) {
		super(conn, entityDef);
	}

	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		// Batches of CodelistLinkInfo entities are skipped, so the link records written by this
		// saver are never treated as parents here.
		if (StringUtils.equals(entityDef.getEntityName(), "CodelistLinkInfo")) {
			return;
		}
		
		if(CollectionUtils.isEmpty(parentEntities) ) {
			return;
		}
		
		logger.debug("Saving codelist fields for " + entityDef.getEntityName());
		
		List<FieldDefinition> codelistFieldDefs = EntityDefManager.getDataTypeFieldDefinitions(entityDef.getEntityName(), entityDef.getEntityVersion(), "codelist");
		if(CollectionUtils.isEmpty(codelistFieldDefs)) {
			logger.debug("No codelist fields defined");
			return;
		}
		
		// ListOrderedSet keeps insertion order and drops duplicates, so a link added twice is
		// deleted or saved once.
		Set<DynamicEntity> newOrUpdatedLinkInfos = new ListOrderedSet();
		Set<DynamicEntity> deletedLinkInfos = new ListOrderedSet();
		
		for(DynamicEntity e : parentEntities) {
			// Deleted parents are skipped, so their existing links are not removed by this saver.
			if(e.isDeletedEntity() ) {
				continue;
			} else if(e.isNewEntity()) {
				for(FieldDefinition fieldDef : codelistFieldDefs) {
					Object fieldObj = e.get(fieldDef.getFieldId());
					// A null or non-entity value produces no link for a new parent.
					if(! (fieldObj instanceof DynamicEntity)) {
						continue;
					}
					DynamicEntity linkInfo = createCodelistInfo(e,fieldDef, fieldObj);
					if(linkInfo!=null) {
						// Fills in the codelist details and the refId, refEntity and refField
						// values that loadExistingCodelistInfo later searches on.
						updateCodelistInfo(linkInfo, e, fieldDef.getFieldId(), (DynamicEntity)fieldObj);
						newOrUpdatedLinkInfos.add(linkInfo);
					}
				}
			} else if(e.isModifiedEntity()) {
				Map<String, Object> mValueMap = e.getModifiedValueMap();
				Map<String, Object> oValueMap = e.getOriginalValueMap();
				for(FieldDefinition fieldDef : codelistFieldDefs) {
					// Only fields changed on this parent are considered; untouched codelist fields
					// keep their current link.
					if(! mValueMap.containsKey(fieldDef.getFieldId())) {
						continue;
					}
					Object fieldObj = mValueMap.get(fieldDef.getFieldId());
					Object originalObj = oValueMap.get(fieldDef.getFieldId());
					
					// A field that had no original value and whose new value is not an entity,
					// such as null replaced by null, needs no link work.
					if(originalObj == null && ! (fieldObj instanceof DynamicEntity)) {
						continue;
					}
					
					// Issues one lookup query per changed codelist field per parent.
					DynamicEntity linkInfo = loadExistingCodelistInfo(e, fieldDef);
					
					if(linkInfo != null) {
						// A link is removed when the new value is null or is a codelist entry
						// whose code is empty.
						if (fieldObj == null || StringUtils.isEmpty(((DynamicEntity) fieldObj).getString("code"))) {
							deletedLinkInfos.add(linkInfo);
							continue;
						}
					} else if(fieldObj != null) {
						// With no stored link, createCodelistInfo returns null unless the value is
						// an entity, so a non-entity value creates nothing.
						linkInfo = createCodelistInfo(e, fieldDef, fieldObj);
					}
					
					if (linkInfo != null) {
						updateCodelistInfo(linkInfo, e, fieldDef.getFieldId(), (DynamicEntity) fieldObj);
						newOrUpdatedLinkInfos.add(linkInfo);
					}
				}
			} 
		}
		// Deletions run before saves on the same connection.
		EntityDaoHelper.deleteEntities(connection, deletedLinkInfos);
		saveEntities("CodelistLinkInfo", newOrUpdatedLinkInfos);
		
	}

	/**
	 * Creates a blank CodelistLinkInfo that carries only the parent's domain and hub domain ids;
	 * updateCodelistInfo supplies everything else.
	 */
	private DynamicEntity createCodelistInfo(DynamicEntity entity, FieldDefinition fieldDef, Object fieldObj) throws DataException {
		if(! (fieldObj instanceof DynamicEntity)) {
			return null;
		}
		
		DynamicEntity linkInfo = DynamicEntityModel.createDynamicEntity("CodelistLinkInfo");
		entity.getString("domainId");
		linkInfo.setDomainId(entity.getDomainId());
		linkInfo.setHubDomainId(entity.getHubDomainId());
		
		return linkInfo;
	}
	
	/**
	 * Matches on the same three reference columns that updateCodelistInfo writes, so a link saved
	 * earlier is found again.
	 */
	private DynamicEntity loadExistingCodelistInfo(DynamicEntity entity, FieldDefinition fieldDef) throws DataException {
		Criterion criterion = new Criterion("CodelistLinkInfo");
		criterion.addRestriction(Restriction.and(
				Restriction.eq("refId", entity.getId()), 
				Restriction.eq("refField", fieldDef.getFieldId()),
				Restriction.eq("refEntity", entity.getEntityName())
				));
		return DynamicEntityModel.findUniqueBy(connection, criterion, false);
	}
	
	/**
	 * Loads the codelist itself through the entry's parentId, copies its name, domain, type id and
	 * version together with the entry's code, then records which parent entity and field the link
	 * belongs to.
	 */
	private void updateCodelistInfo(DynamicEntity linkInfo, DynamicEntity entity, String fieldId, DynamicEntity codelist) throws DataException {
		DynamicEntity bookEntity = CodelistManager.loadCodelistById((String)codelist.get("parentId"));
		
		linkInfo.put("codelistName", bookEntity.get("name"));
		linkInfo.put("codelistDomain", bookEntity.get("domainId"));
		linkInfo.put("codelistTypeId", bookEntity.get("typeId"));
		linkInfo.put("codelistVersion", bookEntity.get("version"));
		linkInfo.put("codelistCode", codelist.get("code"));
		
		linkInfo.put("refId", entity.getId());
		linkInfo.put("refEntity", entity.getEntityName());
		linkInfo.put("refField", fieldId);
	}
}
