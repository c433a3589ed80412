/*
 * Maps a file type name to a converter; "EXCEL" in any letter case yields a new
 * ExcelEntitiesConverter on each call.
 */
package com.core.cbx.imp;

import com.core.cbx.imp.excel.ExcelEntitiesConverter;

import org.apache.commons.lang.StringUtils;

public final class ImportFileEntitiesConverterFactory
{

    private ImportFileEntitiesConverterFactory()
    {

    }

    public static ImportFileEntitiesConverter getConverter(String fileType)
    {
        if (StringUtils.equalsIgnoreCase(fileType, "EXCEL"))
        {
            return new ExcelEntitiesConverter();
        }
        else
        {
            // Any other type, including null, gets null, so callers must check the result before
            // use.
            return null;
        }
    }
}
