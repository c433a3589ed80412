/*
 * Command-line entry point that moves entity data between a running system and zip files on disk.
 * main checks the export/import argument and the deploy.configuration system property, loads that
 * properties file, starts the platform through TaskStartUp, logs in a temporary user, then exports
 * or imports and exits the JVM. Export turns deploy.object into entity names with reference lists,
 * serializes each entity DeployModel returns and zips them into one file. Import reads every
 * visible file in deploy.objectPath, unzips and deserializes the entries, and hands them to
 * DeployModel inside a single user transaction.
 */
package com.core.cbx.deploy;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.startup.TaskStartUp;
import com.core.cbx.transaction.TransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class is main class to call in command line to export/import objects from/to the system.
 * 
 * 
 */
public final class DeployTool {
    private static final CNTLogger       LOGGER                         = LogFactory.getLogger(DeployTool.class);

    private static final String            COMMAND_EXPORT             = "export";
    private static final String            COMMAND_IMPORT             = "import";

    private static final String            FILE_POSTFIX               = ".zip";
    private static final String            FILE_TIME_FORMAT           = "YYYYMMDDhhmmss";
    
    private DeployTool() {
    }

    private static void printUsage() {
        LOGGER.info("Usage: java -Ddeploy.configuration=deploy_config_eg.properties com.core.cbx.deploy.DeployTool [export|import]");
    }

    /**
     * The entry of this class.
     */
    public static void main(String[] args) {
        // The check ignores case, so EXPORT or Import pass; no argument or any other word prints
        // usage and returns before the platform starts.
        if (args.length < 1 || (!StringUtils.equalsIgnoreCase(args[0], COMMAND_EXPORT) && !StringUtils.equalsIgnoreCase(args[0], COMMAND_IMPORT))) {
            printUsage();
            return;
        }
        
        // The configuration path comes from the JVM property, not from args; if it is blank or
        // absent the run stops here the same way.
        String configFile = System.getProperty("deploy.configuration");
        if (StringUtils.isBlank(configFile)) {
            printUsage();
            return;
        }
        Properties props = null;
        // A load failure ends the JVM with status -1 before start-up runs.
        try {
            props = loadConfiguration(configFile);
            LOGGER.info("Deploy configuration: " + props);
        } catch (Throwable e) {
            LOGGER.fatal("Exception", "Fail to load config file", e);
            System.exit(-1);
        }
        try {
            // Start-up must finish before any login, entity definition lookup or transaction
            // below; a failure here also exits with -1.
            TaskStartUp.run();
        } catch (Throwable e) {
            LOGGER.fatal("Exception", "Error in starting up", e);
            System.exit(-1);
        }
        
        // Timing starts after start-up, so the logged duration covers only the export or import.
        long begin = DateTime.now().getMilliseconds(TimeZone.getDefault());
        String domainId = MapUtils.getString(props, "deploy.domain");
        if (StringUtils.equalsIgnoreCase(args[0], COMMAND_EXPORT)) {
            // Export runs under the built-in temporary system login, whose user entity is given
            // the configured domain.
            AuthenticationUtil.systemTempLogin();
            AuthenticationUtil.getUser().getUserEntity().putValue("domainId", domainId);
            exportObjects(props);
        } else if (StringUtils.equalsIgnoreCase(args[0], COMMAND_IMPORT)) {
            // Import instead logs in as deploy.importUser in the same domain; see systemTempLogin.
            String importUser = MapUtils.getString(props, "deploy.importUser");
            systemTempLogin(domainId, importUser);
            importObjects(props);
        }
        
        LOGGER.info("Done! Used " + (DateTime.now().getMilliseconds(TimeZone.getDefault()) - begin) + " ms");
        // Exit status is 0 even when export or import failed, because both methods log their
        // exceptions instead of throwing.
        System.exit(0);
    }

    private static Properties loadConfiguration(String configFilePath) throws Exception {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(new File(configFilePath));
            props.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return props;
    }

    private static void exportObjects(Properties props) {
        try {
            // Serialization and entity cache must be disabled while exporting
            System.setProperty("system.disableSerialization", String.valueOf(Boolean.TRUE));
            System.setProperty("system.disableEntityCache", String.valueOf(Boolean.TRUE));
            
            String domainId = props.getProperty("deploy.domain");
            String objectPath = props.getProperty("deploy.objectPath");
            
            // A bad entry in deploy.object throws here, so the catch below logs it and nothing is
            // written.
            Map<String, List<String>> entityNameAndRefs = parseTargetEntityNameAndRefs(props);
            
            List<byte[]> entityBytes = new ArrayList<byte[]>();
            // Each entity is serialized on its own, so the zip holds one entry per entity, the
            // layout toDynamicEntities expects when reading it back.
            for (DynamicEntity entity : DeployModel.exportFullEntities(domainId, entityNameAndRefs)) {
                entityBytes.add(IOUtil.serialize(entity));
            }
            // Nothing is written when no entities come back; otherwise the file is named with the
            // domain id, an underscore, the current time in FILE_TIME_FORMAT and .zip, inside
            // deploy.objectPath.
            if (entityBytes.size() > 0) {
                String fileName =  domainId + "_" + DateTime.now().format(FILE_TIME_FORMAT) + FILE_POSTFIX;
                IOUtil.writeBytesToFile(IOUtil.zip(entityBytes), objectPath + File.separator + fileName, true);
            } else {
                LOGGER.info("Not objects selected");
            }
        } catch (Exception e) {
            LOGGER.error("exportObjects", "Failed to export objects", e);
        }
    }

    /**
     * Parses deploy.object as comma-separated entries of the form Name or Name::ref1:ref2 into an
     * insertion-ordered map from entity name to trimmed reference names.
     */
    private static Map<String, List<String>> parseTargetEntityNameAndRefs(Properties props) {
        Map<String, List<String>>  result = new ListOrderedMap();

        String deployObjectStr = MapUtils.getString(props, "deploy.object");
        String[] entityList = StringUtils.split(deployObjectStr, ",");
        
        for (String entityStr : entityList) {
            String entityName = "";
            List<String> refs = new ArrayList<String>();

            int index = StringUtils.indexOf(entityStr, "::");
            if (index == -1) {
                entityName = StringUtils.trim(entityStr);
            } else {
                entityName = StringUtils.trim(StringUtils.substring(entityStr, 0, index));
                // Example: for 'Item::vendor:category' the index is 4, the substring from 5 is
                // ':vendor:category', and split drops the empty leading token, giving vendor and
                // category.
                String[] refArr = StringUtils.split(StringUtils.substring(entityStr, index + 1, entityStr.length()), ":");
                for (String ref : refArr) {
                    refs.add(StringUtils.trim(ref));
                }
            }
            // Blank names are skipped; a repeated name replaces the earlier refs.
            if (StringUtils.isNotBlank(entityName)) {
                try {
                    // Each name must have an entity definition; a missing one, like any lookup
                    // error, is thrown as a RuntimeException with the message Unexpected error.
                    if (EntityDefManager.getLatestEntityDefinition(entityName) == null) {
                        throw new RuntimeException("Cannot find entity definition: " + entityName);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Unexpected error: ", e);
                }
                result.put(entityName, refs);
            }
        }
        return result;
    }
    
    private static void importObjects(Properties props) {
        String objectPath = props.getProperty("deploy.objectPath");
        // BooleanUtils.toBoolean turns this on only for values such as true, on or yes; an absent
        // key means false.
        boolean overwrite = BooleanUtils.toBoolean(MapUtils.getString(props, "deploy.overwrite"));
        UserTransaction utx = null;
    	try {
    	    List<byte[]> objFiles = readFiles(objectPath);
            List<DynamicEntity> entities = toDynamicEntities(objFiles);
            LOGGER.info("Read entities done");
    		// Files are read and deserialized before the transaction opens, so a bad file fails
    		// before the database is touched; the import itself then commits or rolls back as one
    		// unit.
    		utx = TransactionManager.getUserTransaction();
    		TransactionManager.begin(utx);
            DeployModel.importObjects(entities, overwrite);
            TransactionManager.commit(utx);
            LOGGER.info("Import entities done");
    	} catch (Exception e) {
    	    // A rollback failure gets its own log entry, and the original cause is still logged
    	    // after it.
    	    try {
                TransactionManager.rollback(utx);
            } catch (Exception e1) {
                LOGGER.error("rollback", "Error when rollback", e1);
            }
            LOGGER.fatal("importObjects", "Fail to read importing objects", e);
    	}
    }
    	    
	@SuppressWarnings("resource")
	private static List<byte[]> readFiles(String path) throws Exception {
	    List<byte[]> results = new ArrayList<byte[]>();
    	    
        FileInputStream fis = null;
	    try{
	        File folder = new File(path);
	        if (folder.exists() && folder.isDirectory()) {
	            for (File file : folder.listFiles()) {
	                if (!file.isHidden()) {
	                    LOGGER.debug("Read object file: " + file.getAbsolutePath());
	                    fis = new FileInputStream(file);
        	            results.add(IOUtils.toByteArray(fis));
        	            IOUtils.closeQuietly(fis);
	                }
                }
	        }
        }finally{
            // Covers a stream left open when reading a file throws; streams read without error are
            // already closed inside the loop.
            IOUtils.closeQuietly(fis);
        }
			
	    return results;
	}
		
	/**
	 * Treats each file as a zip, deserializes every entry and keeps only DynamicEntity objects;
	 * anything else is logged and dropped.
	 */
	private static List<DynamicEntity> toDynamicEntities(List<byte[]> objFiles) throws Exception {
	    List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
        for (byte[] objFile : objFiles) {
            List<byte[]> entityArray = IOUtil.unzip(objFile);
            for (byte[] entityArr : entityArray) {
                Object o = IOUtil.deserialize(entityArr);
                if (o instanceof DynamicEntity) {
                    entities.add((DynamicEntity)o);
                } else {
                    LOGGER.warn("toDynamicEntities", "Unexpected object: " + o);
                }
            }
        }
            
        return entities;
    }
	
	/**
	 * Builds a User entity in memory with version 1, the given login id, a placeholder password
	 * and the domain, and sets it as the temporary user instead of looking the user up.
	 */
	private static void systemTempLogin(String domainId, String loginId) {
		try {
			DynamicEntity userEntity = new DynamicEntityImp("User", 1);
			userEntity.putValue("loginId", loginId);
			userEntity.putValue("password", "dummy");
			userEntity.put("domainId", domainId);
			AuthenticationUtil.setTempUser(new CntUser(userEntity));
		} catch (Exception e) {
			throw new RuntimeException("Failed to create system temp user", e);
		}
	}
}
