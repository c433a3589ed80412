/*
 * Gives fixed cost elements a source currency only, leaving any existing sourceValue as it is.
 */
package com.core.cbx.costing.retriever;

import com.core.cbx.costing.CostElementContext;

public class FixedSourceRetriever implements CostSourceRetriever {

    @Override
    public void retrieveCost(CostElementContext costElementContext) {
        
        // The check ignores case, so "value" or "Value" also keep the currency already on the
        // element.
        String basisType = costElementContext.getCostElement().getEntity("basisId")
                .getString("basisType");
        
        // Basis types other than VALUE take the cost sheet currency
        if(!"VALUE".equalsIgnoreCase(basisType)) {
            costElementContext.getCostElement().put("sourceCurrency",
                    costElementContext.getCostSheet().get("currency"));
        }
    }

}
