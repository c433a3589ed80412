/*
 * Stores an uploaded file through the file manager chosen by the domain's protocol setting and
 * builds an Attachment entity that describes it. The stream is read into memory once, so the same
 * bytes feed both the stored file and the optional thumbnail. The thumbnail is scaled to 150
 * pixels high, written to a temporary file, and saved as AttachmentData under a "thumbnail/" path.
 * The Attachment entity is only filled in here, with no save call, and is available from
 * getAttachment after execute.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.ImageUtilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class UploadAttachmentWorkerAction implements WorkerAction {

	private static final CNTLogger logger = LogFactory.getLogger(UploadAttachmentWorkerAction.class);

	/**
	 * Produces domain/date/name, for example ROOT/<date>/<uuid>.pdf.
	 */
	private static final String FILE_PATH_FORMAT = "%1s/%2s/%3s";

	private static final String THUMBNAIL_STR = "thumbnail";

	private static final String ROOT_DOMAIN = "/";

	private static final String ROOT_REPLACE = "ROOT";

	private static final String DEFAULT_TYPE = ".png";
	private static final String DEFAULT_FORMAT = "png";
	private static final int THUMBNAIL_H = 150; // thumbnail height is set to
												// 150px

	private final String filename;

	private final InputStream is;

	private final boolean bNeedThumbnail;

	private DynamicEntity attachment;

	private boolean checkVirus = false;

	public UploadAttachmentWorkerAction(String fileName, InputStream is, boolean bNeedThumbnail) {
		this.filename = fileName;
		this.is = is;
		this.bNeedThumbnail = bNeedThumbnail;
	}

	public void setCheckVirus(boolean checkVirus) {
		this.checkVirus = checkVirus;
	}

	@Override
	public void execute() throws ActionException {
		ByteArrayInputStream bis = null;
		FileInputStream thumbnailIn = null;
		try {

			// The protocol comes from the user's domain configuration, and "DB" is used when the
			// value is blank.
			String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance().getConfigValue("protocol",
					AuthenticationUtil.getUser().getDomainId()), "DB");

			FileManager filemanager = FileManagerFactory.getInstance().getFileManager(protocol);

			String filePath = constructFilePath();

			// The whole stream is buffered in memory because it is read twice, once for the stored
			// file and once for the thumbnail.
			byte[] fileBytes = IOUtils.toByteArray(is);
			bis = new ByteArrayInputStream(fileBytes);
			filemanager.saveFile(filePath, bis);
			// close input stream
			bis.close();
			// Setting it to null after closing means the finally block does not close it a second
			// time.
			bis = null;

			if (bNeedThumbnail) {
				// Process image
				BufferedImage inImage = ImageIO.read(new ByteArrayInputStream(fileBytes));

				// Create thumbnail
				BufferedImage outImage = ImageUtilities.createThumbnail(inImage, THUMBNAIL_H);

				// Get Image Type
				String format = StringUtils.contains(filename, ".") ? StringUtils.substringAfterLast(filename, ".")
						.toLowerCase() : DEFAULT_FORMAT;
				// The temporary file always has a .png suffix, whatever format is written into it.
				File output = File.createTempFile(THUMBNAIL_STR, DEFAULT_TYPE);

				// The image format is the lowercased file extension, for example "jpg" for
				// photo.JPG, or "png" when the name has no dot.
				ImageIO.write(outImage, format, output);

				DynamicEntity thumbnailData = DynamicEntityModel.createDynamicEntity("AttachmentData");
				thumbnailIn = new FileInputStream(output);
				thumbnailData.put("fileContent", IOUtils.toByteArray(thumbnailIn));
				// The thumbnail is stored at the main path with "thumbnail/" in front, which ties
				// it to its file.
				thumbnailData.put("filePath", THUMBNAIL_STR + "/" + filePath);
				DynamicEntityModel.saveEntity(thumbnailData);

				IOUtils.closeQuietly(thumbnailIn);

				FileUtils.deleteQuietly(output);

			}

			attachment = DynamicEntityModel.createDynamicEntity("Attachment");

			attachment.put("filePath", filePath);
			attachment.put("fileName", this.filename);
			// Stored as a readable size string, for example 2048 bytes gives "2 KB".
			attachment.put("fileSize", FileUtils.byteCountToDisplaySize(fileBytes.length));
			attachment.put("thumbnail", false);
			// The field name antiVirius is kept exactly as stored; it holds the checkVirus flag,
			// which is false unless setCheckVirus was called.
			attachment.put("antiVirius", checkVirus);
			attachment.put("version", 1);
			attachment.put("protocol", protocol);
			attachment.put("createdOn", DateTime.now());
			attachment.put("createUser", AuthenticationUtil.getUser().getUsername());
			attachment.put("createUserName", AuthenticationUtil.getUser().getDisplayUsername());

		} catch (DataException e) {
			throw new ActionException("010009", "Failed to create the entity", e);
		} catch (IOException e) {
			logger.warn("WARN", "Cannot read image: " + e);
			// Read and write failures become action error 010009, the same code used for entity
			// failures.
			throw new ActionException("010009", "Failed to process the attachment", e);
		} catch (NullPointerException e) {
			logger.warn("WARN", "The image is null: " + e);
			throw new ActionException("010009", "Failed to process the attachment", e);
		} finally {
			IOUtils.closeQuietly(thumbnailIn);
			IOUtils.closeQuietly(bis);
		}

	}

	public DynamicEntity getAttachment() {
		return attachment;
	}

	private String constructFilePath() {
		String domain = AuthenticationUtil.getUser().getDomainId();
		String fileName = UUIDGenerator.getUUID();
		// A blank domain or the root domain "/" becomes the folder name ROOT, because "/" cannot
		// be used as a path segment.
		if (StringUtils.isBlank(domain) || ROOT_DOMAIN.equalsIgnoreCase(domain)) {
			domain = ROOT_REPLACE;
		}

		if (StringUtils.contains(filename, ".")) {
			// Only the extension of the uploaded name is kept, so the stored name is a fresh UUID:
			// "a.b.JPG" gives "<uuid>.JPG".
			fileName = fileName + "." + StringUtils.substringAfterLast(filename, ".");
		}

		return String.format(FILE_PATH_FORMAT, domain, DateTime.now().format("YYYYMMDD"), fileName);
	}

}
