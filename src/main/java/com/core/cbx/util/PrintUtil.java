/*
 * Print helpers that read an Image or Attachment entity's file as bytes through the "DB" file
 * manager. Only files with an image extension are read. Other helpers read a field from selection
 * entities and find the first entity in a collection whose field equals a target, comparing
 * Codelist references by their code.
 */
package com.core.cbx.util;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public final class PrintUtil {
	private static final CNTLogger logger = LogFactory.getLogger(PrintUtil.class);

	private PrintUtil() {

	}

	/**
	 * Returns null for a null entity, an entity other than Image or Attachment, a non-image
	 * extension, or a blank path. An Image resolves to "thumbnail/" plus its original attachment's
	 * filePath.
	 */
	public static byte[] getImage(DynamicEntity imageId) throws DataException {
		logger.debug("Begin PrintUtil....");
		byte[] imageInByte = null;
		if (imageId != null) {
			logger.debug("imageId" + imageId.getId());
			String filePath = null;
			if ("Image".equals(imageId.getEntityName())) {
				filePath = getImageFilePath(imageId);
			} else if ("Attachment".equals(imageId.getEntityName())) {
				filePath = getAttachmentFilePath(imageId);
			} else {
				return imageInByte;
			}

			if (StringUtils.isNotBlank(filePath)) {
				if (!isImage(filePath)) {
					return null;
				}

				// The "DB" file manager is used regardless of any configured protocol.
				FileManager fileManager = FileManagerFactory.getInstance().getFileManager("DB");
				InputStream is = null;
				try {
					is = fileManager.resolveFile(filePath);
					imageInByte = IOUtils.toByteArray(is);

				} catch (DataException e) {
					logger.debug("Failed to find the attachment by the file path : " + filePath);
					// A failure to resolve the path and a failure to read the stream are each
					// wrapped in a DataException with its own code.
					throw new DataException("070060", e);
				} catch (IOException e) {
					logger.debug("Failed to change the inputStream to byte array : ");
					throw new DataException("090002", e);
				} finally {
					// Closes the stream on success and on both error paths.
					IOUtils.closeQuietly(is);
				}
			}
		}
		return imageInByte;
	}

	private static String getImageFilePath(DynamicEntity image) {
		String filePath = null;
		DynamicEntity originalAttach = (DynamicEntity) image.get("original");
		if (originalAttach != null && StringUtils.isNotBlank((String) originalAttach.get("filePath"))) {
			// For example, an original filePath of "a/b.png" gives "thumbnail/a/b.png".
			filePath = "thumbnail/" + (String) originalAttach.get("filePath");
		}
		return filePath;
	}

	private static String getAttachmentFilePath(DynamicEntity attach) {
		String filePath = null;
		if (attach != null && StringUtils.isNotBlank((String) attach.get("filePath"))) {
			filePath = (String) attach.get("filePath");
		}
		return filePath;
	}

	private static boolean isImage(String filePath) {
		// Takes the text after the last dot and compares it ignoring case. "photo.JPG" passes,
		// while "readme" has no dot, so its extension is "" and it fails.
		String ext = StringUtils.substringAfterLast(filePath, ".");
		return StringUtils.equalsIgnoreCase("gif", ext) || StringUtils.equalsIgnoreCase("png", ext)
				|| StringUtils.equalsIgnoreCase("jpg", ext) || StringUtils.equalsIgnoreCase("jpeg", ext);
	}

	/**
	 * Each non-blank type is prefixed with a space. Types "A", null and "B" give " A B", and empty
	 * input gives "".
	 */
	public static String getSelectionFieldType(Collection<DynamicEntity> selections, String fieldId) {
		StringBuilder allType = new StringBuilder();
		if (!CollectionUtils.isEmpty(selections) && StringUtils.isNotBlank(fieldId)) {
			for (DynamicEntity selection : selections) {
				String type = getSingleSelectionFieldType(selection, fieldId);
				if (StringUtils.isNotBlank(type)) {
					allType.append(" ").append(type);
				}
			}
		}

		return allType.toString();
	}

	public static String getSingleSelectionFieldType(DynamicEntity selection, String fieldId) {
		String type = null;
		if (selection != null && StringUtils.isNotBlank(fieldId)) {
			DynamicEntity refEntity = null;
			// A SelectionField wraps its target in "ref"; any other entity is read directly. The
			// field must hold a String because of the cast.
			if (StringUtils.equals(selection.getEntityName(), "SelectionField")) {
				refEntity = (DynamicEntity) selection.get("ref");
			} else {
				refEntity = selection;
			}

			if (refEntity != null) {
				type = (String) refEntity.get(fieldId);
			}
		}
		return type;
	}

	public static DynamicEntity getTargetInfo(Collection<DynamicEntity> inputList, String targetField,
			Object targetValue) throws DataException, ActionException {
		// inputList must be non-null because size() is called on it. A blank targetField or null
		// items never match.
		if (inputList.size() > 0) {
			for (DynamicEntity input : inputList) {
				if (input != null && StringUtils.isNotBlank(targetField)) {
					Object value = input.get(targetField);

					if (value != null) {
						if (value instanceof DynamicEntity) {

							DynamicEntity dValue = (DynamicEntity) value;
							// A Codelist value is compared by its "code", so a targetValue of
							// "RED" matches a field referencing the Codelist with code "RED".
							if (StringUtils.equals(dValue.getEntityName(), "Codelist")) {
								value = dValue.get("code");
							}
						}
					}

					// The comparison is null-safe: a null targetValue matches the first item whose
					// field is null.
					if (ObjectUtils.equals(value, targetValue)) {
						return input;
					}
				}
			}
		}
		return null;
	}
}
