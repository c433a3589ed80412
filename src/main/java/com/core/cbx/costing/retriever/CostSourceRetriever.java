package com.core.cbx.costing.retriever;

import com.core.cbx.costing.CostElementContext;
import com.core.cbx.data.exception.DataException;

/**
 * Interface for cost source retrievers
 */
public interface CostSourceRetriever {

    /**
     * Retrieve the cost.
     * 
     * @param costElementContext an instance of {@link CostElementContext}
     * @throws DataException if an error occurs
     */
    void retrieveCost(CostElementContext costElementContext) throws DataException;
}
