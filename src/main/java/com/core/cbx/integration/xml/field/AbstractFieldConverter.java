/*
 * Shared base for the per-field XML writers. FieldConverterFactory gives a converter its field
 * definition, and setEntity gives it the owning entity; marshal then reads that one field from the
 * entity and writes it through an XStream writer. Helpers here write a compact reference element
 * for a linked entity and, in full-XML mode, record linked entities in maps kept on the
 * marshalling context. Reading XML back throws by default.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractFieldConverter implements FieldConverter {
    /**
     * Set once by FieldConverterFactory; subclasses use its field id both as the key into the
     * entity and as the XML element name.
     */
    protected FieldDefinition fieldDef;
    /**
     * Entity whose field is being written; setEntity must set it before marshal runs.
     */
    protected DynamicEntity e;
    /**
     * When false, putRefEntityToContext records nothing.
     */
    protected boolean toFullXml;
    protected final CNTLogger logger = LogFactory.getLogger(this.getClass());

    public FieldDefinition getFieldDef() {
        return fieldDef;
    }
    
    public void setFieldDef(FieldDefinition fieldDef) {
        this.fieldDef = fieldDef;
    }
    
    @Override
    public void setEntity(DynamicEntity e, boolean toFullXml) {
        this.e = e;
        this.toFullXml = toFullXml;
    }
    
    /**
     * Writes an empty element named after the entity, with three attributes. Null values become
     * empty strings, so an entity with no id or reference still gets id="" and refNo="". A null
     * entity writes nothing.
     */
    protected void writeEntityNode(HierarchicalStreamWriter writer, DynamicEntity entity) {
        if (entity != null) {
            writer.startNode(entity.getEntityName());
            writer.addAttribute("entityVersion", ObjectUtils.toString(entity.getEntityVersion()));
            writer.addAttribute("id", StringUtils.defaultString(entity.getId()));
            writer.addAttribute("refNo", StringUtils.defaultString(entity.getReference()));
            writer.endNode();
        }
    }
    
    @SuppressWarnings("unchecked")
    protected void putRefEntityToContext(DataHolder context, DynamicEntity entity) throws DataException {
        // Main entities go to "mainEntityMap" and all others to "subEntityMap", keyed by id. A
        // later entity with the same id replaces the earlier one, and if the map is absent from
        // the context the entity is skipped.
        if (toFullXml && (entity != null)) {
            String entityName = entity.getEntityName();
            if (EntityDefManager.isMainEntity(entityName)) {
                Map<String, DynamicEntity> mainRefMap = (Map<String, DynamicEntity>) context.get("mainEntityMap");
                if (mainRefMap != null) {
                    mainRefMap.put(entity.getId(), entity);
                }
            } else {
                Map<String, DynamicEntity> subRefMap = (Map<String, DynamicEntity>) context.get("subEntityMap");
                if (subRefMap != null) {
                    subRefMap.put(entity.getId(), entity);
                }
            }
        }
    }
    
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        throw new UnsupportedOperationException("Unmarhal() is not supported yet");
    }
}
