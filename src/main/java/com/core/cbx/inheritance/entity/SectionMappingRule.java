package com.core.cbx.inheritance.entity;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.security.condition.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * One section-level mapping that holds field rules and nested section rules, forming a tree under
 * the rule's root section.
 */
public class SectionMappingRule {

    public static final String TYPE = "Section";

    public static final String STRATEGY_MULTIPLE = "Multiple";
    public static final String STRATEGY_AGGREGATION = "Aggregation";
    public static final String STRATEGY_REFERENCE = "Reference";
    public static final String STRATEGY_COPY = "Copy";

    /**
     * Marks the root section; it contains no separator, so its derived name equals the id.
     */
    public static final String SECTION_ID_ROOT = "$Root";

    public static final String PATH_SEPARATOR = ".";

    private String parentSectionMappingId;

    private String sectionMappingId;

    // its value is equal to SECTION_ID_ROOT if this section is root
    private String sourceSectionId;
    private String sourceSectionName;

    private String destinationSectionName;
    private String destinationSectionId;

    private List<FieldMappingRule> fieldMappingRules;

    private List<SectionMappingRule> sectionMappingRules;

    /**
     * if this section has parent section, this value is null.
     */
    private EntityDefinition sourceEntityDef;

    /**
     * if this section has parent section, this value is null.
     */
    private EntityDefinition destinationEntityDef;

    /**
     * The condition used to filter source section entities. When applying data
     * mapping rules, only there are source section entities match this
     * condition, can destinationSectionEntity be generated.
     * <p>
     * if this value is null, then, all source section entities will match this
     * filter.
     */
    private Condition mappingCondition;

    /**
     * 1, base on built-in destination key field, if destinationSectionEntity
     * has same value with the built-in key field, then,
     * destinationSectionEntity will be updated with source section entity; 2,
     * otherwise, this source section entity will be ignored.
     * <p>
     * 1, base on financial root LID, destinationSectionEntity will be generated
     * only if source section entity contains same root LID with those existing
     * entities in destination section if any. 2, source section entity which
     * have been used to create destinationSectionEntity, will not used reused.
     * <p>
     * 1, base on built-in source/destination key field. Destination section
     * entity will be updated if they have same value as the source key field
     * has. 2, source section entity will not be ignored.
     */
    private String strategy;

    /**
     * Set and read only through its accessors here.
     */
    private String desSectionType;

    /**
     * Creates the child list on first use, so getSectionMappingRules returns null for a section
     * that has no children.
     */
    public void addSectionMappingRule(SectionMappingRule smrObj) {
        if (sectionMappingRules == null) {
            sectionMappingRules = new ArrayList<SectionMappingRule>();
        }
        sectionMappingRules.add(smrObj);
    }

    /**
     * Creates the field list on first use, so getFieldMappingRules returns null when no field rule
     * was added.
     */
    public void addFieldMappingRule(FieldMappingRule fmrObj) {
        if (fieldMappingRules == null) {
            fieldMappingRules = new ArrayList<FieldMappingRule>();
        }
        fieldMappingRules.add(fmrObj);
    }

    public String getParentSectionMappingId() {
        return parentSectionMappingId;
    }

    public void setParentSectionMappingId(String parentSectionMappingId) {
        this.parentSectionMappingId = parentSectionMappingId;
    }

    public String getSectionMappingId() {
        return sectionMappingId;
    }

    public void setSectionMappingId(String sectionMappingId) {
        this.sectionMappingId = sectionMappingId;
    }

    public String getSourceSectionId() {
        return sourceSectionId;
    }

    public String getSourceSectionName() {
        return sourceSectionName;
    }

    public String getDestinationSectionName() {
        return destinationSectionName;
    }

    /**
     * Keeps sourceSectionName in step with the id, taking the last path part; for example
     * "header.items" gives "items".
     */
    public void setSourceSectionId(String sourceSectionId) {
        this.sourceSectionId = sourceSectionId;
        this.sourceSectionName = sourceSectionId;
        if (sourceSectionId != null && sourceSectionId.contains(PATH_SEPARATOR)) {
            this.sourceSectionName = sourceSectionId.substring(sourceSectionId.lastIndexOf(PATH_SEPARATOR)+1);
        }
    }

    public String getDestinationSectionId() {
        return destinationSectionId;
    }

    /**
     * Keeps destinationSectionName in step with the id, taking the last path part; a null id gives
     * a null name.
     */
    public void setDestinationSectionId(String destinationSectionId) {
        this.destinationSectionId = destinationSectionId;
        this.destinationSectionName = destinationSectionId;
        if (destinationSectionId != null && destinationSectionId.contains(PATH_SEPARATOR)) {
            this.destinationSectionName = destinationSectionId.substring(destinationSectionId.lastIndexOf(PATH_SEPARATOR)+1);
        }
    }

    public List<FieldMappingRule> getFieldMappingRules() {
        return fieldMappingRules;
    }

    public void setFieldMappingRules(List<FieldMappingRule> fieldMappingRules) {
        this.fieldMappingRules = fieldMappingRules;
    }

    public List<SectionMappingRule> getSectionMappingRules() {
        return sectionMappingRules;
    }

    public void setSectionMappingRules(List<SectionMappingRule> sectionMappingRules) {
        this.sectionMappingRules = sectionMappingRules;
    }

    public EntityDefinition getSourceEntityDef() {
        return sourceEntityDef;
    }

    public void setSourceEntityDef(EntityDefinition sourceEntityDef) {
        this.sourceEntityDef = sourceEntityDef;
    }

    public EntityDefinition getDestinationEntityDef() {
        return destinationEntityDef;
    }

    public void setDestinationEntityDef(EntityDefinition destinationEntityDef) {
        this.destinationEntityDef = destinationEntityDef;
    }

    public Condition getMappingCondition() {
        return mappingCondition;
    }

    public void setMappingCondition(Condition mappingCondition) {
        this.mappingCondition = mappingCondition;
    }

    public String getStrategy() {
        return strategy;
    }

    /**
     * Expected to be one of the STRATEGY constants; the value is not checked here.
     */
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getDesSectionType() {
        return desSectionType;
    }

    public void setDesSectionType(String desSectionType) {
        this.desSectionType = desSectionType;
    }

}
