package com.core.cbx.system.data.mapper;

import java.util.List;
import java.util.Map;

/**
 * Each returned map is one result row; keys depend on the mapped statement.
 */
public interface AprvProfileMapper {
	/**
	 * To retrieve the distinct approval type ids for the given templates.
	 * @param templateIds
	 */
	List<Map> getDistinctAprvTypeId(List<String> templateIds);
}
