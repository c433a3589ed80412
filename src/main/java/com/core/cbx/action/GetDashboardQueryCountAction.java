/*
 * Supplies dashboard navigation entries with query counts cached per user. Without a navigation
 * entry id, it returns every module in the user's navigation list, with each eligible entry
 * annotated with its cached count and last update time; no counts are recomputed on this path.
 * With an id, it recomputes that one entry's view count, saves it to the QueryCountCache record
 * under a document lock, reloads the record, and returns the entry.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetDashboardQueryCount;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.LoadDocWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.util.NaviUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GetDashboardQueryCountAction extends BaseAction<GetDashboardQueryCount>{

	@Override
	protected void process(GetDashboardQueryCount actionContext) throws ActionException {
		if(StringUtils.isEmpty(actionContext.getNaviEntryId())){
			retrieveAllCount(actionContext);
		}else{
			retrieveSelectedEntry(actionContext);
		}
	}

	private void retrieveAllCount(GetDashboardQueryCount actionContext)  throws ActionException {
		try {
			Criterion c = new Criterion("QueryCountCache");
			c.addRestriction(Restriction.eq("domainId",
					AuthenticationUtil.getUserCurrentDomainId()));
			c.addRestriction(Restriction.eq("workingDomainId",
					AuthenticationUtil.getUserWorkingDomainId()));
			c.addRestriction(Restriction.eq("userId", AuthenticationUtil.getUser().getId()));
			List<DynamicEntity> qcCaches = DynamicEntityModel.findEntities(c,false);
			Map<String, DynamicEntity> mQcCache = new HashMap<String, DynamicEntity>();
			for(DynamicEntity qcCache : qcCaches){
				// If several cache rows share a naviEntryId, the last one returned wins.
				mQcCache.put(qcCache.getString("naviEntryId"),qcCache);
			}
			List<DynamicEntity> naviModules = NaviUtil.getUserNavigationList(AuthenticationUtil.getUser().getId());
			// prepare the result view count
			for(DynamicEntity naviModule : naviModules){
				Collection<DynamicEntity> naviEntities = naviModule.getEntityCollection("entries");
				for(DynamicEntity naviEntry : naviEntities){
					// Entries that fail the check get no count fields at all, not a zero.
					if(!isNaviEntryValid(naviEntry)){
						continue;
					}
					DynamicEntity qcCache = mQcCache.get(naviEntry.getString("naviEntryId"));
					// An entry with no cache row gets 0 and a null update time; the getLong
					// default also turns a missing count into 0.
					naviEntry.put("count", qcCache == null?0L:qcCache.getLong("count",0L).longValue());
					naviEntry.put("countLastUpdate", qcCache==null?null:qcCache.getDateTime("updatedOn"));
				}
			}
			actionContext.setResult("result",naviModules);
		} catch (DataException e) {
			throw new ActionException("015001", e);
		} catch (AuthorizationException e) {
			throw new ActionException("015001", e);
		}
	}
	
	private void retrieveSelectedEntry(GetDashboardQueryCount actionContext) throws ActionException {
		// retrieve the entry associated
		try {
			DynamicEntity naviEntry = DynamicEntityModel.findUniqueEntityBy("NaviEntry", "naviEntryId", actionContext.getNaviEntryId(),true);
			// An entry that is null or not eligible is returned as it is, without counts and
			// without touching the cache.
			if(!isNaviEntryValid(naviEntry)){
				actionContext.setResult("result",naviEntry);
				return;
			}
			Criterion c = new Criterion("QueryCountCache");
			c.addRestriction(Restriction.eq("domainId",
					AuthenticationUtil.getUserCurrentDomainId()));
			c.addRestriction(Restriction.eq("workingDomainId",
					AuthenticationUtil.getUserWorkingDomainId()));
			c.addRestriction(Restriction.eq("userId", AuthenticationUtil.getUser().getId()));
			c.addRestriction(Restriction.eq("naviEntryId", naviEntry.getString("naviEntryId")));
			DynamicEntity qcEntryCache = DynamicEntityModel.findUniqueBy(c, false);
			if(qcEntryCache == null){
				// When no cache row exists yet, a new one is created with the working domain, user
				// and entry id so that it can be saved below.
				qcEntryCache = DynamicEntityModel.createDynamicEntity("QueryCountCache");
				qcEntryCache.put("workingDomainId", AuthenticationUtil.getUserWorkingDomainId());
				qcEntryCache.put("userId", AuthenticationUtil.getUser().getId());
				qcEntryCache.put("naviEntryId", naviEntry.getString("naviEntryId"));
			}
			
			// The count is recomputed from the entry's view on every call, so the saved row holds
			// the latest value.
			qcEntryCache.put("count", DynamicEntityModel.findViewQueryCount(naviEntry.getString("viewName")));
			// save and reload through workers
			this.lockDoc(qcEntryCache);
			// A save or load failure is only logged. The entry then shows the recomputed count,
			// and the finally block still releases the lock.
			try{
				SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(qcEntryCache);
				saveDocWorkerAction.execute();
				DynamicEntity savedEntity = saveDocWorkerAction.getEntity();
				LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(savedEntity);
				loadDocWorkerAction.execute();
				DynamicEntity loadedEntity = loadDocWorkerAction.getEntity();
				// Swapping in the reloaded entity makes the returned updatedOn reflect the save;
				// the unlock below then runs on this instance.
				qcEntryCache = loadedEntity;
			}catch(Exception e){
				logger.warn("WARN", "Cannot save QueryCountCache entity: " + qcEntryCache,e);
			}finally{
				this.unlockDoc(qcEntryCache);
			}
			naviEntry.put("count", qcEntryCache.getLong("count",0L));
			naviEntry.put("countLastUpdate", qcEntryCache.getDateTime("updatedOn"));
			actionContext.setResult("result",naviEntry);
		} catch (DataException e) {
			throw new ActionException("015001", e);
		}
	}
	
	/**
	 * An entry qualifies only if it is non-null, has showInDashboard set (false when absent), has
	 * type Entry in any letter case, and names a non-empty view.
	 */
	private boolean isNaviEntryValid(DynamicEntity naviEntry){
		return naviEntry != null && naviEntry.getBoolean("showInDashboard",false) &&
		StringUtils.equalsIgnoreCase("Entry", naviEntry.getString("type")) &&
		!StringUtils.isEmpty(naviEntry.getString("viewName"));
	}
	
	/**
	 * Lock and unlock each run their own worker action; lockDoc returns the worker's result.
	 */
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
