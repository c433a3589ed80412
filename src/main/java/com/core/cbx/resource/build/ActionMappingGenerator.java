package com.core.cbx.resource.build;

import com.core.cbx.action.Action;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Generate SQL scripts to populate the ACTION MAPPING table based on the naming
 * convention. This scripts shall only be executed during the build phase.
 * 
 */
public class ActionMappingGenerator extends Task {

	/**
	 * The class paths built from these prefixes must agree with the folder layout scanned in
	 * execute.
	 */
	private static final String PKG_COM_CORE = "com.core.";
	private static final String PKG_COM_CORE_CNT = "com.core.cbx.";
	private static final String PKG_NAME_COM = "com";
	private static final String PKG_NAME_CORE = "core";
	private static final String PKG_NAME_CBX = "cbx";
	private static final String PKG_ACTION = "action.";
	private static final String SUFFIX_ACTION = "Action";

	private static final String ROOT_DOMAIN = "/";
	/**
	 * The script first deletes every mapping row created by this user id, then reinserts them, so
	 * rerunning it replaces earlier output.
	 */
	private static final String DELETE_SQL = "DELETE CNT_ACTION_MAP WHERE CREATE_USER='%1$s';";
	private static final String INSERT_SQL = "INSERT INTO CNT_ACTION_MAP (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, "
			+ "ACCESS_OBJECT_ID, ACTION_ID, ACTION_CLASS,  CREATED_ON, CREATE_USER, " + "UPDATED_ON, UPDATE_USER) "
			+ "VALUES (  LOWER(SYS_GUID()), 0, 1, '%1$s', '%2$s', '%3$s', '%4$s', SYSDATE, '%5$s', SYSDATE, '%5$s');";

	private String srcdir;
	private String userId;
	private String targetFile;

	/**
	 * Scans the action folders under the source directory and writes the
	 * action mapping SQL script to the target file.
	 */
	@Override
	public void execute() {
		CNTLogger logger = LogFactory.getLogger(getClass());
		try {
			List<ActionMapRec> actionClassMapList = new ArrayList<ActionMapRec>();

			// Expects srcdir/com/core/<domain>/<module>/action; the folder named cbx is mapped to
			// the root domain "/".
			File corePackageFolder = new File(srcdir + File.separator + PKG_NAME_COM + File.separator
					+ PKG_NAME_CORE);
			File[] domainLevelFoldersList = corePackageFolder.listFiles();

			// listFiles returns null when the folder is missing, so a wrong srcdir fails here and
			// fails the build.
			for (File domainFolder : domainLevelFoldersList) {

				if (domainFolder.exists() && domainFolder.isDirectory()) {

					String domainId = domainFolder.getName();
					if (StringUtils.equals(domainId, PKG_NAME_CBX)) {
						domainId = ROOT_DOMAIN;
					}

					File[] moduleFoldersList = domainFolder.listFiles();
					for (File moduleFolder : moduleFoldersList) {

						if (moduleFolder.isDirectory()) {
							String objectId = moduleFolder.getName();
							File actionFolder = new File(moduleFolder.getAbsolutePath() + File.separator + "action");
							actionClassMapList.addAll(retrieveActionMapList(domainId, objectId, actionFolder));
						}
					}

					// Also retrieve a list of Action classes from immediate
					// (that is root level) action folder.
					String objectId = "";
					// Action classes placed directly under the domain's action folder get an empty
					// object id.
					File actionFolder = new File(domainFolder.getAbsoluteFile() + File.separator + "action");
					actionClassMapList.addAll(retrieveActionMapList(domainId, objectId, actionFolder));
				}
			}

			List<String> sqlLines = new ArrayList<String>();
			sqlLines.add(String.format(DELETE_SQL, userId));
			for (ActionMapRec actionMapRec : actionClassMapList) {
				sqlLines.add(constructInsertSql(actionMapRec));
			}

			// Write the List to an SQL file, with the fixed header lines.
			writeToFile(sqlLines);

		} catch (Exception e) {
			logger.error("ERROR", "Fail to execute", e);
			throw new BuildException("Fail to execute", e);
		}
	}

	private List<ActionMapRec> retrieveActionMapList(final String domainId, final String objectId,
			final File actionFolder) {

		CNTLogger logger = LogFactory.getLogger(getClass());

		List<ActionMapRec> actionClassMapList = new ArrayList<ActionMapRec>();

		if (actionFolder.exists() && actionFolder.isDirectory()) {
			File[] actionFilesList = actionFolder.listFiles();
			for (File actionFile : actionFilesList) {

				if (actionFile.isFile()) {
					String actionName = actionFile.getName();
					if (actionName.endsWith(SUFFIX_ACTION + ".java")) {
						// Strips the suffix, e.g. SaveDocAction.java becomes action name SaveDoc.
						actionName = actionName.substring(0,
								actionName.length() - (SUFFIX_ACTION + ".java").length());
						String strActionClass = constructClassPath(domainId, objectId, actionName);

						// Skip files in an action package that are not
						// loadable Action classes (e.g. value objects).
						Class<?> actionClass = getClass(strActionClass);
						if (actionClass == null) {
							logger.debug("Action class not found: " + strActionClass);
						} else if (!Action.class.isAssignableFrom(actionClass)) {
							logger.debug("Action class not assignable from Action interface: " + strActionClass);
						} else {
							actionClassMapList.add(new ActionMapRec(domainId, objectId, actionName, strActionClass));
						}
					}
				}
			}
		}
		return actionClassMapList;
	}

	private void writeToFile(List<String> sqlList) throws IOException {
		OutputStreamWriter osw = null;
		OutputStream os = null;
		try {

			os = FileUtils.openOutputStream(new File(targetFile));
			osw = new OutputStreamWriter(os, "UTF-8");

			// The script aborts and rolls back on the first SQL error, so a single bad insert
			// leaves the table unchanged.
			osw.write("WHENEVER SQLERROR EXIT sql.sqlcode ROLLBACK;\r\n");
			osw.write("SET DEFINE OFF;\r\n");

			for (String sqlLine : sqlList) {
				osw.write(sqlLine);
				osw.write("\r\n");
			}
			osw.write("COMMIT;\r\n");
		} finally {
			IOUtils.closeQuietly(osw);
			IOUtils.closeQuietly(os);
		}
	}

	private String constructClassPath(String domainId, String objectId, String actionName) {
		// For example domain "/", object "order", action "Save" gives
		// com.core.cbx.order.action.SaveAction; domain "abc" with no object gives
		// com.core.abc.action.SaveAction.
		String strActionClass = (StringUtils.equals(domainId, ROOT_DOMAIN) ? PKG_COM_CORE_CNT : PKG_COM_CORE
				+ domainId + ".") + (StringUtils.isEmpty(objectId) ? "" : (objectId + ".")) + PKG_ACTION + actionName
				+ SUFFIX_ACTION;
		return strActionClass;
	}

	private Class<?> getClass(String className) {
		if (StringUtils.isBlank(className)) {
			return null;
		}
		int idx = StringUtils.lastIndexOf(className, ".");
		// Lowercases the package part and keeps the simple class name as is, e.g.
		// com.core.cbx.Order.action.SaveAction becomes com.core.cbx.order.action.SaveAction.
		String modifiedClazzName = StringUtils.lowerCase(StringUtils.substring(className, 0, idx))
				+ StringUtils.substring(className, idx);
		try {
			// Loads without initializing the class, so static initializers of the scanned actions
			// do not run at build time.
			return ClassUtils.getClass(Action.class.getClassLoader(), modifiedClazzName, false);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private String constructInsertSql(final ActionMapRec actionMapRec) {
		// Values go into the SQL text directly through String.format, so the fixed quoting in
		// INSERT_SQL applies to every field.
		return String.format(INSERT_SQL, actionMapRec.getDomainId(), actionMapRec.getObjectId(),
				actionMapRec.getActionName(), actionMapRec.getClassPath(), userId);
	}

	/**
	 * Temporary data holder. for each Action-Mapping record.
	 */
	private static class ActionMapRec {
		private final String domainId;
		private final String objectId;
		private final String actionName;
		private final String classPath;

		public ActionMapRec(String domainId, String objectId, String actionName, String classPath) {
			this.domainId = domainId;
			this.objectId = objectId;
			this.actionName = actionName;
			this.classPath = classPath;
		}

		public String getDomainId() {
			return domainId;
		}

		public String getObjectId() {
			return objectId;
		}

		public String getActionName() {
			return actionName;
		}

		public String getClassPath() {
			return classPath;
		}
	}

	/**
	 * Setter method for srcdir property.
	 * 
	 * @param srcdir
	 *            the srcdir to set
	 */
	public void setSrcdir(String srcdir) {
		this.srcdir = srcdir;
	}

	/**
	 * Getter method for srcdir property.
	 * 
	 * @return the srcdir
	 */
	public String getSrcdir() {
		return srcdir;
	}

	/**
	 * Setter method for targetFile property.
	 * 
	 * @param targetFile
	 *            the targetFile to set
	 */
	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	/**
	 * Getter method for targetFile property.
	 * 
	 * @return the targetFile
	 */
	public String getTargetFile() {
		return targetFile;
	}

	/**
	 * Setter method for userId property.
	 * 
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Getter method for userId property.
	 * 
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

}
