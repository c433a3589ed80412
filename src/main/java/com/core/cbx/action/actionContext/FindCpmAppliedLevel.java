package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

/**
 * Holds the module code for a CPM lookup, either given directly or resolved from a reference
 * document's entity name at construction.
 */
public class FindCpmAppliedLevel extends BaseActionContext {

    private String module = null;

    public FindCpmAppliedLevel(DynamicEntity refDoc) {
	super("system", "system", 1, refDoc);

	try {
	    // On DataException the failure is only logged at debug level, and module stays null.
	    module = EntityDefManager.getModuleCodeByEntityName(refDoc.getEntityName());
	} catch (DataException e) {
	    logger.debug(String.format(DEBUG_MESSAGE, refDoc.getEntityName()));
	}

    }

    public FindCpmAppliedLevel(String module) {
	super("system", "system", 1);
	this.module = module;
    }

    public String getModule() {
	return module;
    }

    private static final String DEBUG_MESSAGE = "could not find module for entity name %s";
    /**
     * Instance field initializers run before the constructor body, so the logger is ready even
     * though it is declared below the constructor.
     */
    private final CNTLogger logger = LogFactory.getLogger(FindCpmAppliedLevel.class);
}
