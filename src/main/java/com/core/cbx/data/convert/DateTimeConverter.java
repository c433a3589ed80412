/*
 * Turns values into DateTime objects. DateTime values pass through unchanged. Strings are parsed
 * with the current user's domain date format and, if that fails, with the domain datetime format.
 * Any other type fails. doConvert(Object) returns null for null or blank input and throws on every
 * failure. doConvert(Object, DateTime) returns the default in those cases instead, logging a
 * warning on failure.
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class DateTimeConverter implements Converter<DateTime>
{    
    private final CNTLogger logger = LogFactory.getLogger(getClass());
    
    public DateTime doConvert(Object value)
    {    
        DateTime result = null;
        
        if (value == null)
        {
            return null;
        }
        
        if (value instanceof DateTime)
        {
            return (DateTime)value;
        }
        
        // A non-null value that is neither a DateTime nor a String skips this block with result
        // still null, so it ends at the exception below.
        if (value instanceof String)
        {
            String dateStr = (String)value;
            if (StringUtils.isBlank(dateStr))
            {
                return null;
            }
                        
            String format = "";
            try
            {
                // An exception from either the config lookup or the parse sends control to the
                // datetime-format fallback. The first exception is dropped.
                format = SystemConfigManager.getInstance().getConfigValue("ui.format.date", AuthenticationUtil.getUserWorkingDomainId());
                result = DateTime.parseToDateTime(dateStr, format);
            }            
            catch (Exception e1)
            {
                try
                {
                    format = SystemConfigManager.getInstance().getConfigValue("ui.format.datetime", AuthenticationUtil.getUserWorkingDomainId());
                    result = DateTime.parseToDateTime(dateStr, format);
                }
                catch (Exception e2)
                {
                    // Only the second failure is kept as the cause.
                    throw new RuntimeException("Failed to convert to DateTime type with value:" + value, e2);
                }
            }
        }
        
        // Reached for unsupported types, or when parsing returns null without throwing.
        if (result == null)        
        {
            throw new RuntimeException("Failed to convert to DateTime type with value:" + value);
        }
        
        return result;
    }
    
    public DateTime doConvert(Object value, DateTime defaultValue)
    {
        DateTime result = null;
        
        if (value == null)
        {
            return defaultValue;
        }
        
        // Blank strings return the default here; the one-argument form would return null for them.
        if (value instanceof String)
        {
            String str = (String)value;
            
            if (StringUtils.isBlank(str))
            {
                return defaultValue;
            }
        }
        
        try
        {
            // Any failure, including an unsupported type, is logged and replaced by defaultValue,
            // so this overload does not throw for conversion errors.
            result = doConvert(value);
        }
        catch (Exception e)
        {
            logger.warn("000001", "Failed to convert to String with value: " + value + " returning default value [" + defaultValue + "] as result.");
            result = defaultValue;
        }              
                
        return result;
    }
}
