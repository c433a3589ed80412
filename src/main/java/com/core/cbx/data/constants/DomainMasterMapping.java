/*
 * Names the DomainMasterMapping entity and its field keys, which include ownerDomainId,
 * externalDomainId, externalPartyId and externalPartyType. Its WorkflowStatus declares NEW =
 * "new", the same string as in DomainGroup, while EditingStatus and DocStatus only re-expose
 * EntityConstants values.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DomainMasterMapping {
    String ENTITY_NAME_DOMAIN_MASTER_MAPPING = "DomainMasterMapping";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    String DOC_STATUS = "docStatus";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String EXTERNAL_DOMAIN_ID = "externalDomainId";
    String EXTERNAL_PARTY_ID = "externalPartyId";
    String EXTERNAL_PARTY_TYPE = "externalPartyType";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    /**
     * OWNER_DOMAIN_ID, DOMAIN_ID and EXTERNAL_DOMAIN_ID are three separate keys.
     */
    String OWNER_DOMAIN_ID = "ownerDomainId";
    String REVISION = "revision";
    String STATUS = "status";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VERSION = "version";

    String MODULE_ID = "domainMasterMapping";


     interface EditingStatus extends EntityConstants.EditingStatus {
     }

     interface DocStatus extends EntityConstants.DocStatus {
     }

    interface WorkflowStatus {
        String NEW = "new";
    }
}
