/*
 * Chooses a CostSourceRetriever from the cost element's sourceType and runs its retrieveCost on
 * the context. FIELD, FIXED and LOOKUP map to built-in retrievers and are matched
 * case-insensitively. CUSTOMIZED loads the class named by the element's source through
 * CbxClassLoader and creates an instance of it. Any other or null type leaves no retriever and
 * fails with 030008.
 */
package com.core.cbx.costing.filter;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.costing.retriever.CostSourceRetriever;
import com.core.cbx.costing.retriever.FieldSourceRetriever;
import com.core.cbx.costing.retriever.FixedSourceRetriever;
import com.core.cbx.costing.retriever.LookupSourceRetriever;
import com.core.cbx.costing.util.CbxClassLoader;
import com.core.cbx.data.exception.DataException;

/**
 * Content: Factory class for source retriever. This class is to get the source
 * retriever instance according to the cost element source type.
 */
public class CostSourceFilter implements CostElementCalculatorFilter {
    private static final CNTLogger LOGGER = LogFactory.getLogger(CostSourceFilter.class);

    public void filter(CostElementContext costElementContext)
        throws DataException {
        CostSourceRetriever retriever = constructSourceRetriever(costElementContext);

        if (retriever == null) {
            throw new DataException("030008");
        }

        retriever.retrieveCost(costElementContext);
    }

    private CostSourceRetriever constructSourceRetriever(CostElementContext costElementContext)
        throws DataException {
        CostSourceRetriever retriever = null;
        String sourceType = costElementContext.getCostElement().getString("sourceType");
        LOGGER.debug("SourceFilter  sourceType " + sourceType);
        if ("FIELD".equalsIgnoreCase(sourceType)) {
            retriever = new FieldSourceRetriever();
        } else if ("FIXED".equalsIgnoreCase(sourceType)) {
            retriever = new FixedSourceRetriever();
        } else if ("LOOKUP".equalsIgnoreCase(sourceType)) {
            retriever = new LookupSourceRetriever();
        } else if ("CUSTOMIZED".equalsIgnoreCase(sourceType)) {
            String csrName = costElementContext.getCostElement().getString("source");
            String failureMsg = "Fail to load customize CostSourceRetriever " + csrName;
            Class<CostSourceRetriever> clz;
            try {
                // Only InstantiationException and IllegalAccessException are wrapped, as
                // DataException 030003 with the cause attached.
                clz = (Class<CostSourceRetriever>) CbxClassLoader.getInstance().loadCostCustomSrcRetriever(csrName);
                // newInstance needs an accessible no-argument constructor, and a fresh retriever
                // is created on every call.
                retriever = clz.newInstance();
            } catch (InstantiationException e) {
                throw new DataException("030003", failureMsg, e);
            } catch (IllegalAccessException e) {
                throw new DataException("030003", failureMsg, e);
            }
        }
        return retriever;
    }
}
