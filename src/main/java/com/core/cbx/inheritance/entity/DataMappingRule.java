/*
 * Describes one data mapping: its id, name, description, activation flag, status and effective
 * date, the source and destination entity names and versions, the root section rule, and an
 * optional list of customized processor entries. TransformProcessor reads the processor entries to
 * build its pipeline stages. When no entry yields a main stage, it passes this whole rule to the
 * default processor as its rule content.
 */
package com.core.cbx.inheritance.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataMappingRule {

    private String mappingId;
    private String mappingName;
    private String description;
    private boolean isActivated;
    private String sourceEntityName;
    private String destinationEntityName;
    private int sourceEntityVersion;
    private int destinationEntityVersion;
    private int status;
    private Date effectiveDate;
    /**
     * Root of the tree of section rules, each of which holds its own field rules and child
     * sections.
     */
    private SectionMappingRule rootSectionMappingRule;
    /**
     * May be null; addProcessor creates it on the first add, and TransformProcessor treats null as
     * an empty list.
     */
    private List<CustomizedProcessor> customizedProcessor;

    public String getMappingId() {
        return mappingId;
    }

    public void setMappingId(String mappingId) {
        this.mappingId = mappingId;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public String getDestinationEntityName() {
        return destinationEntityName;
    }

    public void setDestinationEntityName(String destinationEntityName) {
        this.destinationEntityName = destinationEntityName;
    }

    public int getSourceEntityVersion() {
        return sourceEntityVersion;
    }

    public void setSourceEntityVersion(int sourceEntityVersion) {
        this.sourceEntityVersion = sourceEntityVersion;
    }

    public int getDestinationEntityVersion() {
        return destinationEntityVersion;
    }

    public void setDestinationEntityVersion(int destinationEntityVersion) {
        this.destinationEntityVersion = destinationEntityVersion;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public SectionMappingRule getRootSectionMappingRule() {
        return rootSectionMappingRule;
    }

    public void setRootSectionMappingRule(SectionMappingRule rootSectionMappingRule) {
        this.rootSectionMappingRule = rootSectionMappingRule;
    }

    /**
     * Returns the stored list itself, or null, so adding to the returned list changes this rule.
     */
    public List<CustomizedProcessor> getCustomizedProcessor() {
        return customizedProcessor;
    }

    /**
     * Replaces the whole list; later addProcessor calls append to the list passed here.
     */
    public void setCustomizedProcessor(List<CustomizedProcessor> customizedProcessor) {
        this.customizedProcessor = customizedProcessor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Entries keep their insertion order, and that order matters because TransformProcessor keeps
     * only the last entry of each type.
     */
    public void addProcessor(CustomizedProcessor processor) {
        if (customizedProcessor == null) {
            customizedProcessor = new ArrayList<CustomizedProcessor>();
        }
        customizedProcessor.add(processor);
    }
}
