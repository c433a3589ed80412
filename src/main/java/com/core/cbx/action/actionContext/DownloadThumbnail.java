/*
 * Carries a thumbnail download request, identified either by an attachment entity or by a plain
 * path. Each constructor sets only one of the two, leaving the other null until a setter fills it.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

public class DownloadThumbnail extends BaseActionContext{
	
	private DynamicEntity attachment;
	private String path;

	public DownloadThumbnail(DynamicEntity attachment) {
		super("system", "system", 1);
		this.attachment = attachment;
	}
	
	public DownloadThumbnail(String path){
		super("system", "system", 1);
		this.path = path;
	}

	/**
	 * Reports no reference info by always returning null.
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

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
