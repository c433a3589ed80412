package com.core.cbx.data.history.renderer;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class used to get field's path from field definition tables (FieldPath,
 * map field field path, field definition, custom field definition items).
 * <ul>
 * <li>Common data fields such as version or status display as the module label
 * followed by the common field label.</li>
 * <li>Form fields display the label path found in the FieldPath table, with the
 * key field value appended for collection items.</li>
 * <li>Custom fields display the label of the custom field definition item.</li>
 * </ul>
 * 
 */
public class PathRenderer implements Renderer {

  private static final String PREFIX_ENTITY_DOT = "entity.";
  private static final String PREFIX_COMMON_FIELD_LABEL_DOT = "lbl.common.";
  private List<List<String>> params;

  public void setParams(final List<List<String>> params) {
    this.params = params;
  }

  /**
   * Query the fullPath from fieldPath entities.
   * 
   * @param docHistory
   *          {@link DynamicEntity} data model
   * @param context
   *          Include origin entity object
   */
  public void renderer(final DynamicEntity docHistory, final Map<String, Object> context)
      throws DataException {
    DynamicEntity entity = (DynamicEntity) context.get("mainEntity");
    String formId = (String) context.get("formId");
    String entityName = "";
    // History records of collection items carry their own entity name; otherwise the main entity
    // is used.
    if (docHistory.get("itemEntityName") == null) {
      entityName = entity.getEntityName();
    } else {
      entityName = (String) docHistory.get("itemEntityName");
    }
    String fieldId = (String) docHistory.get("fieldId");
    // Paths are resolved against the latest entity definition, not the version the history was
    // recorded for.
    Integer entityVer = EntityDefManager.getLatestEntityVersion(entityName);
    String keyFieldValue = docHistory.getString("refValue");
    EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
    String moduleCode = entityDef.getModule();
    // 1. if is custom field.
    if (EntityDefModel.isCustomFieldId(fieldId)) {
      DynamicEntity custFieldDefEntity = HistoryUtil.findCustFieldDefEntity(moduleCode, entityName);
      String path = "";
      if (custFieldDefEntity != null) {
        DynamicEntity custFieldDefItemEntity = HistoryUtil.findCustFieldDefItemEntity(
            custFieldDefEntity, fieldId);
        if (custFieldDefItemEntity != null) {
          String labelValue = custFieldDefItemEntity.getString("fieldLabel");
          // A label starting with "lbl." is a label key and is turned into a path; any other label
          // is shown literally.
          if (StringUtils.startsWith(labelValue, "lbl.")) {
            path = HistoryUtil.convertLabelToPath(labelValue);
          } else {
            path = custFieldDefItemEntity.getString("fieldLabel");
          }
        }
      }
      docHistory.put("path", path);
    } else {
      // 2. If is form field, from FieldPath table get the path label.
      DynamicEntity fieldPathEntity = HistoryUtil.findFieldPathEntity(formId, entityName, fieldId);
      FieldDefinition fieldDefinition = EntityDefManager.getFieldDefinition(entityName,
          entityVer, fieldId);
      String fieldPath = fieldDefinition.getFieldPath();
      DynamicEntity fieldPathAttrEntity = HistoryUtil.findFieldPathAttrEntity(fieldPathEntity,
          "key", "type");
      String fieldType = "";
      if (fieldPathAttrEntity != null) {
        fieldType = fieldPathAttrEntity.getString("value");
      }
      String path = "";
      // if is common fields.
      if (StringUtils.startsWithAny(fieldPath, new String[] { "entity.revision",
          "entity.version", "entity.status", "entity.docStatus", "entity.editingStatus",
          "entity.createUser", "entity.updateUser", "entity.createdOn", "entity.updatedOn" })) {
        // E.g. field path "entity.status" becomes label key "lbl.common.status", shown after the
        // module label "lbl." plus the module code, joined by " > ".
        path = HistoryUtil.appendBraces("lbl." + entityDef.getModule()) + " > "
            + HistoryUtil.appendBraces(StringUtils.replace(fieldPath, PREFIX_ENTITY_DOT,
                PREFIX_COMMON_FIELD_LABEL_DOT));
      } else if ((fieldPathEntity != null) && !StringUtils.equalsIgnoreCase(fieldType, "Hidden")) {
        path = HistoryUtil.convertLabelToPath((String) fieldPathEntity.get("labelKey"));
        // The key field value tells apart rows of the same collection field.
        if (StringUtils.isNotEmpty(keyFieldValue)) {
          path = HistoryUtil.appendKeyFieldForCollection(path, keyFieldValue);
        }
      } else if ((fieldPathEntity != null)
          && (fieldPathEntity == null || !StringUtils.equalsIgnoreCase(fieldType, "Hidden"))) {
        path = fieldPath;
      } else {
        // 3. if not found, find the path from map field.
        DynamicEntity matchFieldPathAttrEntity = HistoryUtil.findMapFieldFieldPathEntity(fieldId,
            entityName);
        if (matchFieldPathAttrEntity != null) {
          List<String> selectFields = new ArrayList<String>();
          selectFields.add("labelKey");
          Map<String, Object> matchFieldPathEntity = DynamicEntityModel.findUniqueSimpleFieldsBy(
              "FieldPath", "id",
              matchFieldPathAttrEntity.getString("parentId"), selectFields);
          if (matchFieldPathEntity != null) {
            path = HistoryUtil.convertLabelToPath((String) matchFieldPathEntity.get("labelKey"));
            if (StringUtils.isNotEmpty(keyFieldValue)) {
              path = HistoryUtil.appendKeyFieldForCollection(path, keyFieldValue);
            }
          }
        }
        // 4. if also not found, return field path
        if (StringUtils.isEmpty(path)) {
          path = fieldPath;
        }

      }
      docHistory.put("path", path);
    }
  }
}
