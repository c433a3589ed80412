/*
 * Mutable value object for one document a user accessed: its module, id, version, reference
 * number, description and access time. Equality and hash code both use all six fields, so records
 * compare by content; RecentAccessManager stores lists of them as XML.
 */
package com.core.cbx.doc;

import com.core.cbx.common.type.DateTime;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Recent accessed document record.
 * 
 * 
 */
public class Recent {

    private String moduleId;

    private String docId;

    private Integer docVersion;

    private String refNo;

    private String desc;

    /**
     * Both constructors set this to the current time; the no-argument constructor leaves every
     * other field null.
     */
    private DateTime accessTime;

    public Recent() {
        this.accessTime = DateTime.now();
    }

    public Recent(String moduleId, String docId, Integer docVersion, String refNo, String desc) {
        this.moduleId = moduleId;
        this.docId = docId;
        this.docVersion = docVersion;
        this.refNo = refNo;
        this.desc = desc;
        this.accessTime = DateTime.now();
    }

    /**
     * @return the moduleId
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * @param moduleId
     *            the moduleId to set
     */
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * @return the docId
     */
    public String getDocId() {
        return docId;
    }

    /**
     * @param docId
     *            the docId to set
     */
    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * @return the refNo
     */
    public String getRefNo() {
        return refNo;
    }

    /**
     * @param refNo
     *            the refNo to set
     */
    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc
     *            the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return the accessTime
     */
    public DateTime getAccessTime() {
        return accessTime;
    }

    /**
     * @param accessTime
     *            the accessTime to set
     */
    public void setAccessTime(DateTime accessTime) {
        this.accessTime = accessTime;
    }

    /**
     * @return the docVersion
     */
    public Integer getDocVersion() {
        return docVersion;
    }

    /**
     * @param docVersion
     *            the docVersion to set
     */
    public void setDocVersion(Integer docVersion) {
        this.docVersion = docVersion;
    }

    /**
     * Compares fields null-safely, so two nulls match. Because accessTime is included, two records
     * for the same document and version that were accessed at different times are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Recent)) {
            return false;
        }
        Recent recent = (Recent) obj;
        if (ObjectUtils.equals(getAccessTime(), recent.getAccessTime())
            && ObjectUtils.equals(getDesc(), recent.getDesc())
            && ObjectUtils.equals(getDocId(), recent.getDocId())
            && ObjectUtils.equals(getDocVersion(), recent.getDocVersion())
            && ObjectUtils.equals(getModuleId(), recent.getModuleId())
            && ObjectUtils.equals(getRefNo(), recent.getRefNo())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Recent [accessTime=" + accessTime + ", desc=" + desc + ", docId=" + docId
            + ", docVersion=" + docVersion + ", moduleId=" + moduleId + ", refNo=" + refNo + "]";
    }

    /**
     * Appends the same six fields that equals compares, so equal records hash alike. Changing any
     * field changes the hash, so a record must not be modified while it is held in a hash-based
     * set or used as a map key.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(getAccessTime()).append(getDesc()).append(
            getDocId()).append(getDocVersion()).append(getModuleId()).append(getRefNo())
            .toHashCode();
    }

}
