/*
 * Wraps a rule entity so that its rule type doubles as its priority, which lets LSCAgenda rank
 * DENY above ALLOW above NONE.
 */
package com.core.cbx.security.rbes;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.rbes.EntityRule;
import com.core.cbx.rbes.PrioritizeRule;

/**
 * 
 * An entity based rule whose priority is its access type.
 *
 */
public class LSCRule extends EntityRule implements PrioritizeRule {
	
	/**
	 * The ordinals 0, 1 and 2 are the rule type values.
	 */
	public enum AccessType {
		NONE, 
		ALLOW, 
		DENY;
	};

	public LSCRule(DynamicEntity entity) {
		super(entity);
	}
	
	public LSCRule(EntityRule rule) {
		super(rule.getEntity());
	}

	@Override
	public int getPriority() {
		return this.getType();
	}
}
