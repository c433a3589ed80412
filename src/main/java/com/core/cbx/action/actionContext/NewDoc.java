/*
 * Carries the inputs for creating an entity of a named type. The entity can be built from scratch,
 * from a given entity, or inside a section under a parent entity and a main entity. The base
 * context gets a null module, so getObjectId looks the module up from the latest entity definition
 * for the name. Once the action has put the new entity in the result map under "docEntity", getDoc
 * and getObjectVersion read it from there.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * 新建实体操作
 */
public class NewDoc extends BaseActionContext {

	/**
     * 返回案件实体KEY
     */
    public static final String KEY_DOC_ENTITY               = "docEntity";
    private final String entityName;
    /**
     * Set only by the two-argument constructor; it is null otherwise.
     */
    private DynamicEntity entity = null;
    
    /** 插入section ID*/
    private String sectionId;
    /** 父实体 */
    private DynamicEntity parentEntity;
    /** 主实体 */
    private DynamicEntity mainEntity;

    public NewDoc(String entityName) {
        // The module is null here; getObjectId works it out from the entity name.
        super("form", null, 1);
        this.entityName = entityName;
    }
    
    public NewDoc(String entityName, DynamicEntity entity) {
        super("form", null, 1);
        this.entityName = entityName;
        this.entity = entity;
    }

    public NewDoc(String entityName, String sectionId, DynamicEntity parentEntity, DynamicEntity mainEntity) {
        super("form", null, 1);
        this.entityName = entityName;
        this.sectionId = sectionId;
        this.parentEntity = parentEntity;
        this.mainEntity = mainEntity;
    }

    /**
     * 获得实体名称
     * @return 实体名称
     */
    public String getEntityName() {
        return entityName;
    }
    
    /**
     * 获得实体
     * @return 实体
     */
    public DynamicEntity getEntity() {
        return entity;
    }
    
    @Override
    public DynamicEntity getDoc() {
        // Uses the same key as KEY_DOC_ENTITY, written out as a string.
        return (DynamicEntity)getResultValue("docEntity");
    }
    
    @Override
    public int getObjectVersion() {
        // Before a result exists the version is 1; after that it is the entity's own version, so
        // an entity at version 4 gives 4.
        return getDoc() == null ? 1 : getDoc().getEntityVersion();
    }

    /**
     * @return the sectionId
     */
    public String getSectionId() {
        return sectionId;
    }

    /**
     * @param sectionId the sectionId to set
     */
    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * @return 父实体
     */
    public DynamicEntity getParentEntity() {
        return parentEntity;
    }

    /**
     * @param parentEntity 要设置的父实体
     */
    public void setParentEntity(DynamicEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    /**
     * @return 主实体
     */
    public DynamicEntity getMainEntity() {
        return mainEntity;
    }

    /**
     * @param mainEntity 要设置的主实体
     */
    public void setMainEntity(DynamicEntity mainEntity) {
        this.mainEntity = mainEntity;
    }
    
    /* (non-Javadoc)
     * @see com.core.cbx.action.BaseActionContext#getObjectId()
     */
    @Override
    public String getObjectId() {
        String moduleId = null;
        try {
            // If a DataException is thrown, the module stays null, so the object ID is null
            // whenever the definition can't be read.
            moduleId = EntityDefManager.getLatestEntityDefinition(entityName).getModule();
        } catch (DataException e) {
        }
        return moduleId;
    }
}
