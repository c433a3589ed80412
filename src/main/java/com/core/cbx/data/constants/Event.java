/*
 * Names the Event entity and its field keys, such as eventType, actionId, sourceId and the
 * valueBefore/valueAfter pair. Unlike the other constants interfaces, it declares no MODULE_ID.
 * Its EditingStatus and DocStatus only re-expose EntityConstants values, and WorkflowStatus is
 * empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Event {
    String ENTITY_NAME_EVENT = "Event";
    String ACTION_ID = "actionId";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    String DOC = "doc";
    String DOC_ID = "docId";
    String DOMAIN_ID = "domainId";
    String ENTITY_NAME = "entityName";
    String ENTITY_VERSION = "entityVersion";
    String EVENT_TYPE = "eventType";
    String ID = "id";
    String NO_ARCHIVE = "noArchive";
    String NO_NOTIFICATION = "noNotification";
    String REVISION = "revision";
    String SOURCE_ID = "sourceId";
    String VALUE_AFTER = "valueAfter";
    String VALUE_BEFORE = "valueBefore";


     interface EditingStatus extends EntityConstants.EditingStatus {
     }

     interface DocStatus extends EntityConstants.DocStatus {
     }

    interface WorkflowStatus {
    }
}
