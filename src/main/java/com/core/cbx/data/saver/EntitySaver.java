/*
 * Persists a batch of dynamic entities of one entity type, using the latest definition of the
 * first entity's type, in a fixed order. First it reverts changes to fields the current user is
 * denied. Then it runs an EntityFieldSaver pass, writes the parent rows, runs a CodelistFieldSaver
 * pass, clears the modified flag of every non-deleted entity, and finally runs a
 * CollectionFieldSaver pass. Before any row is written, each non-deleted entity gets cached
 * display values. New or modified entities also get generated values, formula values, a reference
 * number, audit fields, a higher revision and defaults. All work shares the caller's connection
 * and changes the entities in place.
 */
package com.core.cbx.data.saver;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.MessageTranslator;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.generator.Generator;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.user.CntUser;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class EntitySaver {

	private static final CNTLogger LOGGER = LogFactory.getLogger(EntitySaver.class);
	
	private static final String CONST_VALUE = "Value";
	private static final String CONST_NAME = "Name";
	private static final String CONST_FULL_LINEAGE = "FullLineage";

	private EntitySaver() {
	}

	/**
	 * Only the first entity's name picks the definition, so every entity in the batch must be of
	 * that type. A null or empty batch, or a type with no definition (only logged), saves nothing.
	 */
	public static void save(Connection conn, Collection<? extends DynamicEntity> parentEntities) throws DataException {
		// Get the model definition first
		if (CollectionUtils.isEmpty(parentEntities)) {
			return;
		} else {
			DynamicEntity first = parentEntities.iterator().next();
			String entityName = first.getEntityName();
			EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
			if (entityDef == null) {
				LOGGER.warn("000001", "Not find entity definition: " + entityName);
				return;
			}
			
			LOGGER.debug("Saving entities " + entityName);
			
			// Remove denied fields
			if (!AuthorizationUtil.skipAuthorizationChecking()) {
				List<String> deniedFields = DataSecurityUtil.getDeniedFields(entityDef.getEntityName(), entityDef.getEntityVersion());
				if (CollectionUtils.isNotEmpty(deniedFields)) {
					removeFieldChanges(parentEntities, deniedFields);
				}
			}

			LOGGER.debug("Saving header entities " + entityName);
			// EntityFieldSaver runs before the parent rows are written, while CodelistFieldSaver
			// runs after them.
			FieldSaver saver = new EntityFieldSaver(conn, entityDef);
			saver.save(parentEntities);
			
			// Save main entities
			LOGGER.debug("Saving main fields " + entityName);			
			saveParentEntities(conn, entityName, parentEntities);
			
			// Save codelist related fields
			LOGGER.debug("Saving codelist fields " + entityName);
			saver = new CodelistFieldSaver(conn, entityDef);
			saver.save(parentEntities);
			
			// Clear the modified flag
			for (DynamicEntity e : parentEntities) {
				if (!e.isDeletedEntity()) {
					e.clearModifiedFlag();
				}
			}
			
			// Save child fields after the parents have been saved
			LOGGER.debug("Saving child fields " + entityName);						
			saver = new CollectionFieldSaver(conn, entityDef);
			saver.save(parentEntities);
		}
	}

	/**
	 * Remove the denied field changes.
	 * @param parentEntities
	 * @param deniedFields
	 * @throws DataException
	 */
	private static void removeFieldChanges(Collection<? extends DynamicEntity> parentEntities, List<String> deniedFields) throws DataException {
		// Each denied field that appears in the modified map is put back to its original value and
		// its key removed from that map. For example, a denied price changed from 10 to 12 becomes
		// 10 again and is no longer listed as modified.
		for (DynamicEntity e : parentEntities) {
			// Skip deleted entities
			if (e.isDeletedEntity()) {
				continue;
			}
			Map<String, Object> modifiedValueMap = e.getModifiedValueMap();
			Map<String, Object> originalValueMap = e.getOriginalValueMap();
			for (String deniedField : deniedFields) {
				if (modifiedValueMap.containsKey(deniedField)) {
					e.put(deniedField, originalValueMap.get(deniedField));
					modifiedValueMap.remove(deniedField);
				}
			}
		}
	}

	/**
	 * Sorts the batch into deletes, updates and inserts, then runs them in that order.
	 * ListOrderedSet keeps input order and ignores a second occurrence of the same entity. A
	 * non-deleted entity that is neither new nor modified gets cached values but no row write.
	 */
	private static void saveParentEntities(Connection conn, String entityName, Collection<? extends DynamicEntity> parentEntities) throws DataException {
		Set<DynamicEntity> deletedEntities = new ListOrderedSet();
		Set<DynamicEntity> updatedEntities = new ListOrderedSet();
		Set<DynamicEntity> addedEntities = new ListOrderedSet();
		
		for (DynamicEntity e : parentEntities) {
			if (e.isDeletedEntity()) {
				deletedEntities.add(e);
			} else {					
				// Cached values are refreshed for every non-deleted entity, even one that will not
				// be written.
				setCachedFieldValues(e);			
				
				if (e.isNewEntity()) {
					setSystemValuesForInsertOrUpdate(e);
					// New entities are marked full before the insert.
					e.setFullEntity(true);
					addedEntities.add(e);
				} else if (e.isModifiedEntity()) {
					setSystemValuesForInsertOrUpdate(e);
					updatedEntities.add(e);
				}
			}
		}
		
		if (!CollectionUtils.isEmpty(deletedEntities)) {
			EntityDaoHelper.deleteEntities(conn, deletedEntities);
		}	
		if (!CollectionUtils.isEmpty(updatedEntities)) {
			EntityDaoHelper.updateEntities(conn, entityName, updatedEntities);
		}
		if (!CollectionUtils.isEmpty(addedEntities)) {
			EntityDaoHelper.insertNewEntities(conn, entityName, addedEntities);
		}			
	}

	/**
	 * Sets the fields that are filled by special rules when saving, for example, refNo:
	 * <br/> revision is always increased
	 * <br/> version should be 0 if empty for new main entities
	 * <br/> isLatest should be true if empty for new main entities
	 * <br/> Special rules defined by field definition, such as generators, formulas and the refNo pattern
	 * <br/> 
	 * System fields set if empty:<br/>
	 * updatedOn, createdOn, updateUser, updateUserName, createUser, createUserName, hubDomainId, domainId
	 *  
	 * @param entity
	 */
	private static void setSystemValuesForInsertOrUpdate(DynamicEntity entity) throws DataException {
		// Uses the definition of the entity's own version, which may differ from the latest one
		// used by save.
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
				
		// Generators run first, so formulas and the reference pattern below can read the generated
		// values. Reference entities get only generators, and only for their id field.
		setValueByGenerator(entity, entityDef);

		if (!entity.isForReference()) {
			setValueByFormula(entity, entityDef);

			// A reference number is built only when the definition has a pattern and the entity
			// has no reference yet, so an existing reference is never replaced.
			if (StringUtils.isNotEmpty(entityDef.getRefPattern()) && StringUtils.isEmpty(entity.getReference())) {
				MessageTranslator messageTranslator = new MessageTranslator();
				String refNo = messageTranslator.translate(entityDef.getRefPattern(), entity);
				LOGGER.debug("Set entity refNo: " + refNo);
				entity.putValue("refNo", refNo);
			}
		}
		
		updateSystemInfo(entity);
		
		// Revision
		long revision = entity.getRevision();
		LOGGER.debug("Ugrade revision from " + revision + " to " + (revision + 1));
		// Every insert or update raises the revision by one, for example a stored revision of 3 is
		// written as 4.
		entity.setRevision(revision + 1);
	
		if (entity.isNewEntity()) {
			// The version 0 and isLatest true defaults apply only to new main entities, and only
			// where the value is null.
			if (EntityDefModel.isMainEntity(entityDef.getType())) {
				if (entity.getVersion() == null) {
					entity.setVersion(0L);
					LOGGER.debug("Set default version to " + entity.getVersion());
				}
				if (entity.get("isLatest") == null) {
					entity.put("isLatest", true);
				}
			}
		}
	}

	/**
	 * Fills audit fields only where they are empty, so values already on the entity are kept,
	 * including an existing updatedOn on an update. Timestamps are set even without a user. User
	 * names and both domain ids are set only when an authenticated user exists.
	 */
	private static void updateSystemInfo(DynamicEntity entity) {
		CntUser user = AuthenticationUtil.getUser();

		// Timestamps
		if (StringUtils.isEmpty(ObjectUtils.toString(entity.get("createdOn")))) {
			entity.putValue("createdOn", DateTime.now());
		}
		if (StringUtils.isEmpty(ObjectUtils.toString(entity.get("updatedOn")))) {		
			entity.putValue("updatedOn", DateTime.now());
		}
		
		// Who
		if (user != null) {
			// These casts require the user fields to hold strings or null.
			if (StringUtils.isEmpty((String) entity.get("createUser"))) { 
				entity.putValue("createUser", user.getUsername());
			}
			if (StringUtils.isEmpty((String) entity.get("createUserName"))) {
				entity.putValue("createUserName", user.getDisplayUsername());
			}
			if (StringUtils.isEmpty((String) entity.get("updateUser"))) {
				entity.putValue("updateUser", user.getUsername());
			}
			if (StringUtils.isEmpty((String) entity.get("updateUserName"))) {
				entity.putValue("updateUserName", user.getDisplayUsername());
			}
			
			// Where
			if (StringUtils.isEmpty(entity.getString("domainId"))) {
				// A Domain entity uses its own id, other entities the user's current domain id
				if (StringUtils.equalsIgnoreCase(entity.getEntityName(), "Domain")) {
					entity.put("domainId", entity.getId());
				} else {
					entity.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
				}
			}
			if (StringUtils.isEmpty(entity.getString("hubDomainId"))) {
				entity.put("hubDomainId", AuthenticationUtil.getUserWorkingDomainId());
			}
		}
	}

	/**
	 * A generator is written as a class name with optional quoted arguments, for example
	 * pkg.MyGenerator("A","B"). This gives the class pkg.MyGenerator and the arguments A and B. An
	 * argument without quotes becomes null, and with no parentheses the argument array itself is
	 * null. The class needs a public constructor taking String[]. Any failure while loading,
	 * building or running it is rethrown as a DataException.
	 */
	private static void setValueByGenerator(DynamicEntity entity, EntityDefinition entityDef) throws DataException {
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			// For reference entities only the id field is considered.
			if ((entity.isForReference()) && (!StringUtils.equalsIgnoreCase(fieldDef.getFieldId(), "id"))) {
				continue;
			}
			
			if (StringUtils.isNotEmpty(fieldDef.getGenerator())) {
				// If the field value is not set, generate the value
				// The generator supports parameters!
				Object fieldObj = entity.get(fieldDef.getFieldId());
				// Only null or blank values are generated; a value already present is never
				// overwritten.
				if (fieldObj == null || StringUtils.isBlank(ObjectUtils.toString(fieldObj))) {
					String generator = fieldDef.getGenerator();
					String generatorName = StringUtils.substringBefore(generator, "(").trim();

					try {
						String parameters = StringUtils.substringBetween(generator, "(", ")");
						String[] args = null;
						if (parameters != null) {
							args = parameters.split(",");
							for (int i = 0; i < args.length; i++) {
								args[i] = StringUtils.substringBetween(args[i], "\"", "\"");
							}
						}

						Constructor<?> c = Class.forName(generatorName).getConstructor(String[].class);
						// Wrapping args in an Object[] passes the array as the single constructor
						// argument instead of spreading it as separate arguments.
						Generator gen = (Generator)c.newInstance(new Object[] {args});
						// The generator gets the entity before getValue, so its value can depend
						// on the entity's fields.
						gen.setParameters(entity);
						entity.put(fieldDef.getFieldId(), gen.getValue());
					} catch (Exception e) {
						throw new DataException("020010", "Failed to generate value: " + generator, e);
					}
				}
			}
		}
	}

	/**
	 * Set the cached values for fields: selection display values, codelist names and HCL node full lineages.
	 * @param entity
	 * @throws DataException
	 */
	private static void setCachedFieldValues(DynamicEntity entity) throws DataException {
		// Null and reference entities are skipped. Cached column names are cut so that the suffix
		// still fits the database's maximum column name length. For example, with a limit of 30 a
		// 28-character field id keeps 26 characters plus Name.
		if (entity == null || entity.isForReference()) return;
		
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
		
		int maxLength = DaoFactory.getInstance().getMaxColumnNameLength();		
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			String fieldId = fieldDef.getFieldId();
			
			// Joins with commas the non-blank display values of non-deleted selections. For
			// example, Red, a blank one and a deleted Blue give Red. No selections, or none left,
			// set the cached value to null.
			if (EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
				Collection<DynamicEntity> selectionEntities = entity.getEntityCollection(fieldId);
				if (CollectionUtils.isEmpty(selectionEntities)) {
					entity.put(fieldDef.getFieldId() + CONST_VALUE, null);
				} else {
					List<String> displayValues = new ArrayList<String>();
					for (DynamicEntity selectionEntity : selectionEntities) {
						String displayValue = selectionEntity.getString("displayValue");
						if (StringUtils.isBlank(displayValue)) {
							continue;
						} else if (!selectionEntity.isDeletedEntity()) {
							displayValues.add(displayValue);
						}
					}

					if (CollectionUtils.isNotEmpty(displayValues)) {
						String concateValue = CharacterUtil.getStringArrayAsString(
								displayValues.toArray(new String[displayValues.size()]),
								",");
						entity.put(fieldDef.getFieldId() + CONST_VALUE, concateValue);
					} else {
						entity.put(fieldDef.getFieldId() + CONST_VALUE, null);
					}
				}
			} else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {				
				DynamicEntity codelist = entity.getEntity(fieldId);
				// With no codelist entity the cached name is left unchanged rather than cleared.
				if (codelist == null) {
					continue;
				} else {
					String name = codelist.getString("name");
					entity.put(StringUtils.substring(fieldId, 0, maxLength - CONST_NAME.length()) + CONST_NAME, name);
				}
			} else if (EntityDefModel.isEntityType(fieldDef.getFieldType()) && StringUtils.equals(fieldDef.getEntityLookup(), "HclNode")) {				
				DynamicEntity hclNode = entity.getEntity(fieldId);
				// With no HclNode entity the cached lineage is left unchanged rather than cleared.
				if (hclNode == null) {
					continue;
				} else {
					String fullLineage = hclNode.getString("fullLineage");
					entity.put(StringUtils.substring(fieldId, 0, maxLength - CONST_FULL_LINEAGE.length()) + CONST_FULL_LINEAGE, fullLineage);
				}
			}
		}
	}

	/**
	 * Set values for the field defined with formula. 
	 * <br/>
	 * Formula supports both field reference (fieldName) and message template (${firstAddress.zipcode})
	 * @param entity
	 * @param entityDef
	 */
	private static void setValueByFormula(DynamicEntity entity, EntityDefinition entityDef) {
		// Only null or blank fields get a formula value. A formula containing $ is translated as a
		// template against the entity; any other formula is read as a field id whose value is
		// copied. Fields run in definition order, so a formula can read a value filled by an
		// earlier formula field.
		List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
		for (FieldDefinition fd : fieldDefs) {
			if (StringUtils.isNotEmpty(fd.getFormula())) {
				Object fieldObj = entity.get(fd.getFieldId());
				if (fieldObj == null || StringUtils.isBlank(ObjectUtils.toString(fieldObj))) {
					String formula = fd.getFormula();
					Object fieldValue = null;
					if (StringUtils.contains(formula, "$")) {
						fieldValue = new MessageTranslator().translate(formula, entity);
					} else {
						fieldValue = entity.get(formula);
					}
					entity.put(fd.getFieldId(), fieldValue);
				}
			}
		}
	}
}
