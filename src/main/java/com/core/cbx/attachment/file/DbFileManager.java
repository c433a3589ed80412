/*
 * Keeps attachment files as AttachmentData entities in the database, keyed by filePath. saveFile
 * stores the bytes with a creation time, and resolveRealFile and resolveFileCreateTime look the
 * same row up by path. On a cache miss, the base class caches whatever resolveRealFile returns.
 * Expired rows are deleted through AttachmentDataMapper before the base class removes the cache
 * files.
 */
package com.core.cbx.attachment.file;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.system.data.mapper.AttachmentDataMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import org.apache.commons.io.IOUtils;

/**
 * DB를 통해서 관리할 수 있는 파일에 대한 저장 로직을 구현한 클래스  
 *
 */
public class DbFileManager extends CacheableFileManager {

	@Override
	public void saveFile(String filePath, InputStream data) throws DataException {
        DynamicEntity attData = DynamicEntityModel.createDynamicEntity("AttachmentData");
        try {
            // The whole stream is read into memory. An IOException from reading becomes a
            // DataException, while a DataException from saveEntity is not caught here and
            // propagates unchanged.
            attData.put("fileContent", IOUtils.toByteArray(data));
            attData.put("filePath", filePath);
            attData.put("createdOn", DateTime.now());
            DynamicEntityModel.saveEntity(attData);
        } catch (IOException e) {
            throw new DataException("01000001", e);
        }
	}


	@Override
	protected InputStream resolveRealFile(String path) throws DataException {
		InputStream data = null;
		
		try {
	        Criterion criterion = new Criterion("AttachmentData");
	        criterion.addRestriction(Restriction.eq("filePath", path));
	        // Expects at most one row per path. No match leaves data null, and the base
	        // resolveFile then returns null without caching anything.
	        DynamicEntity attData = DynamicEntityModel.findUniqueBy(criterion, false);
	        
	    	if ( attData != null) {
	    	    byte[] datab = (byte[])attData.get("fileContent");
		        data = new ByteArrayInputStream(datab);
	    	}
    	} catch (DataException e) {
    	    throw new DataException("01000001", e);
	    }
	    
		return data;
	}

	public DateTime resolveFileCreateTime(String filePath) throws DataException {
		DateTime cachedFileCreatedTime = null;
		
		try {
	        Criterion criterion = new Criterion("AttachmentData");
	        criterion.addRestriction(Restriction.eq("filePath", filePath));
	        DynamicEntity cacheFileEntity = DynamicEntityModel.findUniqueBy(criterion, false);
	        
	        if ( cacheFileEntity != null ) {
	        	cachedFileCreatedTime = cacheFileEntity.getDateTime("createdOn");
	        }
		} catch (DataException e) {
		    throw new DataException("01000001", e);
		}
		// Null when no row exists for the path.
		return cachedFileCreatedTime;
	}

	@Override
	public void deleteRealFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) throws DataException {
		Connection conn = null;
		try { 
		    conn = DaoFactory.getInstance().getConnection();
		    AttachmentDataMapper attachmentDataMapper = DaoFactory.getMapper(conn, AttachmentDataMapper.class);
		    // The cutoff is handed to the mapper as a string formatted with the "YYYY-MM-DD"
		    // pattern rather than as a DateTime.
		    attachmentDataMapper.deleteFilesByPrefixAndExpireDate(prefix, expireDate.format("YYYY-MM-DD"));
		} catch (DataException e) {
		    throw new DataException("01000001", e);
		}
		finally {
		    // Runs on both success and failure, so the connection obtained from DaoFactory is
		    // always closed.
		    DBUtility.close(conn);
		}
	}

}
