/*
 * Serializable holder of one access object's id and its action, UI, entity and data rule arrays,
 * exposed as public fields.
 */
package com.core.cbx.security.acl;

import java.io.Serializable;

public class AccessObjRule implements Serializable {
    private static final long serialVersionUID = 1L;
    public String             accessObjId;
    public Rule[]             actionRules;
    public Rule[]             uiRules;
    public Rule[]             entityRules;
    public Rule[]             dataRules;
}
