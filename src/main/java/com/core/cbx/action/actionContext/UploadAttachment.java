/*
 * Describes one uploaded file whose name is fixed at construction. The data stream, file path,
 * thumbnail flag and antivirus flag are set afterwards through setters, and no reference info is
 * returned.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

import java.io.InputStream;

public class UploadAttachment extends BaseActionContext {

	/**
	 * Holds the stream as given; this class neither reads nor closes it, so closing it is left to
	 * the code that uses this context.
	 */
	private InputStream data;
	/**
	 * Both this flag and needAntiVirus default to false until set; filePath stays null until set.
	 */
	private boolean needThumbnail;
	private final String fileName;
	private String filePath;
	private boolean  needAntiVirus;

	public UploadAttachment(String fileName) {
		super("system", "system", 1);
		this.fileName = fileName;
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}

	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}

	public boolean isNeedThumbnail() {
		return needThumbnail;
	}

	public void setNeedThumbnail(boolean needThumbnail) {
		this.needThumbnail = needThumbnail;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isNeedAntiVirus() {
		return needAntiVirus;
	}

	public void setNeedAntiVirus(boolean needAntiVirus) {
		this.needAntiVirus = needAntiVirus;
	}
	


}
