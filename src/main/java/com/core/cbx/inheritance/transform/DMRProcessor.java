package com.core.cbx.inheritance.transform;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.inheritance.entity.DataMappingContainer;
import com.core.cbx.security.user.CntUser;

/**
 * One data mapping step. The handlers set the container and call processTransform for the main
 * stage, or processUpdate for the pre and post stages. Customized implementations are created by
 * class name and need a public no-argument constructor.
 */
public interface DMRProcessor
{

	/**
	 * @return the container set by the handler, or null before it was set
	 */
	DataMappingContainer getContainer();

	/**
	 * @param dmContainer the container of the transformation in progress
	 */
	void setContainer(DataMappingContainer dmContainer);

	/**
	 * Maps one source entity onto the destination entity.
	 * 
	 * @param seo source entity
	 * @param deo destination entity
	 * @return the resulting destination entity
	 * @throws Exception any failure of the mapping
	 */
	DynamicEntity processTransform(DynamicEntity seo, DynamicEntity deo) throws Exception;

	/**
	 * Updates one entity in place.
	 * 
	 * @param des the entity to update
	 * @throws Exception any failure of the update
	 */
	void processUpdate(DynamicEntity des) throws Exception;

	/**
	 * @param content the rule content: a template text or bytes for customized processors, the
	 *            DataMappingRule for the default processor
	 */
	void setRuleContent(Object content);

	/**
	 * @param user the user the transformation runs for
	 */
	void setUser(CntUser user);
}
