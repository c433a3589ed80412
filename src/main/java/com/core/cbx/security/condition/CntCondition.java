package com.core.cbx.security.condition;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.user.CntUser;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The resource access condition component.
 * <p>
 * The condition is matched by evaluating its CoreEL expression against the user and an optional document.
 *
 */
public class CntCondition extends BaseCondition {
	
	/**
	 * Shared condition whose expression is the literal "$ANY"; it is mutable, so a later
	 * setExpression call changes it for every user of it.
	 */
	public static final CntCondition $ANY = new CntCondition();
	
	static {
		$ANY.setExpression("$ANY");
	}
	
	private final CNTLogger logger = LogFactory.getLogger(CntCondition.class);

	private String expression;

	/**
	 * The expression used to compute whether condition is matched.
	 * @return CoreEL expression
	 */
	@Override
	public String getExpression() {
		return expression;
	}

	/***
	 * Set the expression used to compute whether condition is matched.
	 * @param expression - expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public boolean isMatched(CntUser user, DynamicEntity docEntity) {
		// A null user is passed on as a null user entity rather than rejected, so the expression
		// is evaluated without a user.
		return isMatched((user != null ? user.getUserEntity() : (DynamicEntity) null),docEntity);
	};
	
	@Override
	public boolean isMatched(DynamicEntity userEntity, DynamicEntity docEntity) {
		// A null user entity is allowed through; only a non-null entity of another type is
		// refused.
		if (null != userEntity && !"User".equals(userEntity.getEntityName())) {
			return false;  //only entities of type "User" are supported.
		}
		ExpressionContext ctx = new ExpressionContext(docEntity);
		ctx.setUser(userEntity);
		try {
			// Any ExpressionException is logged and turns into false, so a broken expression
			// denies instead of throwing.
			boolean value = CoreEL.evaluateBoolean(expression, ctx);
			logger.debug("Expression: " + expression + " " + value);
			return value;
		} catch (ExpressionException e) {
			logger.warn("010001", "Exception occur when evaluate the expression: " + expression + ", ID : " + getId() );
		}
		return false;
	};

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
