/*
 * Copies a cost element's amount and currency straight from fields of the context document. The
 * element's "source" names the amount field. The currency field is resolved from the document's
 * entity name, and both values are written back as sourceValue and sourceCurrency.
 */
package com.core.cbx.costing.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.costing.util.CostUtil;
import com.core.cbx.data.exception.DataException;

public class FieldSourceRetriever implements CostSourceRetriever {
        
    private static final CNTLogger LOGGER = LogFactory.getLogger(FieldSourceRetriever.class);

    @Override
    public void retrieveCost(CostElementContext costElementContext) throws DataException {
        
        String amountFieldId = costElementContext.getCostElement().getString("source");
        LOGGER.debug("amountFieldId: " + amountFieldId);
        Object amount = costElementContext.getDoc().get(amountFieldId);
        LOGGER.debug("amount: " + amount);
        costElementContext.getCostElement().put("sourceValue", amount);
        
        // Throws DataException on a blank entity name. Otherwise it tries config
        // entityName.BaseCurrency.amountFieldId, then falls back to entityName.BaseCurrency.
        String ccyFieldId = CostUtil.getCurrencyFieldId(costElementContext.getDoc().getEntityName(), amountFieldId);
        LOGGER.debug("ccyFieldId: " + ccyFieldId);
        Object ccy = costElementContext.getDoc().get(ccyFieldId);
        LOGGER.debug("ccy: " + ccy);
        costElementContext.getCostElement().put("sourceCurrency", ccy);
    }

}
