/*
 * Resolves reference document ids for CPM tasks from a given document.
 */
package com.core.cbx.trigger;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

public interface CpmTaskRefDocIdFinder
{
	public List<String> findRefDocId(DynamicEntity doc);
}
