/*
 * Exports and imports dynamic entities scoped to the current user's domain and working hub domain.
 * Export gathers entities of named types. Import saves each incoming entity, replacing existing
 * records found by id or reference when overwriting is allowed. Before saving, each entity is
 * prepared in place: its id is kept if present in the target, otherwise swapped for the id of the
 * record with the same reference, and it is marked new with revision and audit fields cleared.
 * Preparation walks referenced entities and same-module children, and a "$processed" flag makes
 * each entity be handled once.
 */
package com.core.cbx.deploy;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public final class DeployModel {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DeployModel.class);
	/**
	 * Marker set by preProcessEntity and never removed here. Once it is set, later visits return
	 * at once, which stops repeated work and endless recursion on shared or circular references.
	 */
	private static final String ATTR_PROCESSED = "$processed";

	private DeployModel() {
	}

	/**
	 * Each map key is an entity name, and its value lists ids or reference numbers to match; a
	 * null or empty list exports every entity of that type in scope. For types whose latest
	 * definition has isLatest, only rows with isLatest true or unset are taken. All types are
	 * appended into one list, and an empty map gives an empty list.
	 */
	public static Collection<? extends DynamicEntity> exportFullEntities(final String domainId,
			Map<String, List<String>> nameAndRefMap) throws DataException {
		List<DynamicEntity> results = new ArrayList<DynamicEntity>();
		if (MapUtils.isEmpty(nameAndRefMap)) {
			return results;
		}
		for (Map.Entry<String, List<String>> entry : nameAndRefMap.entrySet()) {
			String entityName = entry.getKey();
			List<String> refs = entry.getValue();
			Criterion c = new Criterion(entityName);
			c.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserCurrentDomainId()));
			c.addRestriction(
					Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
			if (CollectionUtils.isNotEmpty(refs)) {
				c.addRestriction(Restriction.or(Restriction.in("id", refs.toArray()),
						Restriction.in("refNo", refs.toArray())));
			}
			if (EntityDefManager.getFieldDefinition(entityName, EntityDefManager.getLatestEntityVersion(entityName),
					"isLatest") != null) {
				c.addRestriction(
						Restriction.or(Restriction.eq("isLatest", true), Restriction.isNull("isLatest")));
			}
			results.addAll(DynamicEntityModel.findEntities(c, true));

		}
		return results;
	}

	/**
	 * Steps per object run in this order: domain check, search for existing records, preparation,
	 * deletion of the matches, save. Preparation must come before deletion, because it looks up
	 * the existing record's id by reference and copies it onto the incoming entity.
	 */
	public static void importObjects(Collection<? extends DynamicEntity> objects, boolean overwrite)
			throws DataException {
		if (CollectionUtils.isEmpty(objects)) {
			return;
		}
		for (DynamicEntity e : objects) {
			LOGGER.info("Import " + e.getEntityName() + "[id: " + e.getId() + ", ref: " + e.getReference() + "]");
			// An entity from another domain stops the import with DataException.
			if (!StringUtils.equals(e.getString("domainId"),
					AuthenticationUtil.getUserCurrentDomainId())) {
				throw new DataException("000001",
						"Invalid domain ID. Excpeted: " + AuthenticationUtil.getUserCurrentDomainId() + ", got: "
								+ e.getString("domainId"));
			}
			List<DynamicEntity> dbEntities = new ArrayList<DynamicEntity>();
			// A match by id takes precedence: only that record is replaced and the reference
			// search is skipped.
			DynamicEntity idEntity = DynamicEntityModel.getFullEntity(e.getEntityName(), e.getId());
			if (idEntity != null) {
				if (!overwrite) {
					LOGGER.info("Entity with same UUID already exists, not to overwrite");
					continue;
				} else {
					dbEntities.add(idEntity);
				}
			} else {
				// Without an id match, every latest record in scope sharing the reference is
				// replaced when overwriting, and the object is skipped otherwise. A blank
				// reference finds nothing, so the object is simply saved.
				dbEntities = getDBEntitiesByRef(e);
				if (dbEntities.size() > 0) {
					if (dbEntities.size() > 1) {
						LOGGER.warn("importObjects", "Duplicated DB objects with the same ref found!");
					}
					if (!overwrite) {
						LOGGER.info("Entity with reference already exists, not to overwrite");
						continue;
					}
				}
			}

			EntityDefinition entityDef = EntityDefManager.getEntityDefinition(e.getEntityName(), e.getEntityVersion());
			// These flags decide whether preparation may adopt an existing id by reference, and
			// whether that lookup is limited to latest records.
			boolean hasRefNo = entityDef.getFieldDefinition("refNo") != null;
			boolean hasIsLatest = entityDef.getFieldDefinition("isLatest") != null;
			preProcessEntity(e, entityDef.getModule(), hasRefNo, hasIsLatest, true);

			for (DynamicEntity de : dbEntities) {
				LOGGER.info(
						"Delete existing " + de.getEntityName() + "[id: " + de.getId() + ", ref: " + de.getReference() + "]");
				DynamicEntityModel.deleteEntity(de);
			}
			DynamicEntityModel.saveEntity(e);
		}

	}

	/**
	 * Matches refNo within the user's current domain and working hub domain, and only isLatest
	 * true when the type defines isLatest. A null entity or blank reference gives an empty list.
	 */
	private static List<DynamicEntity> getDBEntitiesByRef(DynamicEntity entity) throws DataException {
		List<DynamicEntity> results = new ArrayList<DynamicEntity>();
		if (entity != null && StringUtils.isNotBlank(entity.getReference())) {
			Criterion criterion = new Criterion(entity.getEntityName());
			criterion.addRestriction(Restriction.eq("refNo", entity.getReference()));
			criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserCurrentDomainId()));
			criterion.addRestriction(
					Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
			if (EntityDefManager.getFieldDefinition(entity.getEntityName(), entity.getEntityVersion(),
					"isLatest") != null) {
				criterion.addRestriction(Restriction.eq("isLatest", true));
			}
			results = DynamicEntityModel.findEntities(criterion, true);
		}
		return results;
	}

	/**
	 * With recursive false, only the id is resolved; marking the entity new and clearing revision
	 * and audit fields happen only when recursive is true.
	 */
	private static void preProcessEntity(DynamicEntity e, String module, boolean hasRefNo, boolean hasIsLatest,
			boolean recursive) throws DataException {
		if (e.getBoolean(ATTR_PROCESSED, false)) {
			return;
		}
		e.putValue(ATTR_PROCESSED, true);
		// For example, incoming id A with ref PO-1 becomes id B when the target already holds PO-1
		// under id B. The saved entity then keeps B's id instead of adding a second record with
		// that reference.
		if (DynamicEntityModel.isEntityExist(e.getEntityName(), e.getId())) {
			LOGGER.debug("The same UUID already exists in target DB");
		} else if (hasRefNo) {
			String refNo = e.getReference();
			String dbUUID = getEntityIdByRef(e.getEntityName(), refNo, hasIsLatest);
			if (StringUtils.isNotBlank(dbUUID)) {
				LOGGER.debug("Find aother UUID with the same reference " + refNo
						+ " existing in target DB. Use existing UUID: " + dbUUID);
				e.setId(dbUUID);
			}
		}
		if (recursive) {
			// The entity is saved as new, without carrying the source's revision, creator, updater
			// or timestamps.
			e.setNewEnity();
			e.setRevision(null);
			e.putValue("createUser", null);
			e.putValue("updateUser", null);
			e.putValue("createdOn", null);
			e.putValue("updatedOn", null);
			EntityDefinition entityDef = EntityDefManager.getEntityDefinition(e.getEntityName(), e.getEntityVersion());
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
					DynamicEntity headerEntity = e.getEntity(fieldDef.getFieldId());
					if (headerEntity == null) {
						continue;
					}
					String lookupEntity = headerEntity.getEntityName();
					EntityDefinition lookupEntityDef = EntityDefManager.getLatestEntityDefinition(lookupEntity);
					boolean headerHasRefNo = lookupEntityDef
							.getFieldDefinition("refNo") != null;
					boolean headerHasIsLatest = lookupEntityDef
							.getFieldDefinition("isLatest") != null;
					// Referenced attachments get their id cleared and are fully prepared, so they
					// are saved as new. Other referenced entities only have their id mapped onto
					// the target, without recursing further.
					if (StringUtils.equals(lookupEntityDef.getModule(), "attachment")) {// attachment entity
						headerEntity.setId(null);
						preProcessEntity(headerEntity, module, headerHasRefNo, headerHasIsLatest, true);
					} else {
						preProcessEntity(headerEntity, module, headerHasRefNo, headerHasIsLatest, false);
					}
				} else if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
					Collection<DynamicEntity> children = e.getEntityCollection(fieldDef.getFieldId());
					if (children != null) {
						String lookupEntity = fieldDef.getEntityLookup();
						EntityDefinition lookupEntityDef = EntityDefManager.getLatestEntityDefinition(lookupEntity);
						// Children are prepared only when their type is in the same module as the
						// top-level entity. Their isLatest flag is passed as false, so their
						// reference lookup ignores isLatest.
						if (StringUtils.equals(lookupEntityDef.getModule(), module)) {
							boolean childHasRefNo = lookupEntityDef
									.getFieldDefinition("refNo") != null;
							for (DynamicEntity child : children) {
								preProcessEntity(child, module, childHasRefNo, false, true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the id of the record in the user's domain and working hub domain with this
	 * reference, restricted to latest ones when hasIsLatest is set, or null when none matches.
	 */
	private static String getEntityIdByRef(String entityName, String ref, boolean hasIsLatest) throws DataException {
		String dbUUID = null;
		Criterion criterion = new Criterion(entityName);
		criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserCurrentDomainId()));
		criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
		criterion.addRestriction(Restriction.eq("refNo", ref));
		if (hasIsLatest) {
			criterion.addRestriction(Restriction.eq("isLatest", true));
		}
		List<String> selectedFields = new ArrayList<String>();
		selectedFields.add("id");
		selectedFields.add("entityVersion");
		DynamicEntity dbEntity = DynamicEntityModel.findUniqueBy(criterion, false);
		if (dbEntity != null) {
			dbUUID = dbEntity.getId();
		}
		return dbUUID;
	}

}
