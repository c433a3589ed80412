package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to print a document. The object id is the document's module, which picks the report
 * format; the params carry the print options such as "printId" and are passed on to the report.
 */
public class PrintDoc extends BaseActionContext {

    private final Map<String, Object> params;

    /**
     * @param doc the document to print
     * @param params print parameters; null gives an empty map
     */
    public PrintDoc(DynamicEntity doc, Map<String, Object> params) {
        // The base context is built from the document, so it names the document's module as the
        // object id.
        super(doc);
        // The action adds its own entries to this map, so it must be modifiable.
        this.params = params == null ? new HashMap<String, Object>() : params;
    }

    public Map<String, Object> getParams() {
        // This is the map given to the constructor, not a copy, so changes by either side are seen
        // by the other.
        return params;
    }
}
