package com.core.cbx.security.condition;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.user.CntUser;

/**
 * The CNT Condition component is to let the CNT platform determine whether a user has permission to access resources (document/function/page/etc) based on a condition.
 *
 */
public interface Condition {
	
	/**
	 * The condition ID.
	 * @return condition ID
	 */
	public String getId();

	/**
	 * The condition name
	 * @return name of condition
	 */
	public String getName();

	/**
	 * The condition domain ID.
	 * <p>
	 * The <i>domainId</i> is to group the conditions.
	 * 
	 * @return mapped <i>domainId</i>
	 */
	public String getDomainId();
	
	/**
	 * <p>
	 * Determine whether a user has permission to access resources (document/function/page/etc) based on current condition.
	 * 
	 * @param user
	 *            the user login information
	 * @param docEntity
	 *            optional document, could be null
	 * @return true, if condition is matched, otherwise this method will return false
	 */
	public boolean isMatched(CntUser user, DynamicEntity docEntity);

	/**
	 * determine whether a user entity has permission to access resources (document/function/page/etc) based on current condition.
	 * 
	 * @param userEntity
	 * @param docEntity
	 * @return true, if condition is matched, otherwise this method will return false
	 */
	public boolean isMatched(DynamicEntity userEntity, DynamicEntity docEntity);
	
	
	/**
	 * The expression used to compute whether condition is matched.
	 * @return CoreEL expression
	 */
	public String getExpression();

}
