/*
 * Sends a notification for a CPM task described by a trigger action record. execute reads the
 * notification profile id, rebuilds the task from the record's serialized doc text, loads the
 * task's parent CpmDoc, the main document of its module and its reference item, then passes them
 * with URL parameters to NotificationModel. Any failure sets the record status to fail and is
 * rethrown wrapped; the action is marked finished only when sending returns normally.
 */
package com.core.cbx.trigger;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.trigger.exception.TriggerActionException;
import com.core.cbx.util.UrlUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CpmNotifyTriggerAction extends AbstractTriggerAction {

	private static final String CPM_NOTIFICATION_START_MESSAGE = "Sending notification...";
	private static final String CPM_NOTIFICATION_END_MESSAGE = "Finish sending notification.";
	private static final String STATUS_FAIL = "fail";
	private static final String CPM_DOC = "cpmDoc";
	private static final String RELATED_DOC = "relatedDoc";
	private static final String RELATED_DOC_ITEM = "relatedDocItem";
	
	private final CNTLogger logger = LogFactory.getLogger(this.getClass());
	
	public CpmNotifyTriggerAction(DynamicEntity triggerActRecord) {
		super(triggerActRecord);
	}

	@Override
	public void execute() throws TriggerActionException {
		
		logger.debug(CPM_NOTIFICATION_START_MESSAGE);
		
		DynamicEntity triggerActRecord = getTriggerActRecord();
		
		try {
			String profileId = this.getNotificationProfileId(triggerActRecord);
			if (StringUtils.isBlank(profileId)) {
				// Thrown inside the try, so the catch below also rewraps it and marks the record
				// failed.
				throw new TriggerActionException("000001", String.format("TriggerActRecord[%1$s].notificationId is null", triggerActRecord.getId()));
			}
			
			String docEntityName = (String)triggerActRecord.get("docEntityName");
			String docStr = (String)triggerActRecord.get("doc");
			
			DynamicEntity cpmTask = null;

			if(!StringUtils.isBlank(docEntityName) && !StringUtils.isBlank(docStr))
			{
				// The serialized doc is read against the latest version of its entity definition,
				// without validation.
				int entityVersion = EntityDefManager.getLatestEntityVersion(docEntityName);
				cpmTask = DynamicEntityModel.toDynamicEntityWithoutValidation(docEntityName, entityVersion, docStr);
			}
			
			// Reached when either field is blank or parsing yields null.
			if (cpmTask == null)
			{
				throw new TriggerActionException("000001", "CPM Task is null.");
			}
			
			// The task's parentId is the id of its CpmDoc.
			String cpmDocId = cpmTask.getString("parentId");
			DynamicEntity cpmDoc = DynamicEntityModel.getEntityHeaderById("CpmDoc", cpmDocId);
			if (cpmDoc == null) {
				throw new TriggerActionException("000001", String.format("cpmDoc[%1$s] is null.", cpmDocId));
			}
			
			// The related document's entity is the main entity of the CpmDoc's module, looked up
			// by the CpmDoc's docId.
			DynamicEntity relatedDoc = DynamicEntityModel.getEntityHeaderById(
					EntityDefManager.getMainEntityNameInModule(cpmDoc.getString("module")),
					cpmDoc.getString("docId"));
			
			DynamicEntity relatedDocItem = DynamicEntityModel.getEntityHeaderById(
					cpmDoc.getString("refEntityName"), cpmDoc.getString("refDocId"));
			
			String domainId = cpmTask.getDomainId();
			String refDocEntityName = cpmDoc.getString("refEntityName");
			
			// The hash and base parameters come from the related document; the three entities and
			// the domain ids are then added under fixed keys.
			String hashStr = UrlUtil.constructDocUrlHash(relatedDoc, refDocEntityName, domainId);
			Map<String, Object> params = UrlUtil.buildURLParams(relatedDoc);
			params.put(CPM_DOC, cpmDoc);
			params.put(RELATED_DOC, relatedDoc);
			params.put(RELATED_DOC_ITEM, relatedDocItem);
			params.put("sysWebSiteHash", hashStr);
			params.put("domainId", cpmTask.getDomainId());
			params.put("hubDomainId", cpmTask.getHubDomainId());
			
			NotificationModel.sendNotification(profileId, cpmTask, params);
		} catch(Exception e) {
			logger.error("ERROR", "Cannot execute the trigger Action", e);
			triggerActRecord.putValue("status", STATUS_FAIL);
			throw new TriggerActionException("000001", "Fail to proccess the trigger notification action.", e);
		}
		
		this.setFinished();
		logger.debug(CPM_NOTIFICATION_END_MESSAGE);
	}
	
	/**
	 * Accepts notificationId as an entity, returning its id, or as a plain String; any other
	 * value, including null, gives null, which execute rejects as blank.
	 */
	private String getNotificationProfileId(DynamicEntity triggerActRecord)
	{
		Object obj = triggerActRecord.get("notificationId");
		if(obj instanceof DynamicEntity)
		{
			DynamicEntity notification = (DynamicEntity)obj;
			return notification.getId();
		}
		else if (obj instanceof String)
		{
			return (String)obj;
		}
		
		return null;
	}

}
