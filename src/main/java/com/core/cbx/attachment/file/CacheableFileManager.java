package com.core.cbx.attachment.file;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.data.exception.DataException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 파일에 대한 저장 로직을 구현한 Abstract 클래스
 *
 */
public abstract class CacheableFileManager implements FileManager {

	protected CNTLogger logger = LogFactory.getLogger(CacheableFileManager.class);

	/**
	* 파일을 읽어 들이는 로직을 구현한다.
	* 캐싱 파일을 먼저 resolve한다.
	* 		- 캐싱 파일이 존재하지 않는 경우에는 실제 파일을 resolve한 후 캐싱한다.
	* 실제 파일은 fileManager에 특화되어 있음
	*/
	public InputStream resolveFile(String path) throws DataException {
		InputStream data = null;

		//캐싱 파일 resolve
		data = resolveFromCache(path);
		
		// On a cache miss the real file is loaded and then written to the cache.
		if(data == null) {
		    data = resolveRealFile(path);
		
		    if ( data == null ) {
		        // If the file exists in neither the cache nor the real store, this returns null
		        // rather than throwing.
		        return data;
		    }
		    
        	try {
        	    // The stream is buffered into memory because it can only be read once. One copy is
        	    // written to the cache and a fresh copy is returned to the caller.
        	    byte[] dataByte;
        	    try {
        	        dataByte = IOUtils.toByteArray(data);
        	    } finally {
        	        IOUtils.closeQuietly(data);
        	    }
    
			    //캐싱 파일 저장
				saveToCache(path, new ByteArrayInputStream(dataByte));
				
				data = new ByteArrayInputStream(dataByte);
		
			} catch (IOException e) {
			    throw new DataException("01000001", e);
			}
		}
		
		return data;
	}
	
	/**
	 * 캐싱 파일을 resolve하는 로직을 구현한다.
	 * @param path
	 * @return 캐싱 파일이 없거나 읽을 수 없으면 null
	 * @throws DataException 
	 */
	protected InputStream resolveFromCache(String path) throws DataException {
        FileInputStream fis = null;
        try {
            File file = resolveCacheFile(path);
       
            // A missing cache file, or one that cannot be opened, leaves fis null, so the caller
            // falls back to the real file.
            if ( file.exists() ) {
                fis = new FileInputStream(file);
            }
        } catch(Exception e) {
            // Errors are logged and swallowed here, including a path that escapes the cache
            // folder, so they show up only as a cache miss.
            logger.error("000001", "resolveFromCache()" , e);
        }
        
	    return fis;
	}
	
    /**
     * 캐싱 파일을 저장하는 로직을 구현한다.
     * @param path
     * @param data
     * @throws DataException 
     */
	protected void saveToCache(String path, InputStream data) throws DataException {
		FileOutputStream out = null;
		
		try {
			File cacheFile = resolveCacheFile(path);
			
			//디렉토리 생성
			FileUtils.forceMkdir(cacheFile.getParentFile());
			
			// Any existing cache file at this path is overwritten.
			out = new FileOutputStream(cacheFile);
			
			//stream 내용 베낌
			int nextChar;
			// The stream is copied one byte at a time. The caller's input stream is not closed
			// here.
			while((nextChar = data.read()) != -1) {
				out.write(nextChar);
			}
		} catch (Exception e) {
		    // A failed cache write is logged only. resolveFile still returns the data to its
		    // caller.
		    logger.error("000001", "saveToCache()" , e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * 캐시 폴더 아래의 파일 경로를 구한다.
	 * @param path
	 * @return 캐시 파일
	 * @throws IOException 경로가 캐시 폴더를 벗어나는 경우
	 */
	private File resolveCacheFile(String path) throws IOException {
		String baseFolder = IOUtil.getTempFolderPath();
		File file = new File(baseFolder + path);
		String basePath = new File(baseFolder).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling folder such as "tmpX" does not pass a prefix
		// check against "tmp".
		String baseWithSeparator = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// Both paths are canonical, so "../" segments and symlinks are resolved before the
		// comparison.
		if (!filePath.startsWith(baseWithSeparator)) {
			throw new IOException("Path is outside of the cache folder: " + path);
		}
		return file;
	}
	
	/**
	 * 사용자 파일과 캐싱된 파일 중 prefix에 해당하며 expireDate보다 이전 시점의 파일을 모두 삭제한다.
	 * @param prefix
	 * @param expireDate
	 * @throws DataException 
	 */
	public void deleteFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) throws DataException {

		// 실제 파일 삭제
		deleteRealFilesByPrefixAndExpireDate(prefix, expireDate);
		// 캐시 파일 삭제
    	File[] deleteCacheFiles = findFilesByPrefixAndExpireDate(prefix, expireDate);
    	// listFiles returns null when the folder is missing or cannot be read, so there is nothing
    	// to delete.
    	if( deleteCacheFiles != null ) {
    		for( File deleteCacheFile : deleteCacheFiles ) {
    			if( deleteCacheFile.exists() ) {
    				FileUtils.deleteQuietly(deleteCacheFile);
    			}
    		}
    	}
	}

	/**
	 * 캐싱된 파일 중 prefix에 해당하며 expireDate보다 이전 시점의 파일 list를 얻어낸다.
	 * prefix가 PRINT_DOC_CACHE가 아니면 prefix 경로의 파일 하나만 돌려준다.
	 * @param prefix
	 * @param expireDate
	 */
	private File[] findFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) {
		if (!StringUtils.equals("PRINT_DOC_CACHE", prefix)) {
			// For any prefix other than PRINT_DOC_CACHE, the prefix itself is used as one file
			// path under the temp folder, without any date check.
			return new File[] {new File(IOUtil.getTempFolderPath() + prefix)};
		}
		
    	String fileDirectory = IOUtil.getTempFolderPath() + prefix + File.separator;
    	File cacheFileFolder = new File(fileDirectory);
    	
		// The expiry date is converted using the JVM default time zone, so the cutoff moves with
		// the server's zone.
		long expireDateTime = expireDate.getMilliseconds(TimeZone.getDefault());
    	
    	File[] deleteCacheFiles = cacheFileFolder.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File cacheFile) {
    			long cacheFileLastModified = cacheFile.lastModified();
    			// Only files strictly older than the cutoff are listed. lastModified returns 0 for
    			// an I/O error, so such a file counts as expired.
    			return (cacheFileLastModified < expireDateTime);
			}
		});
    	
		return deleteCacheFiles;
	}
	
	/**
	 * 실제 파일의 resolve 로직을 구현한다.
	 * @param path
	 * @return
	 */
	abstract protected InputStream resolveRealFile(String path) throws DataException;

	/**
	 * 실제 파일의 삭제 로직을 구현한다.
	 * @param prefix
	 * @param expireDate
	 */
	abstract protected void deleteRealFilesByPrefixAndExpireDate(String prefix, DateTime expireDate) throws DataException;
}
