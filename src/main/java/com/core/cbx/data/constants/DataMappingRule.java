/*
 * Declares string constants for the DataMappingRule module: five PascalCase entity names,
 * camelCase key strings, a module id and nested status interfaces. The interface only supplies
 * names for callers to use instead of literals. Each value is inlined into using classes at
 * compile time, so those classes must be recompiled after a change. Texts such as dmrName also
 * appear in DataInheritanceProfile as separate declarations.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DataMappingRule {

    /**
     * Five entity names are listed alphabetically rather than grouped by prefix. Two of them,
     * CustomizedProcessor and ProcessorTemplate, do not start with DataMappingRule.
     */
    public static final String ENTITY_NAME_CUSTOMIZED_PROCESSOR = "CustomizedProcessor";
    public static final String ENTITY_NAME_DATA_MAPPING_RULE = "DataMappingRule";
    public static final String ENTITY_NAME_DATA_MAPPING_RULE_HISTORY = "DataMappingRuleHistory";
    public static final String ENTITY_NAME_FIELD_MAPPING_RULE = "FieldMappingRule";
    public static final String ENTITY_NAME_PROCESSOR_TEMPLATE = "ProcessorTemplate";
    /**
     * The keys after the entity names are sorted alphabetically by constant name.
     */
    public static final String AGGREGATION_TYPE = "aggregationType";
    public static final String CREATE_USER = "createUser";
    public static final String CREATED_ON = "createdOn";
    /**
     * dataMappingRuleId is a different key from id, even though both end in Id.
     */
    public static final String DATA_MAPPING_RULE_ID = "dataMappingRuleId";
    public static final String DESCRIPTION = "description";
    /**
     * Destination and source keys come in matching sets of entity name, entity version and field
     * id. destinationFieldType has no source counterpart.
     */
    public static final String DESTINATION_ENTITY_NAME = "destinationEntityName";
    public static final String DESTINATION_ENTITY_VERSION = "destinationEntityVersion";
    public static final String DESTINATION_FIELD_ID = "destinationFieldId";
    public static final String DESTINATION_FIELD_TYPE = "destinationFieldType";
    public static final String DMR_NAME = "dmrName";
    public static final String DMR_VERSION = "dmrVersion";
    public static final String DOC_REVISION = "docRevision";
    public static final String DOC_STATUS = "docStatus";
    public static final String DOC_VERSION = "docVersion";
    public static final String DOMAIN_ID = "domainId";
    public static final String EDITING_STATUS = "editingStatus";
    public static final String EFFECTIVE_DATE = "effectiveDate";
    public static final String ENTITY_VERSION = "entityVersion";
    public static final String FIELD_ID = "fieldId";
    /**
     * Like processors below, this plural key spells out the lowerCamel form of an entity name with
     * an s added.
     */
    public static final String FIELD_MAPPING_RULES = "fieldMappingRules";
    public static final String ID = "id";
    public static final String INTERNAL_SEQ_NO = "internalSeqNo";
    public static final String IS_LATEST = "isLatest";
    public static final String ITEM_ENTITY_NAME = "itemEntityName";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_REVISION = "itemRevision";
    /**
     * mappedValue and mappedValueType are separate strings; the second appends Type to the first.
     */
    public static final String MAPPED_VALUE = "mappedValue";
    public static final String MAPPED_VALUE_TYPE = "mappedValueType";
    public static final String MAPPING_STRATEGY = "mappingStrategy";
    public static final String MAPPING_TYPE = "mappingType";
    public static final String OPERATION = "operation";
    public static final String PARENT_ID = "parentId";
    /**
     * The section keys, parentSectionMappingRuleId and sectionConditionId, are distinct from
     * parentId and fieldId.
     */
    public static final String PARENT_SECTION_MAPPING_RULE_ID = "parentSectionMappingRuleId";
    public static final String PATH = "path";
    /**
     * processorId, processorImpl and processorType share a prefix but are three unrelated texts
     * when compared.
     */
    public static final String PROCESSOR_ID = "processorId";
    public static final String PROCESSOR_IMPL = "processorImpl";
    public static final String PROCESSOR_TYPE = "processorType";
    public static final String PROCESSORS = "processors";
    public static final String REF_NO = "refNo";
    public static final String REF_VALUE = "refValue";
    public static final String REVISION = "revision";
    public static final String SECTION_CONDITION_ID = "sectionConditionId";
    public static final String SOURCE_ENTITY_NAME = "sourceEntityName";
    public static final String SOURCE_ENTITY_VERSION = "sourceEntityVersion";
    public static final String SOURCE_FIELD_ID = "sourceFieldId";
    public static final String STATUS = "status";
    /**
     * The template keys templateContent, templateId and templateName share a prefix, and each is
     * its own string.
     */
    public static final String TEMPLATE_CONTENT = "templateContent";
    public static final String TEMPLATE_ID = "templateId";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String TYPE = "type";
    public static final String UPDATE_USER = "updateUser";
    public static final String UPDATED_ON = "updatedOn";
    public static final String VALUE_AFTER = "valueAfter";
    public static final String VALUE_BEFORE = "valueBefore";
    public static final String VERSION = "version";
    /**
     * MODULE_ID equals ENTITY_NAME_DATA_MAPPING_RULE except for a lowercase first letter, so
     * String.equals treats them as different.
     */
    public static final String MODULE_ID = "dataMappingRule";

    /**
     * Inherits all constants of EntityConstants.EditingStatus and declares none.
     */
    public interface EditingStatus extends EntityConstants.EditingStatus{
    }

    /**
     * Inherits all constants of EntityConstants.DocStatus and declares none.
     */
    public interface DocStatus extends EntityConstants.DocStatus{
    }

    /**
     * Empty and without a parent, so it provides no constants.
     */
    public interface WorkflowStatus {

    }
}
