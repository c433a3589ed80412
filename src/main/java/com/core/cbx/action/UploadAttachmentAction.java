/*
 * Uploads one file stream as an attachment through the upload worker, optionally with a thumbnail,
 * and returns the created attachment under docEntity.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UploadAttachment;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.UploadAttachmentWorkerAction;

import java.io.InputStream;

/**
 * Upload an attachment to system.
 */
public class UploadAttachmentAction extends BaseAction<UploadAttachment> implements Transactional{

	@Override
	protected void process(UploadAttachment actionContext)
			throws ActionException {
		String fileName = actionContext.getFileName();
		InputStream is = actionContext.getData();
		boolean bNeedThumbnail = actionContext.isNeedThumbnail();
		UploadAttachmentWorkerAction action = new UploadAttachmentWorkerAction(fileName, is, bNeedThumbnail);
		// Virus checking is switched off for uploads made through this action.
		action.setCheckVirus(false);
		action.execute();
		actionContext.setResult("docEntity", action.getAttachment());
	}
}
