package com.core.cbx.attachment.file;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;

import java.io.InputStream;

/**
 * WAS 외부의 파일 시스템을 사용하는 파일에 대한 저장 로직을 구현한 클래스.
 *
 */
public class RemoteFileManager implements FileManager {

	/**
	 * Always returns null. This class does not extend CacheableFileManager, so no caching happens.
	 */
	@Override
	public InputStream resolveFile(String path) throws DataException {
		//로직 미구현
		return null;	
	}

	@Override
	public void saveFile(String filePath, InputStream data) throws DataException {
		//로직 미구현
		return;
		
	}

	@Override
	public DateTime resolveFileCreateTime(String filePath) {
		//로직 미구현
		return null;
	}

	/**
	 * Deletes nothing and ignores both arguments.
	 */
	@Override
	public void deleteFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) {
		//로직 미구현
		
	}
	
	

}
