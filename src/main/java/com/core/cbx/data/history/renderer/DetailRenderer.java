package com.core.cbx.data.history.renderer;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.FormatUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class based on field type setting corresponding value in "valueBefore"
 * and "valueAfter" column.
 *
 */
public class DetailRenderer implements Renderer {
  private List<List<String>> params;

  public void setParams(final List<List<String>> params) {
    this.params = params;
  }

  /**
   * Based on field type corresponding the raw valueBefore and valueAfter
   * setting value in "valueBefore" and "valueAfter" column.
   * 
   * @param docHistory
   *          {@link DynamicEntity} data model
   * @param context
   *          the context, contain main entity object
   */
  public void renderer(final DynamicEntity docHistory, final Map<String, Object> context)
      throws DataException {
    // Raw values are only read; the rendered text goes to the separate valueBefore and valueAfter
    // columns.
    Object valueBefore = docHistory.get("rawValueBefore");
    Object valueAfter = docHistory.get("rawValueAfter");
    DynamicEntity mainEntity = (DynamicEntity) context.get("mainEntity");
    String formId = (String) context.get("formId");
    String entityName;
    // Collection items are resolved by their own entity name, except "SelectionField" (any case),
    // which is resolved against the main entity.
    if (docHistory.get("itemEntityName") != null
        && !StringUtils.equalsIgnoreCase(docHistory.getString("itemEntityName"), "SelectionField")) {
      entityName = docHistory.getString("itemEntityName");
    } else {
      entityName = mainEntity.getEntityName();
    }
    String fieldId = docHistory.getString("fieldId");
    DynamicEntity fieldPathEntity = HistoryUtil.findFieldPathEntity(formId, entityName, fieldId);
    // With a field path, rendering follows the configured field type; without one, it falls back
    // to the Java type of each value below.
    if (fieldPathEntity != null) {
      DynamicEntity fieldPathAttrEntity = HistoryUtil.findFieldPathAttrEntity(fieldPathEntity,
          "key", "type");
      // If the field path has no type attribute, the raw objects are copied unchanged into the
      // display columns.
      if (fieldPathAttrEntity != null) {
        String fieldType = fieldPathAttrEntity.getString("value");
        if ("Text".equalsIgnoreCase(fieldType)
            || "Textarea".equalsIgnoreCase(fieldType)) {
          valueBefore = transformTextValue(valueBefore);
          valueAfter = transformTextValue(valueAfter);

        } else if ("Dropdown".equalsIgnoreCase(fieldType)) {
          valueBefore = transformDropdownValue(valueBefore);
          valueAfter = transformDropdownValue(valueAfter);
        } else if ("Date".equalsIgnoreCase(fieldType)) {
          valueBefore = transformDateValue(valueBefore);
          valueAfter = transformDateValue(valueAfter);
        } else if ("Datetime".equalsIgnoreCase(fieldType)) {
          valueBefore = transformDateTimeValue(valueBefore);
          valueAfter = transformDateTimeValue(valueAfter);
        } else if ("HclGroup".equalsIgnoreCase(fieldType)) {
          valueBefore = transformHclGroupValue(valueBefore);
          valueAfter = transformHclGroupValue(valueAfter);
        } else if ("Attach".equalsIgnoreCase(fieldType)) {
          valueBefore = transformAttachValue(valueBefore);
          valueAfter = transformAttachValue(valueAfter);
        } else if ("Image".equalsIgnoreCase(fieldType)) {
          valueBefore = transformImageValue(valueBefore);
          valueAfter = transformImageValue(valueAfter);
        } else if ("RadioGroup".equalsIgnoreCase(fieldType)) {
          valueBefore = transformRadioGroupValue(valueBefore, fieldPathEntity.getString("labelKey"));
          valueAfter = transformRadioGroupValue(valueAfter, fieldPathEntity.getString("labelKey"));
        } else if ("Radio".equalsIgnoreCase(fieldType)) {
          valueBefore = transformRadioValue(valueBefore);
          valueAfter = transformRadioValue(valueAfter);
        } else if ("Checkbox".equalsIgnoreCase(fieldType)) {
          valueBefore = transformCheckBoxValue(valueBefore);
          valueAfter = transformCheckBoxValue(valueAfter);
        } else if ("selection".equalsIgnoreCase(fieldType)) {
          valueBefore = transformEntitySelectionValue(valueBefore, fieldPathEntity);
          valueAfter = transformEntitySelectionValue(valueAfter, fieldPathEntity);
        } else if (valueBefore instanceof DynamicEntity || valueAfter instanceof DynamicEntity) {
          valueBefore = transformEntityValue(valueBefore);
          valueAfter = transformEntityValue(valueAfter);
        }
      }
      // In this branch both columns are always written, even with null; in the fallback branch a
      // null value leaves its column untouched.
      docHistory.put("valueBefore", valueBefore);
      docHistory.put("valueAfter", valueAfter);
    } else {
      // Fallback by value type: dates use the date-time format, entities their reference, anything
      // else its string form.
      if (valueBefore != null) {
        String valueBeforeStr = "";
        if (valueBefore instanceof DateTime) {
          valueBeforeStr = transformDateTimeValue(valueBefore);
          docHistory.put("valueBefore", valueBeforeStr);
        } else if (valueBefore instanceof DynamicEntity) {
          valueBeforeStr = transformEntityValue(valueBefore);
        } else {
          valueBeforeStr = ObjectUtils.toString(valueBefore);
        }
        docHistory.put("valueBefore", valueBeforeStr);
      }

      if (valueAfter != null) {
        String valueAfterStr = "";
        if (valueAfter instanceof DateTime) {
          valueAfterStr = transformDateTimeValue(valueAfter);
        } else if (valueAfter instanceof DynamicEntity) {
          valueAfterStr = transformEntityValue(valueAfter);
        } else {
          valueAfterStr = ObjectUtils.toString(valueAfter);
        }
        docHistory.put("valueAfter", valueAfterStr);
      }
    }
  }

  /**
   * transform entity selection value from format split field.
   * 
   * @param value
   */
  private String transformEntitySelectionValue(final Object value,
      final DynamicEntity fieldPathEntity) throws DataException {
    if ((value != null) && (value instanceof DynamicEntity)) {
      DynamicEntity valueEntity = (DynamicEntity) value;
      DynamicEntity fieldPathAttrEntity = HistoryUtil.findFieldPathAttrEntity(fieldPathEntity,
          "key", "format");
      if (fieldPathAttrEntity != null) {
        String format = fieldPathAttrEntity.getString("value");
        if (StringUtils.isEmpty(format)) {
          return "";
        }
        // Only the text between the first "{" and the next "}" is used as the field name, e.g.
        // format "{refNo}" reads field "refNo" of the selected entity.
        format = StringUtils.substringBetween(format, "{", "}");
        return valueEntity.getString(format);
      }
    }

    return "";
  }

  /**
   * Get the reference number of an entity, or its internal sequence number if it has none.
   * 
   * @param value
   */
  private String transformEntityValue(final Object value) throws DataException {
    String valueStr = "";
    if ((value != null) && (value instanceof DynamicEntity)) {
      DynamicEntity entity = (DynamicEntity) value;
      String refNo = entity.getReference();
      Long internalSeqNo = entity.getLong("internalSeqNo");
      // The reference number wins; internalSeqNo is used only when the reference is empty, and ""
      // when both are missing.
      if (StringUtils.isNotEmpty(refNo)) {
        valueStr = refNo;
      } else if (internalSeqNo != null) {
        valueStr = String.valueOf(internalSeqNo);
      }
    }

    return valueStr;
  }

  /**
   * Transform a checkbox value to the checked or unchecked label.
   * 
   * @param value
   */
  private String transformCheckBoxValue(final Object value) {
    if (value != null) {
      // Null gives ""; otherwise the value is cast to Boolean and mapped to the braced checked or
      // unchecked label key.
      if ((Boolean) value) {
        return HistoryUtil.appendBraces("lbl.changeHistory.checked");
      } else {
        return HistoryUtil.appendBraces("lbl.changeHistory.unchecked");
      }
    }

    return "";
  }

  /**
   * Get HclGroup field value from DynamicEntity.
   * 
   * @param value
   *          raw data of fullLineage entity
   * @return the hclGroup field value, for hclgroup field type.
   */
  private String transformHclGroupValue(final Object value) {
    if ((value != null) && (value instanceof DynamicEntity)) {
      DynamicEntity hclNodeEntity = (DynamicEntity) value;
      // Only HclNode entities give their fullLineage; any other entity or value gives "".
      if (StringUtils.equalsIgnoreCase(hclNodeEntity.getEntityName(), "HclNode")) {
        return hclNodeEntity.getString("fullLineage");
      }
    }
    return "";
  }

  /**
   * @param value
   */

  private String transformDateValue(final Object value) {
    if ((value != null) && (value instanceof DateTime)) {
      // Formatting needs an authenticated user, whose current locale is used with the internal
      // date format.
      String format = FormatUtil.getInternalDateFormat();
      DateTime t = (DateTime) value;
      return t.format(format,
          new Locale(AuthenticationUtil.getUser().getCurrentLocale()));
    }

    return "";
  }

  /**
   * @param value
   * @return
   */
  private String transformDateTimeValue(final Object value) {
    if ((value != null) && (value instanceof DateTime)) {
      // Same as the date case but with the internal date-time format.
      String format = FormatUtil.getInternalDateTimeFormat();
      DateTime t = (DateTime) value;
      return t.format(format,
          new Locale(AuthenticationUtil.getUser().getCurrentLocale()));
    }

    return "";
  }

  /**
   * get file name from DunamicEntity, for attach field type, only support latest
   * attachment
   * 
   * @param value
   *          attachment value
   * @return file name string
   */
  private String transformAttachValue(final Object value) throws DataException {
    if (value == null) {
      return "";
    }

    // An entity carries the file name itself; a String is taken as an Attachment id and looked up
    // with the latest Attachment entity version.
    if (value instanceof DynamicEntity) {
      return ((DynamicEntity) value).getString("fileName");
    }
    if (value instanceof String) {
      Criterion criterion = new Criterion("Attachment",
          EntityDefManager.getLatestEntityVersion("Attachment").intValue());
      criterion.addRestriction(Restriction.eq("id", value));
      DynamicEntity entity = DynamicEntityModel.findUniqueBy(criterion, false);
      if (entity == null) {
        return "";
      }
      return entity.getString("fileName");
    }
    return "";
  }

  /**
   * get original file name from image. For image field type, only support latest.
   * 
   * @param value
   * @return original file name
   */
  private String transformImageValue(final Object value) throws DataException {
    if (value == null) {
      return "";
    }

    if (value instanceof DynamicEntity) {
      DynamicEntity entity = (DynamicEntity) value;
      // An Image entity without an "original" attachment, or an entity of another name, yields "".
      if (StringUtils.equalsIgnoreCase(entity.getEntityName(), "Image")) {
        DynamicEntity attachEntity = entity.getEntity("original");
        if (attachEntity != null) {
          return attachEntity.getString("fileName");
        }
      }
    }

    // A String is taken as an Image id and looked up with the latest Image entity version.
    if (value instanceof String) {
      Criterion criterion = new Criterion("Image",
          EntityDefManager.getLatestEntityVersion("Image").intValue());
      criterion.addRestriction(Restriction.eq("id", value));
      DynamicEntity entity = DynamicEntityModel.findUniqueBy(criterion, true);
      if (entity == null) {
        return "";
      }
      DynamicEntity attachEntity = entity.getEntity("original");
      if (attachEntity == null) {
        return "";
      }
      return attachEntity.getString("fileName");
    }
    return "";
  }

  /**
   * Return the text value as a string, or an empty string if it is null.
   * 
   * @param value
   */
  private String transformTextValue(final Object value) throws DataException {
    if (value != null) {
      // Text and Textarea raw values are expected to be Strings; the cast throws
      // ClassCastException for any other type.
      return (String) value;
    }
    return "";
  }

  /**
   * Get the display name of a dropdown value.
   * 
   * @param value
   *          the entity object
   * @return the codelist name, or the name (falling back to the id) of other entities.
   * 
   */
  private String transformDropdownValue(final Object value) throws DataException {
    if ((value != null) && (value instanceof DynamicEntity)) {
      DynamicEntity dropdownEntity = (DynamicEntity) value;
      // Codelist entries show only their name; other entities fall back to their id when no name
      // is set.
      if (StringUtils.equalsIgnoreCase(dropdownEntity.getEntityName(), "Codelist")) {
        return dropdownEntity.getString("name");
      } else {
        return dropdownEntity.getString("name", dropdownEntity.getId());
      }
    }
    return "";
  }

  /**
   * Radio group: the value in form is a string. It is transformed to the label
   * key built from the field label key and the value; if value is null, an
   * empty string is returned.
   * 
   * @param value
   *          The dynamic entity
   * @param labelKey
   *          it include the label key string
   * @return string
   */
  private String transformRadioGroupValue(final Object value, final String labelKey)
      throws DataException {
    if (value != null) {
      // The value is appended to the field's label key, e.g. labelKey "lbl.form.gender" and value
      // "M" give the braced key "lbl.form.gender.M".
      return HistoryUtil.appendBraces(labelKey + "." + (String) value);
    }
    return "";
  }

  /**
   * Radio: the display value in form is boolean data . it need to transform the
   * value to label, if value is missing or null, it will not return value. The label is
   * "checked" or "uncheck" if value is true or false.
   * 
   * @param value
   *          The dynamic entity
   * @return string
   */
  private String transformRadioValue(final Object value) throws DataException {
    // Unlike the checkbox case, a value that is not a Boolean gives "" instead of being cast.
    if (value != null && value instanceof Boolean) {
      if ((Boolean) value) {
        return HistoryUtil.appendBraces("lbl.changeHistory.checked");
      } else {
        return HistoryUtil.appendBraces("lbl.changeHistory.unchecked");
      }
    }
    return "";
  }

}
