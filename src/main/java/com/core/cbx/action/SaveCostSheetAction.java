package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveCostSheet;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.CostSheetUpdateWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Save cost sheet to document
 */
public class SaveCostSheetAction extends BaseAction<SaveCostSheet> implements Transactional {
	
	public static final String VQ_COST_SUMMARYS = "vqCostSummarys";

	/**
	 * Locks the cost sheet, applies it to the document, saves it, then rebuilds the document's
	 * vqCostSummarys from the database. RETURN_CODE is 1 when the lock is not granted, 2 when the
	 * cost sheet is not the latest revision, and 0 on success.
	 */
	@Override
	protected void process(SaveCostSheet actionContext) throws ActionException {
		
		DynamicEntity costSheet = actionContext.getCostSheet();
		DynamicEntity doc = actionContext.getDoc();
		if (!lockDoc(costSheet)) {
			actionContext.setResult("RETURN_CODE", "1");		    
		    return;
		}
		
		if (! DynamicEntityModel.isDocLatestRevision(costSheet)) {
			// The lock is already held here, so it must be released on this early return; the
			// finally block below only covers the try.
			unlockDoc(costSheet);
			actionContext.setResult("RETURN_CODE", "2");
			return;
		}
		
		try{
		
			CostSheetUpdateWorkerAction costSheetUpdateWorkerAction = new CostSheetUpdateWorkerAction(doc, costSheet);
			costSheetUpdateWorkerAction.execute();
			
			SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(costSheet);
			saveDocWorkerAction.execute();
			
			Collection<DynamicEntity> vqCostSheetList = doc.getEntityCollection(VQ_COST_SUMMARYS);
			//vqCostSheetList might doesn't exist and that is null pointer. So we create if doesn't exist.
			if (vqCostSheetList == null) {
				vqCostSheetList = new ArrayList<DynamicEntity>();
				doc.put(VQ_COST_SUMMARYS, vqCostSheetList);
			}
			//query the CostSheet from database
			Criterion costSheetCriterion = new Criterion("CostSheet");
			costSheetCriterion.addRestriction(Restriction.and(Restriction.eq("docId", doc.getId())));
			costSheetCriterion.addRestriction(Restriction.and(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId())));
			List<DynamicEntity> costSheetList = DynamicEntityModel.findEntities(costSheetCriterion, true);
			//loop the vQ-Cost Sheet list to check whether the cost sheet is deleted indicator is true or not. 
			//If yes, we should mark the corresponding cost sheet in DB as deleted.
			for (DynamicEntity vqCostSheet:vqCostSheetList) {
				if (vqCostSheet.isDeletedEntity()) {
					for (DynamicEntity costSheetInDb : costSheetList) {
						if (StringUtils.equals(vqCostSheet.getId(), costSheetInDb.getId())) {
							// Only entries flagged deleted in the document's list are marked. A
							// deleted entry with no matching id in the database has nothing to
							// mark.
							costSheetInDb.setDeletedEntity();
						}
					}
				}
			} 
			//After mark deleted flag to corresponding cost sheet in db, we replace the vqCostSheet list in doc with DB one.
			vqCostSheetList.clear();
			vqCostSheetList.addAll(costSheetList);
			// Evicts the cached document so later reads do not reuse the copy held before this
			// change.
			DynamicEntityCacheManager.remove(doc);				
			
		} catch (DataException e) {
			throw new ActionException("000014", e);
		} finally {
			// Runs on success and on DataException, so the lock is always released once the try
			// has been entered.
			unlockDoc(costSheet);
		}

		actionContext.setResult("RETURN_CODE", "0");
		actionContext.setResult("docEntity", costSheet);
	}
	
	private boolean lockDoc(DynamicEntity doc) throws ActionException {
		LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
		lockWorker.execute();
		return lockWorker.isResult();
	}
	
	private void unlockDoc(DynamicEntity doc) throws ActionException {
		UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
		unlockWorker.execute();
	}
}
