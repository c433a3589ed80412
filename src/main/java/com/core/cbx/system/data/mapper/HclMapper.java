package com.core.cbx.system.data.mapper;

import java.util.List;
import java.util.Map;

public interface HclMapper {
	
	/**
	 * An interface field, so implicitly public static final; used as a key name for node rows.
	 */
	String FIELD_HCL_NODE_ID = "hclNodeId";
	/**
	 * To get the user's personal hcl node data
	 * @param userid
	 * @return
	 */
	List<Map<String, ?>> getPersonalHclNodes(String userid);

	/**
	 * To get user's hcl node data
	 * @param userId
	 * @return
	 */
	List<Map<String, ?>> getUserHclNodes(String userId);
}
