/*
 * Builds the cost sheets for a document with the builder registered for its entity name and
 * recalculates each sheet that is not deleted. Existing sheets that the calculation changed are
 * removed from the entity cache, and then every remaining sheet is saved. An entity with no
 * builder is left untouched. A DataException becomes ActionException 010058, while
 * ActionExceptions from the update or save step pass through unchanged.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.costing.builder.CostSheetBuilder;
import com.core.cbx.costing.builder.CostSheetBuilderFactory;
import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.LogFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CostSheetInitUpdateAndSaveWorkerAction implements WorkerAction {

	private static final CNTLogger LOGGER = LogFactory
			.getLogger(CostSheetInitUpdateAndSaveWorkerAction.class);

	private final DynamicEntity doc;

	public CostSheetInitUpdateAndSaveWorkerAction(DynamicEntity doc) {
		this.doc = doc;
	}

	public void execute() throws ActionException {
		try {
			CostSheetBuilder builder = CostSheetBuilderFactory.getInstance()
					.getCostSheetBuilder(doc.getEntityName());// 获取CostSheetBuilder
			// With no builder for this entity nothing is built, calculated or saved.
			if (builder != null) {
				// A new document gets its id now, as its save would give it, so that its sheets name it.
				if (StringUtils.isEmpty(doc.getId())) {
					doc.setId(UUIDGenerator.getUUID());
				}
				List<DynamicEntity> costSheets = builder.build(doc);// 建立CostSheet
				for (DynamicEntity costSheet : costSheets) {
					// Deleted sheets are neither recalculated nor saved.
					if (costSheet.isDeletedEntity()) {
						continue;
					}
					CostSheetUpdateWorkerAction costSheetUpdateWorkerAction = new CostSheetUpdateWorkerAction(
							doc, costSheet);
					costSheetUpdateWorkerAction.execute();// 更新CostSheet
					// Only sheets that already exist and were modified are evicted; new sheets are
					// saved without touching the cache.
					if (!costSheet.isNewEntity() && costSheet.isModifiedEntity()) {
						DynamicEntityCacheManager.remove(costSheet);
					}
					// Each sheet is saved by itself, right after its own calculation.
					new SaveDocWorkerAction(costSheet).execute();
				}
			}
		} catch (DataException e) {
			throw new ActionException("010058",e);
		}
	}
}
