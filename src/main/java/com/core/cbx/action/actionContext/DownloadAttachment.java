package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Request to download an attachment.
 */
public class DownloadAttachment extends BaseActionContext {
	
	private DynamicEntity attachment;
	private String filePath; // the path of the attachment, sometimes only the path is specified instead of the entity details

	/**
	 * Only the entity is set here, so getFilePath returns null until setFilePath is called.
	 */
	public DownloadAttachment(DynamicEntity attachment) {
		super("system", "system", 1);
		this.attachment = attachment;
	}
	
	/**
	 * Used when only a path is known; getAttachment stays null, so a handler must check both
	 * fields.
	 */
	public DownloadAttachment(String filePath){
		super("system", "system", 1);
		this.filePath = filePath ;
	}

	/**
	 * Always null, so no reference info is recorded for this request.
	 */
	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}

	public DynamicEntity getAttachment() {
		return attachment;
	}
	
	public void setAttachment(DynamicEntity attachment) {
		this.attachment = attachment;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
