package com.core.cbx.costing.builder;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.List;

/**
 * Cost sheet builder
 * 
 */
public interface CostSheetBuilder {

	/**
	 * return new created costSheets which not exists for the doc
	 * 
	 * @param doc
	 * @return
	 * @throws DataException
	 */
	public List<DynamicEntity> build(DynamicEntity doc) throws DataException;

}
