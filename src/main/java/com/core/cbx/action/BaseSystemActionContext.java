package com.core.cbx.action;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * An Action is the heart of the Entity Engine. It is the controller of what does and not does from the presentation or integration layer
 * side and delegates data to business entities. It spins us the five components of the MVC code base: The Model(Entity), the Service
 * (ActionContext), the View(Presentation module), the Validation(Action) and the Security(Authorisation and Authenication)
 * <p>
 * This class defines the basic factors needed for a System Action: Access object type and object ID. During construction, Access
 * Object Type and Access Object ID are assigned "system", for which action ACL checking is skipped.
 * </p>
 * 
 */
public abstract class BaseSystemActionContext extends BaseActionContext {

    /**
     * Creates a BaseSystemActionContext object to represent general system no-model action
     */
    public BaseSystemActionContext() {
        // Type and id are both "system", so BaseAction skips ACL checking for these contexts.
        super("system", "system", 1);
    }

    /**
     * Creates a BaseSystemActionContext object given a document entity
     * 
     * @param doc
     *        the document entity
     */
    public BaseSystemActionContext(DynamicEntity doc) {
        // ACL is skipped even when a doc is present, because the system check comes before the doc
        // check. Validation of the doc still runs.
        super("system", "system", 1, doc);
    }

}
