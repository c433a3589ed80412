package com.core.cbx.attachment.file;

/**
 * FileManager 인스턴스를 만들어 내는 팩토리 클래스.
 * 
 */                                   
public final class FileManagerFactory {

	/**
	 * System Configuration Protocol Key
	 */
	public static final String SYS_CONF_PROTOCOL = "protocol";
	
	/**
	 * protocol이 DB인 경우  
	 */
	public static final String PROTOCOL_DB = "DB";
	
	/**
	 * protocol이 FILESYSTEM인 경우  
	 */
	public static final String PROTOCOL_FILESYSTEM = "FILESYSTEM";
	
	/**
	 * protocol이 REMOTE인 경우
	 */
	public static final String PROTOCOL_REMOTE = "REMOTE";
	
	/**
	 * FileManagerFactory 생성자
	 */
	private FileManagerFactory() {
		
	}
	
	/**
	 * FileManagerFactory는 singleton 패턴을 따른다. 
	 */
    static class SingletonFManager {
        /**
         * Built on first use of the holder class, which makes the lazy initialisation thread-safe
         * under JVM class-loading rules.
         */
        static FileManagerFactory instance = new FileManagerFactory();
    }
    
    public static FileManagerFactory getInstance() {
        return SingletonFManager.instance;
    }
		
	/**
	 * 입력한 protocol에 해당하는 FileManager 인스턴스를 얻는다.
	 * @param protocol
	 * @return 해당하는 protocol이 없으면 null
	 */
	public FileManager getFileManager(String protocol) {
		// An unknown protocol or a null one returns null. The match ignores case.
		FileManager instance = null;
		
		// A new manager is created on every call, so managers are never shared between callers.
		if ( PROTOCOL_DB.equalsIgnoreCase(protocol) ) {
			instance = new DbFileManager();			
		} else if ( PROTOCOL_FILESYSTEM.equalsIgnoreCase(protocol) ) {
			instance = new FileSystemFileManager();
		} else if ( PROTOCOL_REMOTE.equalsIgnoreCase(protocol) ) {
			instance = new RemoteFileManager();
		}
		
		return instance;
	}
}
