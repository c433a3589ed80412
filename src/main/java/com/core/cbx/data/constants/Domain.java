/*
 * Names the Domain entity with four related entity names (Attachment, Attribute, History, Image)
 * and the keys for their fields. Keys such as domainAttachments, domainAttributes and domainImages
 * are spelled in the plural, while attachment, key and value are singular. MODULE_ID is "domain",
 * the entity name with a lower-case first letter. The nested status interfaces re-expose
 * EntityConstants values, and WorkflowStatus is empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Domain {

    String ENTITY_NAME_DOMAIN = "Domain";
    String ENTITY_NAME_DOMAIN_ATTACHMENT = "DomainAttachment";
    String ENTITY_NAME_DOMAIN_ATTRIBUTE = "DomainAttribute";
    String ENTITY_NAME_DOMAIN_HISTORY = "DomainHistory";
    String ENTITY_NAME_DOMAIN_IMAGE = "DomainImage";

    String ATTACHMENT = "attachment";
    String ATTACHMENT_TYPE = "attachmentType";
    String CATEGORY = "category";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    String DESCRIPTION = "description";
    String DOC_REVISION = "docRevision";
    String DOC_STATUS = "docStatus";
    String DOC_VERSION = "docVersion";
    /**
     * Three of the four related entity names have a plural key that matches by spelling
     * (domainAttachments for DomainAttachment, and so on); DomainHistory has none, and nothing in
     * this interface links a key to its entity name.
     */
    String DOMAIN_ATTACHMENTS = "domainAttachments";
    String DOMAIN_ATTRIBUTES = "domainAttributes";
    String DOMAIN_ID = "domainId";
    String DOMAIN_IMAGES = "domainImages";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String FIELD_ID = "fieldId";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String IMAGE_TYPE= "imageType";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS ="integrationStatus";
    String INTERNAL_SEQ_NO = "internalSeqNo";
    String IS_FOR_REFERENCE = "isForReference";
    String IS_LATEST = "isLatest";
    String ITEM_ENTITY_NAME = "itemEntityName";
    String ITEM_ID = "itemId";
    String ITEM_REVISION = "itemRevision";
    String KEY = "key";
    String LEVELS = "levels";
    String NAME = "name";
    String OPERATION = "operation";
    String PARENT_ID = "parentId";
    /**
     * PARENT_PATH ("parentPath") and PATH are separate keys, just as PARENT_ID and ID are.
     */
    String PARENT_PATH = "parentPath";
    String PATH = "path";
    String REF_NO = "refNo";
    String REF_VALUE = "refValue";
    String REVISION = "revision";
    String STATUS = "status";
    String SYS_REF_NO = "sysRefNo";
    String TYPE = "type";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VALUE = "value";
    String VALUE_AFTER = "valueAfter";
    String VALUE_BEFORE = "valueBefore";
    String VERSION = "version";

    String MODULE_ID =  "domain";


 interface EditingStatus extends EntityConstants.EditingStatus {
 }

 interface DocStatus extends EntityConstants.DocStatus {
 }

 interface WorkflowStatus {
 }
}
