package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.xssf.usermodel.XSSFAnchor;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTPicture;
import org.w3c.dom.Node;

/**
 * Read Pictures from the Excel file. The file should be the new xLsx format.
 * Store the data inside a map with the (cell_location) or the picture title as the key
 */
public class PictureRetriever {

    private final CNTLogger logger = LogFactory.getLogger(getClass());

	private final Map<String, PictureData> pictureDataMap;
	
	public PictureRetriever(XSSFWorkbook xssfWorkBook) {
		this.pictureDataMap = constructPictureDataMap(xssfWorkBook);
	}
	
	public PictureData getPicture(int workSheetIdx, int rowIdx, int colId) {
		return pictureDataMap.get(getKey(workSheetIdx, rowIdx, colId));
	}
	
	public PictureData getPicture(String pictureTitle) {
		return pictureDataMap.get(getKey(pictureTitle));
	}
	
	private Map<String, PictureData> constructPictureDataMap(XSSFWorkbook xssfWorkBook) {
		Map<String, PictureData> pictureDataMap = new HashMap<String, PictureData>();
		logger.debug("Construct pictureDataMap..");
		for (int workSheetIdx = 0; workSheetIdx < xssfWorkBook.getNumberOfSheets(); workSheetIdx++) {
			XSSFSheet xssfSheet = xssfWorkBook.getSheetAt(workSheetIdx);
			// createDrawingPatriarch adds an empty drawing to a sheet without one, so the loop
			// runs for every sheet; this changes the in-memory workbook.
			XSSFDrawing drawing = xssfSheet.createDrawingPatriarch(); // do not use getXXX, because they may not exist
			logger.debug("<<< WorkSheet: idx=" + workSheetIdx + ", sheetName=" + xssfSheet.getSheetName() + " >>>");
			if (0 == drawing.getShapes().size()) {
				logger.debug("No shapes inside!");
			} else {
				for (XSSFShape shape : drawing.getShapes()) {
					if (shape instanceof XSSFPicture) {
						XSSFPicture picture = (XSSFPicture) shape;
						XSSFPictureData pictureData = picture.getPictureData();
						if(pictureData == null) {
                            logger.debug("Cannot find the pictureData part");
                            continue;
						}
						
						// Get Title - this is an embedded feature
						CTPicture ctPicture = picture.getCTPicture();
                        logger.debug("Picture Name: " + ctPicture.getNvPicPr().getCNvPr().getName());
						// You can only get this from CTPicture, not the XSSFPictureData!!!
                        String title = getPictureTitle(ctPicture);
						if(StringUtils.isNotBlank(title)) {
                            logger.debug("Picture Title:" + title);
							// Titles share one map with cell keys but use a "T" prefix, so the two
							// key kinds cannot collide. If two pictures have the same title, the
							// later one replaces the earlier.
							pictureDataMap.put(getKey(title), pictureData);
						}
						
						// Get image part name, for logging only
						String pictureName = pictureData.getPackagePart().getPartName().getName();
                        logger.debug("Picture file location = [ExcelZip]:" + pictureName);

						// Get image location; only client anchors are handled
						XSSFAnchor anchor = picture.getAnchor();
						// Only the top-left cell is keyed, e.g. a picture anchored at row 3,
						// column 2 of sheet 0 gets key "W0R3C2". Other anchor types can be found
						// by title only.
						if (anchor instanceof XSSFClientAnchor) {
							XSSFClientAnchor childAnchor = (XSSFClientAnchor) anchor;
                            logger.debug("Location: Cell [" + childAnchor.getRow1() + ", " + childAnchor.getCol1() + "]");
							pictureDataMap.put(getKey(workSheetIdx, childAnchor.getRow1(), childAnchor.getCol1()), pictureData);
						}
					}
                    logger.debug("- finished one picture");
				}
                logger.debug("-- Finshed one sheet");
			}
		}
		return pictureDataMap;
	}
	
	/**
	 * Get the embedded title of the picture
	 * @param ctPicture
	 * @return  attribute set in "title" in case it exists
	 */
	private String getPictureTitle(CTPicture  ctPicture) {
		Node node = ctPicture.getNvPicPr().getCNvPr().getDomNode();
		if(node == null) {
			return null;
		}
		if(node.getAttributes() == null) {
			return null;
		}
		node = node.getAttributes().getNamedItem("title");
		if(node == null) {
			return null;
		}
		return StringUtils.trim(node.getNodeValue()); // the raw data may have indent which we do not care
	}

	/**
	 * The indexes are 0-based, as POI gives them.
	 */
	private String getKey(int workSheetIdx, int rowId, int colId) {
		return "W" + workSheetIdx + "R" + rowId + "C" + colId;
	}

	private String getKey(String pictureTitle) {
		return "T" + pictureTitle;
	}
	
}
