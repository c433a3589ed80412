package com.core.cbx.data.history.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.List;

/**
 * Static helpers that build, look up and copy the per-domain change history configuration, stored
 * as a HistoryDef record with one HistoryDefItem child per field.
 */
public final class HistoryConfigManager {
  private static final CNTLogger LOGGER = LogFactory.getLogger(HistoryConfigManager.class);
  
  private HistoryConfigManager() {
  }
  
  /**
   * Init the Configuration by the Entity Name.
   * @param entityName The Entity Name
   * @throws DataException if any error happens
   */
  public static void initFromMainEntity(final String entityName) throws DataException {
    CntUser user = AuthenticationUtil.getUser();
    EntityDefinition entityDef = null;
    try {
      Criterion criterion = new Criterion("HistoryDef", EntityDefManager.getLatestEntityVersion("HistoryDef"));
      criterion.addRestriction(Restriction.and(
          Restriction.eq("domainId", user.getCurrentDomainId()), 
          Restriction.eq("applyEntity", entityName)));
      DynamicEntity entity = DynamicEntityModel.findUniqueBy(criterion, false);
      // A config already marked generated stops the whole walk, so its sub-entities are not
      // revisited either. A record with generated unset makes equals throw here, because get
      // returns null.
      if (entity != null && entity.get("generated").equals(1)) {
        return;
      }
      
      entityDef = EntityDefManager.getEntityDefinition(entityName, 
          EntityDefManager.getLatestEntityVersion(entityName));
    } catch (DataException e) {
      // Lookup failures are only logged. entityDef stays null, so nothing is generated and the
      // caller sees no exception.
      LOGGER.error("ERROR", "Cannot initialize the change history configuration. entityName=" + entityName, e);
    }
    
    if (entityDef != null) {
      List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
      // Collection fields are handled depth first, so each sub-entity gets its configuration
      // before the parent does. A cycle of collections with no generated config recurses without
      // end.
      for (FieldDefinition fieldDef : fieldDefs) {
        if (fieldDef.getFieldType().equals("collection")) {
          String subEntityName = fieldDef.getEntityLookup();
          initFromMainEntity(subEntityName);
        }
      }
      
      // The domain comes from the user read at the start, which is the same one used in the lookup
      // above.
      initByEntity(entityName, user.getCurrentDomainId());
    }
  }
  
  /**
   * This creates a new HistoryDef on every call without checking for an existing one. Callers must
   * guard against duplicates, as initFromMainEntity does with the generated flag.
   */
  protected static void initByEntity(final String entityName, final String domainId) throws DataException {
    // Latest Entity Version
    Integer entityVersion = EntityDefManager.getLatestEntityVersion(entityName);
    // Errors from the definition lookup propagate, because they happen outside the try block.
    // Failures while saving are only logged.
    EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);
    try {
      // Create Change History Configuration
      String hDefId = createHistoryDef(entityName, domainId);
      
      // Every field gets an item, collection fields included. If an item save fails partway, the
      // header and earlier items stay saved.
      List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
      for (FieldDefinition fieldDef : fieldDefs) {
        // Create Change History Configuration Items
        createHistoryDefItem(hDefId, domainId, fieldDef.getFieldId());
      }
    } catch (DataException e) {
      LOGGER.error("ERROR", "Cannot initialize the change history configuration. entityName=" 
          + entityName + ", domainId=" + domainId, e);
    }
  }
  
  /**
   * Create the Record of HistoryDef Entity.
   * @param entityName The Entity Name
   * @param domainId the domain id
   * @return The History Configuration Id
   * @throws DataException if any error happens
   */
  private static String createHistoryDef(final String entityName, final String domainId) throws DataException {
    DynamicEntity hDefEntity  = DynamicEntityModel.createDynamicEntity("HistoryDef");
    // generated = 1 is the marker that initFromMainEntity checks to skip regeneration.
    hDefEntity.put("generated", 1);
    hDefEntity.put("createdOn", DateTime.now());
    // New records always start at entityVersion 1 and revision 0.
    hDefEntity.put("entityVersion", 1);
    hDefEntity.put("revision", 0);
    hDefEntity.put("applyEntity", entityName);
    hDefEntity.put("domainId", domainId);
    DynamicEntityModel.saveEntity(hDefEntity);
    return hDefEntity.getId();
  }
  
  /**
   * Create the Record of HistoryDefItem Entity.
   * @param parentId The History Configuration Id
   * @param domainId the domain id
   * @param fieldId The Entity Field Id
   * @throws DataException if any error happens
   */
  private static void createHistoryDefItem(final String parentId, final String domainId,
      final String fieldId) throws DataException {
    DynamicEntity hDefItemEntity = DynamicEntityModel.createDynamicEntity("HistoryDefItem");
    hDefItemEntity.put("parentId", parentId);
    hDefItemEntity.put("entityVersion", 1);
    hDefItemEntity.put("revision", 0);
    hDefItemEntity.put("detailRendererClass", "DetailRenderer");
    hDefItemEntity.put("pathRendererClass", "PathRenderer");
    hDefItemEntity.put("domainId", domainId);
    // Every generated item gets trackingLevel 1 and the same fixed renderer values. The field id
    // is the only thing that differs between items.
    hDefItemEntity.put("trackingLevel", 1);
    hDefItemEntity.put("fieldId", fieldId);
    DynamicEntityModel.saveEntity(hDefItemEntity);
  }
  
  /**
   * Get the Configuration, First Get the Configuration of the Current Domain,
   * But if Configuration not found, Return the Configuration of the Root Domain.
   * @param entityName The Entity Name
   * @param domainId The Domain Id
   * @return The Entity Configuration
   */
  public static DynamicEntity getConfiguration(final String entityName, final String domainId) {
    DynamicEntity entity = null;
    try {
      Criterion criterion = new Criterion("HistoryDef", EntityDefManager.getLatestEntityVersion("HistoryDef"));
      criterion.addRestriction(Restriction.and(
          Restriction.eq("domainId", domainId), 
          Restriction.eq("applyEntity", entityName)));
      // A match in the requested domain takes precedence. Root "/" is only a fallback.
      entity = DynamicEntityModel.findUniqueBy(criterion, true);
      
      // For domainId "/", the one query above already covers the root, so no second lookup is
      // made. A null domainId throws here.
      if (entity == null && !domainId.equals("/")) {
        criterion = new Criterion("HistoryDef", EntityDefManager.getLatestEntityVersion("HistoryDef"));
        criterion.addRestriction(Restriction.and(
            Restriction.eq("domainId", "/"),
            Restriction.eq("applyEntity", entityName)));
        entity = DynamicEntityModel.findUniqueBy(criterion, true);
      }
    } catch (DataException e) {
      // Errors are logged and the result stays null, so a failed lookup looks the same to callers
      // as a missing configuration.
      LOGGER.error("ERROR", "Cannot get the configuration: entityName=" 
          + entityName + ", domainId=" + domainId, e);
    }
    return entity;
  }
  
  /**
   * Copy the History Configuration data from Root Domain.
   * @param entityName Entity Name
   * @throws DataException If the history configuration is not found, will have exception.
   */
  public static void copyFromRootDomain(final String entityName) throws DataException {
    // The check uses getDomainId, while initFromMainEntity uses getCurrentDomainId. Root-domain
    // users copy nothing.
    String domainId = AuthenticationUtil.getUser().getDomainId();
    if (domainId.equals("/")) {
      return;
    }
    DynamicEntity entity = getConfiguration(entityName, "/");
    if (entity == null) {
      throw new DataException("040005", "Can not find the Root Domain change"
          + " history configuration data of this entity: " + entityName);
    }
    
    // Copy Root Domain Sub Entity History Configuration
    EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, 
        EntityDefManager.getLatestEntityVersion(entityName));
    List<FieldDefinition> fields = entityDef.getFieldDefinitions();
    for (FieldDefinition fieldDef : fields) {
      // Sub-entities are copied before the parent. Each recursive call throws if the root has no
      // configuration for that sub-entity.
      if (fieldDef.getFieldType().equals("collection")) {
        String subEntityName = fieldDef.getEntityLookup();
        copyFromRootDomain(subEntityName);
      }
    }
    
    // Copy the History Configuration data from Root Domain
    CntUser user = AuthenticationUtil.getUser();
    // The copy keeps the root's field values, apart from the audit, applyEntity and domainId fields
    // overwritten below. Only the header record is saved here.
    DynamicEntity hDef = entity.copy();
    hDef.put("applyEntity", entityName);
    hDef.put("domainId", domainId);
    hDef.putValue("createdOn", DateTime.now());
    hDef.putValue("updatedOn", DateTime.now());
    hDef.putValue("createUser", user.getUsername());
    hDef.putValue("createUserName", user.getDisplayUsername());
    hDef.putValue("updateUser", user.getUsername());
    hDef.putValue("updateUserName", user.getDisplayUsername());
    DynamicEntityModel.saveEntity(hDef);
  }
}
