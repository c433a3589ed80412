package com.core.cbx.attachment.file;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;

import java.io.InputStream;

/**
 * OS의 파일 시스템을 사용하는 파일에 대한 저장 로직을 구현한 클래스.
 *
 */
public class FileSystemFileManager extends CacheableFileManager {

	/**
	 * Saving is a no-op here, so files exist for this manager only as cached copies in the temp
	 * folder.
	 */
	@Override
	public void saveFile(String filePath, InputStream data) throws DataException {
		//FileSystem의 경우는 사용자가 요청한 파일에 대해서는 로직을 구현하지 않는다.
		return; 
	}

	/**
	 * Returning null means a cache miss goes straight to resolveFile's null result.
	 */
	@Override
	protected InputStream resolveRealFile(String path) throws DataException {
		//FileSystem의 경우는 사용자가 요청한 파일에 대해서는 로직을 구현하지 않는다.
		return null;	
	}

	/**
	 * Always returns null.
	 */
	public DateTime resolveFileCreateTime(String filePath) {
		//FileSystem의 경우는 사용자가 요청한 파일에 대해서는 로직을 구현하지 않는다.
		return null;
	}

	@Override
	protected void deleteRealFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) throws DataException {
		//FileSystem의 경우는 사용자가 요청한 파일에 대해서는 로직을 구현하지 않는다.
		return;
		
	}

}
