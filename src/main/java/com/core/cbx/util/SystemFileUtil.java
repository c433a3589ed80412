package com.core.cbx.util;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class to access system file.
 */
public final class SystemFileUtil {
	private static final CNTLogger LOGGER = LogFactory.getLogger(SystemFileUtil.class);
	private static final String ROOT_DOMAIN = "/";

	private SystemFileUtil() {
		// Empty
	}

	/**
	 * Get system file from local path.
	 * Find file under current domain, working domain, then root domain. 
	 * If the local file is older than the one in database, it retrieves the file from database and overwrites the local path.
	 * 
	 * @param domainId
	 *            Domain ID
	 * @param sysFileId
	 *            System file ID
	 * @param fileFolder
	 *            Top-level folder for retrieving file
	 * @param filename
	 *            The target filename
	 * @return Extracted file
	 * @throws DataException
	 * @deprecated DomainId can be retrieved from {@link AuthenticationUtil#getUserWorkingDomainId()}
	 */
	@Deprecated
	public static File getFile(String domainId, String sysFileId, File fileFolder, String filename)
			throws DataException {
		return getFile(sysFileId, fileFolder, filename);
	}

	/**
	 * Get system file from local path.
	 * DomainId can be retrieved from AuthenticationUtil.
	 * Find file under current domain, working domain, then root domain. 
	 * If the local file is older than the one in database, it retrieves the file from database and overwrites the local path.
	 * 
	 * @param sysFileId
	 *            System file ID
	 * @param fileFolder
	 *            Top-level folder for retrieving file
	 * @param filename
	 *            The target filename
	 * @return Extracted file
	 * @throws DataException
	 */
	public static File getFile(final String sysFileId, final File fileFolder, final String filename)
			throws DataException {

		InputStream is = null;

		try {
			String userDomainId = AuthenticationUtil.getUserCurrentDomainId();
			String userWorkingDomainId = AuthenticationUtil.getUserWorkingDomainId();
			// Search order is current domain, working domain, then root; findFile and the system
			// file lookup both use it.
			String[] searchDomainPath = new String[] { userDomainId, userWorkingDomainId, ROOT_DOMAIN };

			Object[] findFileResult = findFile(fileFolder, filename, searchDomainPath);
			if (findFileResult == null) {
				LOGGER.info("Variable: findFileResult is null.");
				return null;
			}
			File foundFile = (File) findFileResult[0];

			DynamicEntity attachmentFile = retrieveSystemFileAttachmentEntity(sysFileId, searchDomainPath);
			if (attachmentFile == null) {
				LOGGER.info("No attachment found for system file: " + sysFileId + ", return the file in file system.");
				return foundFile;
			}

			String attachmentFilePath = attachmentFile.getString("filePath");
			DateTime attachmentFileUpdatedOn = attachmentFile.getDateTime("updatedOn");

			List<File> notExistFiles = (List<File>) findFileResult[1];
			// copy the list to avoid modifying the original one
			List<File> overwriteFiles = new ArrayList<File>(notExistFiles);
			if (foundFile != null) {
				// The local copy is kept when the attachment was updated no later than the file's
				// last-modified time.
				if (attachmentFileUpdatedOn.lteq(DateTime.forInstant(foundFile.lastModified(), TimeZone.getDefault()))) {
					LOGGER.info("No change for the file of " + sysFileId + ", return the file in file system.");
					return foundFile;
				}

				// Files missing in the domains searched first are written along with the stale
				// one, so those domains also get a local copy.
				overwriteFiles.add(foundFile);
			}

			// Reached when no file exists and no domain was searched.
			if (overwriteFiles.size() == 0) {
				LOGGER.info("No file needed to be overwritten.");
				return null;
			}

			FileManager filemanager = getFileManager();

			// The copy runs as the system user; the logout always follows.
			AuthenticationUtil.systemTempLogin();
			try {
				for (File f : overwriteFiles) {
					LOGGER.debug("Overwritting the file from System File, SYSTEM_FILE_ID=" + sysFileId + ", path="
							+ f.getAbsolutePath());
					// each copy consumes the stream, so it is resolved again for every target file
					is = filemanager.resolveFile(attachmentFilePath);
					FileUtils.copyInputStreamToFile(is, f);
					IOUtils.closeQuietly(is);
				}
			} finally {
				AuthenticationUtil.systemTempLogout();
			}
			// The first written file is the one from the highest priority domain.
			return overwriteFiles.get(0);
		} catch (IOException e) {
			throw new DataException("070073", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	private static DynamicEntity retrieveSystemFileAttachmentEntity(final String sysFileId,
			final String[] searchDomainPath) throws DataException {
		DynamicEntity sysFile = findSysemFileEntity(sysFileId, searchDomainPath);
		if (sysFile == null) {
			LOGGER.info("No system file found: " + sysFileId);
			return null;
		}

		return sysFile.getEntity("file");
	}

	/**
	 * Find the file in the array of domainIds.
	 * 
	 * @param fileFolder
	 *            File folder
	 * @param filename
	 *            Target filename
	 * @param searchDomainPath
	 *            Array of the domainId
	 * @return Array of the found (or last checked) file and the list of files not existing,
	 *         or null if no domainId is given
	 */
	private static Object[] findFile(final File fileFolder, final String filename, final String[] searchDomainPath) {
		if (searchDomainPath == null || searchDomainPath.length == 0) {
			return null;
		}

		File file = null;
		List<File> notExistFiles = new ArrayList<File>();
		String prevDomainId = "";
		for (String domainId : searchDomainPath) {
			// Skips a domain equal to the one just searched, e.g. when current and working domain
			// are the same.
			if (prevDomainId.equals(domainId)) {
				continue;
			}

			// The last file checked is returned even if it does not exist; the caller treats the
			// list of missing files as its targets.
			file = getDomainFile(domainId, fileFolder, filename);
			if (file.exists()) {
				LOGGER.debug(String.format("Found file [exists]: %1$s", file));
				return new Object[] { file, notExistFiles };
			} else {
				prevDomainId = domainId;
				notExistFiles.add(file);
			}
		}

		LOGGER.debug(String.format("Found file [not exists]: %1$s", file));
		return new Object[] { file, notExistFiles };
	}

	/**
	 * Find the system file in the array of domainIds.
	 * 
	 * @param sysFileId
	 *            System file ID
	 * @param searchDomainPath
	 *            Array of the domainId
	 * @return Target system file or null if not exist
	 * @throws DataException
	 */
	private static DynamicEntity findSysemFileEntity(final String sysFileId, final String[] searchDomainPath)
			throws DataException {
		String prevDomainId = "";
		for (String domainId : searchDomainPath) {
			if (prevDomainId.equals(domainId)) {
				continue;
			}

			DynamicEntity sysFile = findSystemFileEntity(sysFileId, domainId);

			if (sysFile != null) {
				return sysFile;
			}

			prevDomainId = domainId;
		}

		return null;
	}

	/**
	 * Find the system file based on domainId.
	 * 
	 * @param sysFileId
	 *            System file ID
	 * @param domainId
	 *            Domain ID
	 * @return Target system file or null if not exist
	 * @throws DataException
	 */
	private static DynamicEntity findSystemFileEntity(final String sysFileId, final String domainId)
			throws DataException {
		Criterion criterion = new Criterion("SystemFile");
		criterion.addRestriction(Restriction.eq("systemFileId", sysFileId));
		criterion.addRestriction(Restriction.eq("domainId", domainId));
		return DynamicEntityModel.findUniqueBy(criterion, true);
	}

	private static File getDomainFile(final String domainId, final File fileFolder, final String filename) {
		if (StringUtils.isNotBlank(domainId) && !StringUtils.equals(ROOT_DOMAIN, domainId)) {
			// Non-root domains prefix the file name, e.g. domain "D1" and "a.xml" give "D1_a.xml";
			// root and blank domains use the plain name.
			return new File(fileFolder.getAbsolutePath() + File.separator + domainId + "_" + filename);
		} else {
			return new File(fileFolder.getAbsolutePath() + File.separator + filename);
		}
	}

	private static FileManager getFileManager() {
		// The protocol defaults to "DB" when not configured.
		String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance().getConfigValue("protocol"),
				"DB");

		return FileManagerFactory.getInstance().getFileManager(protocol);
	}
}
