/*
 * Resolves a field's configured default into a value in three ways: a fixed string converted
 * according to the field definition, an expression evaluated by CoreEL, or a
 * DefaultFieldValueGenerator class built by reflection. The fixed and formula paths first look up
 * the field definition by entity name, entity version and field id. They return null when the
 * entity, the input string or that definition is missing. The fixed path picks one private
 * converter by field kind. The generator path gives the generator the current, parent and main
 * entities plus the logged-in user before asking for its value.
 */
package com.core.cbx.defaulting;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.defaulting.generator.DefaultFieldValueGenerator;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class DefaultValueHelper {

  private DefaultValueHelper() {
  }

  /**
   * Prefix on a codelist match-date field id that makes the date be read from the main entity
   * rather than the current one, e.g. "main.orderDate" reads orderDate from mainEntity.
   */
  private static final String MAIN_ENTITY_PREFIX = "main.";

  private static final CNTLogger LOGGER = LogFactory
      .getLogger(DefaultValueHelper.class);

  /**
   * The first matching branch wins, so an entity-type field is never treated as codelist or
   * selection. A field that is none of these three gets the raw default string back unchanged.
   */
  public static Object getFixedDefaultValue(DynamicEntity entity,
      DynamicEntity parentEntity, DynamicEntity mainEntity, String fieldId,
      String defaultValue) throws DataException {
    if (entity == null) {
      return null;
    }
    if (StringUtils.isEmpty(defaultValue)) {
      LOGGER.warn("getFixedDefaultValue", "the defaultValue is Empty");
      return null;
    }
    FieldDefinition fd = EntityDefManager.getFieldDefinition(
        entity.getEntityName(), entity.getEntityVersion(), fieldId);
    if (fd == null) {
      LOGGER.warn("getFixedDefaultValue",
          "fieldId is not defined for the entity " + entity.getEntityName()
              + "." + fieldId);
      return null;
    }
    Object result = defaultValue;
    if (EntityDefModel.isEntityType(fd.getFieldType())) {
      result = getEntityByDefaultValue(fd, defaultValue);
    } else if (EntityDefModel.isCodelistDataType(fd.getDataType())) {
      result = getCodelistByDefaultValue(mainEntity, entity, fd, defaultValue);
    } else if (EntityDefModel.isSelectionFieldType(fd.getFieldType())) {
      result = getSelectionListByDefaultValue(fd, defaultValue);
    }
    return result;
  }

  /**
   * Reads a comma-separated list of entityName:refNo pairs; each item is expected to hold a colon.
   * For example, "vendor:V001, vendor:V002" trims the parts and looks up the latest vendor for
   * each ref. Refs that resolve to nothing are dropped without notice, so the list can be shorter
   * than the input or empty.
   */
  private static List<DynamicEntity> getSelectionListByDefaultValue(
      FieldDefinition fd, String defaultValue) throws DataException {
    List<DynamicEntity> selectionList = new ArrayList<DynamicEntity>();
    String[] selectionItem = defaultValue.split(",");
    for (String item : selectionItem) {
      String[] data = StringUtils.split(item, ":");
      String entityName = StringUtils.trim(data[0]);
      String refNo = StringUtils.trim(data[1]);
      DynamicEntity entity = DynamicEntityModel.getLatestEntityByRefNo(
          entityName, refNo, false);
      if (entity != null) {
        selectionList.add(entity);
      }
    }
    return selectionList;
  }

  /**
   * Loads the codelist item whose code is the default string. For a custom field, the book name
   * and match-date field come from the custom field definition; otherwise they come from data1 and
   * data2 of the field definition. A custom field with no definition yields null.
   */
  private static Object getCodelistByDefaultValue(DynamicEntity mainEntity,
      DynamicEntity entity, FieldDefinition fd, String defaultValue)
      throws DataException {
    String fieldId = fd.getFieldId();
    boolean isCustomFieldId = EntityDefModel.isCustomFieldId(fieldId);
    DynamicEntity customFieldDefItem = null;
    if (isCustomFieldId) {
      // The custom definition is looked up in the entity's hub domain, or in the user's working
      // domain when that is blank.
      String workingDomainId = StringUtils.defaultIfBlank(
          entity.getHubDomainId(), AuthenticationUtil.getUserWorkingDomainId());
      customFieldDefItem = CustomFieldDefManager.getCustomFieldDefItem(
          workingDomainId, entity.getEntityName(), fieldId);
      if (customFieldDefItem == null) {
        LOGGER.warn("", "Cannot find the custon field definition");
        return null;
      }
    }

    String bookName = null;
    if (isCustomFieldId) {
      bookName = CustomFieldDefManager.getCustomFieldDefItemAttr(
          customFieldDefItem, "bookName");
    } else {
      bookName = fd.getData1();
    }

    String matchDateField = null;
    if (isCustomFieldId) {
      matchDateField = CustomFieldDefManager.getCustomFieldDefItemAttr(
          customFieldDefItem, "matchDateFieldId");
    } else {
      matchDateField = fd.getData2();
    }

    // No match-date field means the current time; a "main." field is read from mainEntity; any
    // other field is read from the current entity. A "main." field with no mainEntity leaves the
    // date null, and the value read must be a DateTime or the cast fails.
    DateTime matchDate = null;
    if (StringUtils.isNotEmpty(matchDateField)) {
      if (mainEntity != null && matchDateField.startsWith(MAIN_ENTITY_PREFIX)) {
        matchDate = (DateTime) mainEntity.get(StringUtils.substringAfter(
            matchDateField, MAIN_ENTITY_PREFIX));
      } else if (entity != null
          && !matchDateField.startsWith(MAIN_ENTITY_PREFIX)) {
        matchDate = (DateTime) entity.get(matchDateField);
      }
    } else {
      matchDate = DateTime.now();
    }
    return CodelistManager.loadCodelistItem(bookName,
        AuthenticationUtil.getUserWorkingDomainId(), matchDate, defaultValue);
  }

  /**
   * Returns the latest entity of the field's lookup type whose reference equals the default
   * string, or null if none exists.
   */
  private static DynamicEntity getEntityByDefaultValue(FieldDefinition fd,
      String defaultValue) throws DataException {
    String lookUpEntityName = fd.getEntityLookup();
    return DynamicEntityModel.getLatestEntityByRefNo(lookUpEntityName,
        defaultValue, false);
  }

  /**
   * Only text, integer, date and timestamp fields are evaluated. Every other field type, and any
   * expression that throws ExpressionException (which is logged), yields null.
   */
  public static Object getFormulaDefaultValue(DynamicEntity entity,
      DynamicEntity parentEntity, DynamicEntity mainEntity, String fieldId,
      String formula) throws DataException {
    if (entity == null) {
      return null;
    }
    if (StringUtils.isEmpty(formula)) {
      LOGGER.warn("getFormulaDefaultValue", "the formula is Empty");
      return null;
    }
    FieldDefinition fd = EntityDefManager.getFieldDefinition(
        entity.getEntityName(), entity.getEntityVersion(), fieldId);
    if (fd == null) {
      LOGGER.warn("getFormulaDefaultValue",
          "fieldId is not defined for the entity " + entity.getEntityName()
              + "." + fieldId);
      return null;
    }
    try {
      if (EntityDefModel.isTextType(fd.getFieldType())
          || EntityDefModel.isIntegerFieldType(fd.getFieldType())
          || EntityDefModel.isDateFieldType(fd.getFieldType())
          || EntityDefModel.isTimestampFieldType(fd.getFieldType())) {
        // The context is built on the main entity plus the current user; the entity being
        // defaulted is not passed to the expression.
        ExpressionContext exprContext = new ExpressionContext(mainEntity);
        exprContext.setUser(AuthenticationUtil.getUser().getUserEntity());
        return CoreEL.evaluate(formula, exprContext);
      }
    } catch (ExpressionException e) {
      LOGGER.error("000001", "getFormulaDefaultValue", e);
    }
    return null;
  }

  /**
   * Accepts a spec such as com.x.Gen("a","b"). The text before "(" is the class name, and each
   * comma-separated argument is the text between its double quotes, passed as one String[] to the
   * constructor. With no parentheses or blank arguments, the no-argument constructor is used.
   */
  public static Object getJavaAPIDefaultValue(DynamicEntity currentEntity,
      DynamicEntity parentEntity, DynamicEntity mainEntity, String fieldId,
      String javaClass) throws DataException {

    String className = StringUtils.substringBefore(javaClass, "(").trim();
    String paramList = StringUtils.substringBetween(javaClass, "(", ")");
    DefaultFieldValueGenerator generator = null;
    try {
      Class<?> cls = Class.forName(className);
      if (StringUtils.isBlank(paramList)) {
        generator = (DefaultFieldValueGenerator) cls.newInstance();
      } else {
        String[] args = null;
        if (paramList != null) {
          args = paramList.split(",");
          for (int i = 0; i < args.length; i++) {
            // Splitting happens before unquoting, so a comma inside quotes still splits an
            // argument, and an argument without quotes becomes null.
            args[i] = StringUtils.substringBetween(args[i], "\"", "\"");
          }
        }
        Constructor<?> c = cls.getConstructor(String[].class);
        // the whole array is the single String[] constructor argument
        generator = (DefaultFieldValueGenerator) c.newInstance(new Object[] {args});
      }
    } catch (Exception e) {
      // Any failure, including an unknown class, a missing constructor, an instantiation error or
      // a class that is not a DefaultFieldValueGenerator, is rethrown as DataException naming the
      // class.
      throw new DataException("020010", "Failed to get the generator class: "
          + className, e);
    }
    // The context is set before getValue so the generator can use these entities while computing
    // its value.
    generator.setCurrentEntity(currentEntity);
    generator.setParentEntity(parentEntity);
    generator.setMainEntity(mainEntity);
    generator.setUser(AuthenticationUtil.getUser().getUserEntity());

    return generator.getValue();
  }

}
