package com.core.cbx.relateddoc;

/**
 * Points to one related document by its entity name and id.
 */
public class RelatedDocReference {

    private final String entityName;

    private final String id;

    /**
     * Both values are stored as given; neither is checked for null or blank.
     */
    public RelatedDocReference(String entityName, String id) {
        this.entityName = entityName;
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getId() {
        return id;
    }
}
