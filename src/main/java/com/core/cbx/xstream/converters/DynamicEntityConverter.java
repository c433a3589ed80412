/*
 * Converts dynamic entities to and from XML for XStream. Marshalling writes the entity version and
 * id as attributes, then one child node per non-null field in the entity definition. Nested
 * managed entities and child collections are converted recursively, while unmanaged references
 * become a stub holding only version, id, revision and refNo. Unmarshalling rebuilds the entity
 * from the node name and attributes and converts each field by its defined type. Each entity is
 * registered in the context under an "entityName.id" key, so a header met again reuses the same
 * instance.
 */
package com.core.cbx.xstream.converters;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Convert the dynamic entity to/from xml setting.
 *
 */
public class DynamicEntityConverter implements Converter {
  
  /**
   * The two XML patterns go to DateTime.format when marshalling; JAVA_FORMAT_TIME is a
   * SimpleDateFormat pattern used only to rebuild a DateTime from a parsed calendar.
   */
  private static final String XML_FORMAT_TIMESTAMP = "YYYY-MM-DDThh:mm:ss.fffffffff";
  private static final String XML_FORMAT_DATE = "YYYY-MM-DD";
  private static final String JAVA_FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";

  @SuppressWarnings("unused")
  private final CNTLogger LOGGER = LogFactory.getLogger(DynamicEntityModel.class);

  /**
   * Tells whether the class is a dynamic entity.
   *
   * @param clazz class type
   * @return boolean
   */
  @Override
  public boolean canConvert(Class clazz) {
    // isAssignableFrom accepts DynamicEntity itself and any subclass.
    return DynamicEntity.class.isAssignableFrom(clazz);
  }

  /**
   * Writes a dynamic entity as xml.
   *
   * @param value Object
   * @param writer HierarchicalStreamWriter
   * @param context MarshallingContext
   */
  @Override
  public void marshal(Object value,
      HierarchicalStreamWriter writer,
      MarshallingContext context) {
    try {
      DynamicEntity e = (DynamicEntity) value;
      // Version and id are attributes on the entity's own node; ObjectUtils.toString and
      // defaultString turn a null into an empty string.
      writer.addAttribute("entityVersion", 
          ObjectUtils.toString(e.getEntityVersion()));
      writer.addAttribute("id", 
          StringUtils.defaultString(e.getId()));
      // The fields written, and their order, come from the definition for this entity name and
      // version, not from the keys stored in the entity.
      EntityDefinition entityDef = EntityDefManager.getEntityDefinition(
          e.getEntityName(), 
          e.getEntityVersion());
      for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
        String fieldId = fieldDef.getFieldId();
        Object fieldValue = e.get(fieldId);
        // Null fields are not written at all, so reading leaves them unset rather than putting
        // null; entityVersion and id are skipped because they are already attributes.
        if ((fieldValue != null) //Not export value is null record
            && !StringUtils.equals("entityVersion", fieldId)
            && !StringUtils.equals("id", fieldId)) {
          writer.startNode(fieldDef.getFieldId());
          // Write the value by type
          if (fieldValue instanceof DynamicEntity) {
            // Handle reference, header
            DynamicEntity e1 = (DynamicEntity) fieldValue;
            // A reference nests one level deeper, as a node named after the referenced entity
            // inside the field node; readDynamicEntity steps into it with moveDown.
            writer.startNode(e1.getEntityName());
            // Refer
            if (fieldDef.getManaged()) {
              // marshal writes the entity's own entityVersion and id attributes
              context.convertAnother(e1);
            } else {
              // Unmanaged references write only a header stub, which readDynamicEntity resolves
              // through getEntityHeaderById using this name, version and id.
              writer.addAttribute(
                  "entityVersion", 
                  ObjectUtils.toString(e1.getEntityVersion()));
              writer.addAttribute(
                  "id", 
                  StringUtils.defaultString(e1.getId()));
              // Write revision and reference only
              writer.startNode("revision");
              writer.setValue(ObjectUtils.toString(e1.getRevision()));
              writer.endNode();
              
              // refNo is written only when the reference is non-empty, so reading must cope with
              // it being absent.
              if (StringUtils.isNotEmpty(e1.getReference())) {
                writer.startNode("refNo");
                writer.setValue(StringUtils.defaultString(e1.getReference()));
                writer.endNode();
              }
            }
            writer.endNode();
          } else if (fieldValue instanceof Collection) {
            // Every element is cast to DynamicEntity and written as a node named after its entity,
            // matching the children loop in readDynamicEntity.
            for (Object c : (Collection<?>) fieldValue) {
              DynamicEntity e1 = (DynamicEntity) c;
              writer.startNode(e1.getEntityName());
              context.convertAnother(e1);
              writer.endNode();
            }
          } else if (fieldValue instanceof byte[]) {
              //Parse the blob.
              context.convertAnother(fieldValue);
          } else if (fieldValue instanceof DateTime) {
            // A DateTime field whose type is neither timestamp nor date still gets its node, but
            // with no value.
            if (EntityDefModel.isTimestampFieldType(fieldDef.getFieldType())) {
              writer.setValue((((DateTime) fieldValue).format(XML_FORMAT_TIMESTAMP)));
            } else if (EntityDefModel.isDateFieldType(fieldDef.getFieldType())) {
              writer.setValue((((DateTime) fieldValue).format(XML_FORMAT_DATE)));
            }
          } else if (fieldValue != null) {
            writer.setValue(ObjectUtils.toString(fieldValue));
          }
          writer.endNode();
        }
      }
    } catch (DataException e) {
      // Converter methods cannot throw checked exceptions, so DataException is wrapped.
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads a dynamic entity from xml.
   *
   * @param reader HierarchicalStreamReader
   * @param context UnmarshallingContext
   * @return Object
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return readDynamicEntity(reader, context);
  }
  
  private DynamicEntity readDynamicEntity(HierarchicalStreamReader reader, 
      UnmarshallingContext context) {
    try {
      String entityName = reader.getNodeName();
      // NumberUtils.toInt yields 0 when the attribute is missing or not numeric.
      Integer entityVer = NumberUtils.toInt(reader.getAttribute("entityVersion"));
      String id = StringUtils.defaultString(reader.getAttribute("id"));
      DynamicEntity e = DynamicEntityModel.createDynamicEntity(entityName, entityVer, false, false);
      e.setId(id);
      // Registering before the fields are read means a later unmanaged header with the same name
      // and id resolves to this instance at the context lookup below.
      context.put(entityName + "." + id, e);
      
      while (reader.hasMoreChildren()) {
        // <field name>
        reader.moveDown();
        String fieldId = reader.getNodeName();
        String fieldValue = reader.getValue();
        // A field node with no children and blank text skips the definition lookup and is stored
        // as null.
        if (reader.hasMoreChildren() || StringUtils.isNotBlank(fieldValue)) {
          FieldDefinition fieldDef = EntityDefManager
              .getFieldDefinition(entityName, entityVer, fieldId);
          if (fieldDef == null) {
            // An element with no matching field definition fails the whole read.
            throw new DataException(null, "Not found field definition: " + fieldId);
          }
          String fieldType = fieldDef.getFieldType();
          if (EntityDefModel.isIntegerFieldType(fieldType)) {
            // Non-numeric text makes new Long throw NumberFormatException, which is not caught
            // here.
            e.put(fieldId, new Long(fieldValue));
          } else if (EntityDefModel.isDecimalFieldType(fieldType)) {
            e.put(fieldId, new java.math.BigDecimal(fieldValue));
          } else if (EntityDefModel.isBooleanFieldType(fieldType)) {
            e.put(fieldId, BooleanUtils.toBoolean(fieldValue));
          } else if (EntityDefModel.isBlobFieldType(fieldType)) {
            // Blob content is handed to XStream's byte[] handling, mirroring the convertAnother
            // call in marshal.
            e.put(fieldId, context.convertAnother(reader, new byte[0].getClass()));
          } else if (EntityDefModel.isEntityType(fieldType)
              || EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
            // Steps into the single entity node inside the field node; the moveUp after the branch
            // returns to the field node so the loop's own moveUp can leave it.
            reader.moveDown();
            if (fieldDef.getManaged()) {
              // Read a new entity
              e.put(fieldId, context.convertAnother(reader, DynamicEntity.class));
            } else {
              // Look up the entity header, reusing one already read
              String hEntityName = reader.getNodeName();
              Integer hEntityVer = NumberUtils.toInt(reader.getAttribute(
                  "entityVersion"));
              String hId = StringUtils.defaultString(reader.getAttribute(
                  "id"));
              // Same "entityName.id" key as the registration above, so each header is fetched at
              // most once per unmarshalling context.
              DynamicEntity he = (DynamicEntity) context.get(hEntityName + "." + hId);
              if (he == null) {
                he = DynamicEntityModel.getEntityHeaderById(hEntityName, hEntityVer, hId);
                context.put(hEntityName + "." + hId, he);
              }
              e.put(fieldId, he);
            }
            reader.moveUp();
          } else if (EntityDefModel.isChildrenType(fieldType)) {
            List<DynamicEntity> child = new ArrayList<>();
            // Each child of the field node is an entity node, read recursively with its own
            // moveDown and moveUp pair.
            while (reader.hasMoreChildren()) {
              reader.moveDown();
              child.add(readDynamicEntity(reader, context));
              reader.moveUp();
            }
            e.put(fieldId, child);
          } else {
            if (EntityDefModel.isTimestampFieldType(fieldDef.getFieldType()) 
                || EntityDefModel.isDateFieldType(fieldDef.getFieldType())) {
              // Both timestamp and date fields go through parseXmlTimestamp, so a date-only value
              // also becomes a full date and time.
              e.put(fieldId, parseXmlTimestamp(fieldValue));
            } else {
              e.put(fieldId, fieldValue);
            }
          }
        } else {
          e.put(fieldId, null);
        }
        reader.moveUp(); // mv up for reset the field.
      }
      
      // Finish reading all the field. re-mark the status
      if (BooleanUtils.toBoolean(reader.getAttribute("added"))) {
        e.setNewEnity();
      }
      if (BooleanUtils.toBoolean(reader.getAttribute("deleted"))) {
        e.setDeletedEntity();
      }
      if (BooleanUtils.toBoolean(reader.getAttribute("modified"))) {
        e.setModifiedEntity();
      }
      // Re-mark initiated as we mark modified.
      e.setInitiated();
      
      return e;
    } catch (DataException e) {
      throw new RuntimeException(e);
    }
  }
  
  private DateTime parseXmlTimestamp(String date) {
    // The value is parsed as an XML Schema dateTime and then reformatted with JAVA_FORMAT_TIME in
    // the default time zone, so fractional seconds are dropped.
    Calendar cal = DatatypeConverter.parseDateTime(date);
    return new DateTime(new SimpleDateFormat(JAVA_FORMAT_TIME).format(cal.getTime()));
  }
}
