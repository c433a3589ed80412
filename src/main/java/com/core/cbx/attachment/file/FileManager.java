package com.core.cbx.attachment.file;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;

import java.io.InputStream;

/**
 * 파일에 대한 저장 로직을 정의한 인터페이스로써 
 * 인터페이스를 구현한 클래스가 어디에 대한 파일처리인지는 protocol로 정의한다.
 * 
 */
public interface FileManager {

	/**
	 * 파일을 resolve하는 로직을 구현한다.
	 * @param path
	 * @return
	 * @throws DataException 
	 */
	public InputStream resolveFile(String path) throws DataException;

	/**
	 * 파일을 저장하는 로직을 구현한다.
	 * @param filePath
	 * @param data
	 * @throws DataException 
	 */
	public void saveFile(String filePath, InputStream data) throws DataException;

	/**
	 * 파일을 resolve했을때 파일이 생성된 시간을 얻어온다.
	 * @param filePath
	 * @return
	 * @throws DataException 
	 */
	public DateTime resolveFileCreateTime(String filePath) throws DataException ;

	/**
	 * prefix와 expire date에 해당하는 파일을 삭제한다.
	 * @param prefix
	 * @param expireDate
	 * @throws DataException 
	 */
	public void deleteFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) throws DataException;
}
