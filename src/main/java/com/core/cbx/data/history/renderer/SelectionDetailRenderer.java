package com.core.cbx.data.history.renderer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Used for render selection field before & after values.
 * 
 * 
 */
public class SelectionDetailRenderer implements Renderer {

  private List<List<String>> params;

  public void setParams(final List<List<String>> params) {
    this.params = params;
  }

  /**
   * Set the display values of a selection field in "valueBefore" and "valueAfter".
   * 
   * @param docHistory
   *          DynamicEntity data model
   * @param context
   *          additional parameter for the renderer function
   * @throws DataException
   */
  public void renderer(final DynamicEntity docHistory, final Map<String, Object> context)
      throws DataException {
    Object valueBefore = docHistory.get("rawValueBefore");
    // The before value is rendered from the raw record, but the after value is rebuilt from
    // currentEntity, so rawValueAfter is only kept when no field path is found.
    Object valueAfter = docHistory.get("rawValueAfter");
    // new entity of the selection field.
    DynamicEntity curEntity = docHistory.getEntity("currentEntity");
    String curEntityName = curEntity.getEntityName();
    String fieldId = docHistory.getString("fieldId");
    String formId = (String) context.get("formId");
    DynamicEntity fieldPathEntity = HistoryUtil.findFieldPathEntity(formId, curEntityName, fieldId);
    // Without a field path both raw values are copied unchanged into the display columns.
    if (fieldPathEntity != null) {
      valueBefore = transformSelectionValue(fieldPathEntity, valueBefore);
      // the value after is taken from the full entities of the current entity
      @SuppressWarnings("unchecked")
      Collection<DynamicEntity> selectionList = curEntity
          .getEntityCollection(fieldId);
      valueAfter = transformSelectionValue(fieldPathEntity, selectionList);
    }
    docHistory.put("valueBefore", valueBefore);
    docHistory.put("valueAfter", valueAfter);
  }

  /**
   * Concatenate the display values of the selected entities using the field's format.
   * 
   * @param fieldPathEntity
   * @param value
   * @return
   */
  @SuppressWarnings("unchecked")
  private String transformSelectionValue(final DynamicEntity fieldPathEntity, final Object value) {
    String displayValue = "";
    // Null, a missing format attribute or an empty format all give "".
    if (value == null) {
      return displayValue;
    }
    DynamicEntity fieldPathAttrEntity = HistoryUtil.findFieldPathAttrEntity(fieldPathEntity,
        "key", "format");
    if (fieldPathAttrEntity != null) {
      String format = fieldPathAttrEntity.getString("value");
      if (StringUtils.isEmpty(format)) {
        return displayValue;
      }
      // E.g. format "{name}" selects field "name" of each entity; the value must be a collection
      // of entities.
      format = StringUtils.substringBetween(format, "{", "}");
      Collection<DynamicEntity> selections = (Collection<DynamicEntity>) value;
      displayValue = HistoryUtil.concatSelectionDisplayValues(selections, format);
    }
    return displayValue;
  }

}
