/*
 * Collects a plain-text import report in one StringBuilder, one line per message. Every error
 * overload sets the error flag before appending, while log appends without setting it. hasError
 * therefore reports whether any error was recorded, and getMessage returns all text so far. Entity
 * and field names in error lines are replaced by labels in the current user's locale, looked up
 * through the field-label query and the entity definition's module.
 */
package com.core.cbx.imp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.ActionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.CellReference;

public class MessageLogger
{
    private static final String ACTION_MAPPER = ActionMapper.class.getName();
    private static final String QUERY_FIELD_LABEL = ACTION_MAPPER + ".getEntityFieldLabel";
    /**
     * Each %n$s picks its argument by position, so the argument order in each format call must
     * match these patterns.
     */
    private static final String MSG_01 = "INFO: Cell %1$s%2$s: %3$s";
    private static final String ERR_01 = "ERR:  [%1$s, %2$s]: %3$s";
    private static final String ERR_02 = "ERR:  [%1$s]: %2$s";
    private static final String ERR_03 = "ERR:  Line %1$s [%2$s, %3$s]: %4$s";
    private static final String ERR_04 = "ERR:  Line %1$s [%2$s]: %3$s";
    private static final String ERR_05 = "ERR:  Raw Line %1$s [%2$s, %3$s]: %4$s";
    private static final String ERR_06 = "ERR:  Raw Line %1$s [%2$s]: %3$s";
    private static final String LABEL_PREFIX = "lbl.";
    private static final String LINE_BREAK = "\n";

    /**
     * Once set, it stays true for the life of this logger.
     */
    private boolean error = false;
    private final CNTLogger logger = LogFactory.getLogger(this.getClass());
    private final StringBuilder message = new StringBuilder();

    /**
     * The line number comes from _RefRow; when that is blank, _RawRow is used instead with the Raw
     * Line formats. A null, empty or whitespace-only fieldId selects the format without a field
     * label.
     */
    public void error(DynamicEntity entity, String fieldId, String msg)
    {
        setError();
        String lineNo = entity.getString(ImportConstants.FIELD_REF_ROW);
        String entityName = entity.getEntityName();
        
        if (StringUtils.isBlank(lineNo))
        {
            lineNo = entity.getString(ImportConstants.FIELD_RAW_ROW);
            if (StringUtils.isBlank(fieldId))
            {
                message.append(String.format(ERR_06, lineNo, this.getEntityLabel(entityName), msg));
            }
            else
            {
                message.append(String.format(
                        ERR_05, lineNo, this.getEntityLabel(entityName), this.getFieldLabel(entityName, fieldId), msg));
            }
            message.append(LINE_BREAK);
            return;
        }

        if (StringUtils.isBlank(fieldId))
        {
            message.append(String.format(ERR_04, lineNo, this.getEntityLabel(entityName), msg));
        }
        else
        {
            message.append(String.format(
                    ERR_03, lineNo, this.getEntityLabel(entityName), this.getFieldLabel(entityName, fieldId), msg));
        }
        message.append(LINE_BREAK);
    }
    
    /**
     * Only the exception message is kept; the stack trace is not logged.
     */
    public void error(DynamicEntity entity, String fieldId, Exception e)
    {
        this.error(entity, fieldId, e.getMessage());
    }

    /**
     * Unlike the entity overload, this shows no line number, and only a null or empty fieldId
     * drops the field label, so a whitespace-only id is still looked up.
     */
    public void error(String entityName, String fieldId, String msg)
    {
        this.setError();
        if (StringUtils.isEmpty(fieldId))
        {
            message.append(String.format(ERR_02, this.getEntityLabel(entityName), msg));
        }
        else
        {
            message.append(String.format(
                    ERR_01, this.getEntityLabel(entityName), this.getFieldLabel(entityName, fieldId), msg));
        }
        message.append(LINE_BREAK);
    }

    public void error(String entityName, String fieldId, Exception e)
    {
        this.error(entityName, fieldId, e.getMessage());
    }
    
    /**
     * Appends msg as it is, with no label lookup or line number.
     */
    public void error(String msg)
    {
        this.setError();
        message.append(msg).append(LINE_BREAK);
    }
    
    public void error(String msg, Exception e)
    {
        this.error(msg + ". Exception: " + e.getMessage());
    }

    public void error(Exception e)
    {
        this.error("Error:" + e.getMessage());
    }

    /**
     * Indices are zero-based and become a spreadsheet cell name: colIdx 2 and rowIdx 4 give "INFO:
     * Cell C5: msg".
     */
    public void log(int rowIdx, int colIdx, String msg)
    {
        message.append(String.format(MSG_01, CellReference.convertNumToColString(colIdx), rowIdx + 1, msg));
        message.append(LINE_BREAK);
    }
    
    public void log(String msg)
    {
        message.append(msg).append(LINE_BREAK);
    }

    public boolean hasError()
    {
        return error;
    }

    public String getMessage()
    {
        return message.toString();
    }

    private void setError()
    {
        this.error = true;
    }

    /**
     * Runs the field-label query with entityName and fieldId and translates the labelKey of the
     * first row. With no rows it falls back to fieldId, and a query failure is logged and returns
     * null.
     */
    public String getFieldLabel(String entityName, String fieldId)
    {
        Map<String, Object> paramsLabel = new HashMap<String, Object>();
        paramsLabel.put("entityName", entityName);
        paramsLabel.put("fieldId", fieldId);

        List<DynamicEntity> fieldPathEntities;
        try
        {
            fieldPathEntities = DynamicEntityModel.findByQuery(QUERY_FIELD_LABEL, paramsLabel);
        }
        catch (DataException e)
        {
            logger.error(e.getId(), e.getMessage(), e);
            return null;
        }

        LabelManager lm = LabelManager.getInstance();
        if (CollectionUtils.isNotEmpty(fieldPathEntities))
        {
            DynamicEntity fieldPathEntity = fieldPathEntities.get(0);
            return lm.getLabel(
                    fieldPathEntity.getString("labelKey"), AuthenticationUtil.getUser().getCurrentLocale());
        }
        else
        {
            return fieldId;
        }
    }
    
    /**
     * Translates "lbl." plus the entity's module code; a lookup failure or a missing definition
     * returns entityName unchanged.
     */
    public String getEntityLabel(String entityName)
    {
        EntityDefinition def = null;
        try
        {
            def = EntityDefManager.getLatestEntityDefinition(entityName);
        }
        catch (DataException e)
        {
            logger.error(e.getId(), e.getMessage(), e);
            return entityName;
        }

        LabelManager lm = LabelManager.getInstance();
        if (def != null)
        {
            return lm.getLabel(LABEL_PREFIX + def.getModule(), AuthenticationUtil.getUser().getCurrentLocale());
        }
        else
        {
            return entityName;
        }
    }
}
