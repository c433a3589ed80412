/*
 * Picks the converter class for a field definition and binds the definition to it. The checks run
 * in a fixed order and the first match wins. An entity-type field therefore never reaches the
 * codelist or value checks, and a field whose data type is codelist gets the codelist converter
 * whatever its field type.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import org.apache.commons.lang.StringUtils;

public final class FieldConverterFactory {
    private FieldConverterFactory() {}
    
    public static FieldConverter getFieldConverter(FieldDefinition fieldDef) throws DataException {
        FieldConverter converter = null;
        if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
            // The entity lookup picks the variant: "HclNode" gets the HCL writer, "Image" or
            // "Attachment" gets the embedded writer, and any other lookup gets a plain reference.
            if (StringUtils.equals(fieldDef.getEntityLookup(), "HclNode")) {
                converter = new HclFieldConverter();
            } else if (StringUtils.equals(fieldDef.getEntityLookup(), "Image")
                        || StringUtils.equals(fieldDef.getEntityLookup(), "Attachment")) {
                converter = new ImageFieldConverter();
            } else {
                converter = new EntityFieldConverter();
            }
        } else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
            converter = new CodelistFieldConverter();
        } else if (EntityDefModel.isTextType(fieldDef.getFieldType())) {
            // Text, integer and decimal fields all go through StringFieldConverter, which writes
            // the entity's string form of the value.
            converter = new StringFieldConverter();
        } else if (EntityDefModel.isIntegerFieldType(fieldDef.getFieldType())) {
            converter = new StringFieldConverter();
        } else if (EntityDefModel.isDecimalFieldType(fieldDef.getFieldType())) {
            converter = new StringFieldConverter();
        } else if (EntityDefModel.isDateFieldType(fieldDef.getFieldType())) {
            converter = new DateFieldConverter();
        } else if (EntityDefModel.isTimestampFieldType(fieldDef.getFieldType())) {
            converter = new TimestampFieldConverter();
        } else if (EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
            converter = new SelectionFieldConverter();
        } else if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())) {
            converter = new CollectionFieldConverter();
        }
        // Unrecognized field types leave converter null, which is returned. Every class built
        // above extends AbstractFieldConverter, so the cast holds.
        if (converter != null) {
            ((AbstractFieldConverter) converter).setFieldDef(fieldDef);
        }
        return converter;
    }
}
