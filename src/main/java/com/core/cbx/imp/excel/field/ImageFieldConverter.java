/*
 * Turns a picture embedded in the spreadsheet into an image attachment on the imported entity.
 * process first looks for the picture by the cell's sheet, row and column position. If none is
 * found, it tries again using the cell text as a picture title. The picture bytes then go to
 * createAttachmentEntity, which uploads them and wraps the stored attachment in a new Image
 * entity. The workbook, sheet, row, cell and target entity must be set on the converter before
 * process runs.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.UploadAttachmentWorkerAction;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.PictureRetriever;
import com.core.cbx.security.AuthenticationUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.PictureData;

/**
 * The class of field converter for image
 * 
 */
public class ImageFieldConverter extends AbstractFieldConverter {

	private final PictureRetriever pictureRetriever;
	private final FieldDefinition fieldDef;

	public ImageFieldConverter(FieldDefinition fieldDef,
			PictureRetriever pictureRetriever) {
		this.fieldDef = fieldDef;
		this.pictureRetriever = pictureRetriever;
	}

	@Override
	public void process() {
		int sheetIdx = workbook.getSheetIndex(sheet);
		int rowIdx = row.getRowNum();
		int colIdx = cell.getColumnIndex();
		// POI row and column indexes are zero-based; the same sheet, row and column triple also
		// tags the debug messages below.
		PictureData pictureData = pictureRetriever.getPicture(sheetIdx, rowIdx,
				colIdx);

		String pictureTitle = CellValueUtils.getStringCellValue(cell);
		// The title lookup runs only when the position lookup found nothing and the cell holds
		// non-blank text.
		if (pictureData == null && StringUtils.isNotBlank(pictureTitle)) {
			logger.debug("PictureData is null. (S" + sheetIdx + "R" + rowIdx
					+ "C" + colIdx + ")");
			pictureData = pictureRetriever.getPicture(pictureTitle);
		}
		if (pictureData == null) {
			logger.debug("PictureData is null. (pictureTitle=" + pictureTitle
					+ ", S" + sheetIdx + "R" + rowIdx + "C" + colIdx + ")");
			// When neither lookup finds a picture, the field is left unset and no error is
			// reported.
			return;
		}
		// The extension comes from the picture format, so a PNG picture gives ExcelImportImg.png.
		String fileName = "ExcelImportImg."
				+ pictureData.suggestFileExtension();
		ByteArrayInputStream bis = new ByteArrayInputStream(
				pictureData.getData());
		try {
			DynamicEntity imageEntity = createAttachmentEntity(fileName, bis);
			entity.putValue(fieldDef.getFieldId(), imageEntity);
		} catch (Exception e) {
			// Any failure while building or uploading the attachment is logged and reported
			// through error instead of propagating out of process.
			msgLogger.error("Error in creating Attachement entity.", e);
			error(e);
		} finally {
			// The stream is closed whether or not the upload succeeded.
			IOUtils.closeQuietly(bis);
		}
	}

	private DynamicEntity createAttachmentEntity(String name, InputStream is)
			throws DataException, ActionException {
		DynamicEntity imageEntity = DynamicEntityModel
				.createDynamicEntity("Image");
		// Audit fields are filled from the currently authenticated user and the current time.
		imageEntity.put(
				"domainId",
				AuthenticationUtil.getUserCurrentDomainId());
		imageEntity.put(
				"createUser",
				AuthenticationUtil.getUser().getUsername());
		imageEntity.put(
				"createUserName",
				AuthenticationUtil.getUser().getDisplayUsername());
		imageEntity.put(
				"createdOn",
				DateTime.now());
		// execute must run before getAttachment is read, because getAttachment supplies the value
		// stored under original.
		UploadAttachmentWorkerAction action = new UploadAttachmentWorkerAction(
				name, is, true);
		action.execute();
		imageEntity.put(
				"original",
				action.getAttachment());
		return imageEntity;
	}
}
