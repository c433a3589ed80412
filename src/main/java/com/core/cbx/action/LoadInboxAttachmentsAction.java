/*
 * Returns the attachment entities referenced by a notification's attachment rows, found by
 * notification id. An empty id or an unknown notification gives an empty list; data errors become
 * ActionException code 010050.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadInboxAttachments;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * retrieve the attachments of Inbox
 * 
 */
public class LoadInboxAttachmentsAction extends BaseAction<LoadInboxAttachments> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void process(LoadInboxAttachments actionContext) throws ActionException {

		List<DynamicEntity> attachEntList = new ArrayList<DynamicEntity>();
		String notificationId = actionContext.getNotificationId();

		if (StringUtils.isNotEmpty(notificationId)) {
			try {
				DynamicEntity inboxEnt = DynamicEntityModel.findUniqueEntityBy("Notification", "id", notificationId, true);
				if (inboxEnt != null) {
					// Each row holds its attachment entity in "attachmentId"; rows with nothing
					// there are skipped.
					List<DynamicEntity> attachments = (List<DynamicEntity>) inboxEnt.get("notificationAttachments");
					for (DynamicEntity attachment : attachments) {
						if (attachment.get("attachmentId") != null) {
							attachEntList.add((DynamicEntity) attachment.get("attachmentId"));
						}
					}
				}
			} catch (DataException e) {
				throw new ActionException("010050", e);
			}
		}
		actionContext.setResult("result", attachEntList);
	}

}
