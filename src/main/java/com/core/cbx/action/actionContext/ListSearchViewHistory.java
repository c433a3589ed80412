/*
 * Adds an entity name and a form ID to the history-view context for search-view history. Both are
 * public fields and stay null when only the view definition is given.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.view.entity.ViewDefinition;

public class ListSearchViewHistory extends ListHistoryView {
    
    public String entityName;
    public String formId;

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     */
    public ListSearchViewHistory(ViewDefinition viewDefinition) {
        super(viewDefinition);
    }

      public ListSearchViewHistory(ViewDefinition viewDefinition,String entityName, String formId) {
          // No main entity is passed, so getMainEntity returns null with either constructor.
          super(viewDefinition);
        this.entityName = entityName;
        this.formId = formId;
    }

    public String getEntityName() {
          return entityName;
      }

      public String getFormId() {
          return formId;
      }
    
}
