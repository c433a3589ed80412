package com.core.cbx.data.serializer.entity;

/**
 * A row of the serialized content storage table: the Java-serialized bytes of one entity
 * (targetEntity, targetId) at a given revision.
 */
public class SerializedEntity {

    private String id;

    private String domainId;

    /**
     * Entity name of the serialized entity.
     */
    private String targetEntity;

    /**
     * Id of the serialized entity.
     */
    private String targetId;

    /**
     * Revision of the serialized entity when it was stored.
     */
    private Long targetRevision;

    /**
     * Whether the stored entity was loaded with all its fields, children and linked entities.
     */
    private boolean fullEntity;

    private byte[] serializedContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * A Long, so it may be null. When it differs from the entity's current revision, the bytes
     * were stored at another revision.
     */
    public Long getTargetRevision() {
        return targetRevision;
    }

    public void setTargetRevision(Long targetRevision) {
        this.targetRevision = targetRevision;
    }

    public boolean isFullEntity() {
        return fullEntity;
    }

    public void setFullEntity(boolean fullEntity) {
        this.fullEntity = fullEntity;
    }

    /**
     * The array is held and returned as given, not copied, so a caller's changes to it show in
     * this row.
     */
    public byte[] getSerializedContent() {
        return serializedContent;
    }

    public void setSerializedContent(byte[] serializedContent) {
        this.serializedContent = serializedContent;
    }
}
