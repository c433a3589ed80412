/*
 * Holds the data for one transformation run: the source entities, the destination entity with its
 * name and version, a result list, and a list of entities created during the run. Processor
 * handlers receive this object and read and write it, and its getters return the stored lists
 * themselves.
 */
package com.core.cbx.inheritance.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

public class DataMappingContainer {

    private String dstEntName;
    private int dstEntVersion;
    private List<DynamicEntity> sourceEntityList;
    private DynamicEntity destinationEntity;
    private List<DynamicEntity> resultObjectList;
    /**
     * Stays null until the first addNewEntity call.
     */
    private List<DynamicEntity> newEntityList;

    /**
     * Creates the list on the first call, then appends the entity as given, with no check for null
     * or duplicates.
     */
    public void addNewEntity(DynamicEntity ent) {
        if (newEntityList == null) {
            newEntityList = new ArrayList<DynamicEntity>();
        }
        newEntityList.add(ent);
    }

    /**
     * Returns null if addNewEntity was never called, otherwise the live list.
     */
    public List<DynamicEntity> getNewEntityList() {
        return newEntityList;
    }

    public String getDstEntName() {
        return dstEntName;
    }

    public void setDstEntName(String dstEntName) {
        this.dstEntName = dstEntName;
    }

    public int getDstEntVersion() {
        return dstEntVersion;
    }

    public void setDstEntVersion(int dstEntVersion) {
        this.dstEntVersion = dstEntVersion;
    }

    public List<DynamicEntity> getSourceEntityList() {
        return sourceEntityList;
    }

    public void setSourceEntityList(List<DynamicEntity> sourceEntityList) {
        this.sourceEntityList = sourceEntityList;
    }

    public DynamicEntity getDestinationEntity() {
        return destinationEntity;
    }

    public void setDestinationEntity(DynamicEntity destinationEntity) {
        this.destinationEntity = destinationEntity;
    }

    public List<DynamicEntity> getResultObjectList() {
        return resultObjectList;
    }

    public void setResultObjectList(List<DynamicEntity> resultObjectList) {
        this.resultObjectList = resultObjectList;
    }
}
