/*
 * Turns an ordered rule list into an access decision by taking the type of its last rule, or DENY
 * when the list is empty.
 */
package com.core.cbx.security.rbes;

import com.core.cbx.rbes.ExecutionEngine;
import com.core.cbx.rbes.Rule;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class implement how to execute priority list
 * 
 *
 */
public class LSCExecutionEngine implements ExecutionEngine {

	public Object execute(List<Rule> rules) {
		Object result = LSCRule.AccessType.DENY;
		synchronized (rules){
			if(CollectionUtils.isNotEmpty(rules)){
				// The last rule's type is used as an index into AccessType, so it must be 0, 1 or
				// 2.
				result = LSCRule.AccessType.values()[rules.get(rules.size()-1).getType()];
			}
		}
		return result;
	}

}
