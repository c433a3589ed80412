/*
 * Fills a cost element from a lookup named by its "source", evaluated against the context
 * document. The returned Money amount becomes sourceValue. Its currency code is resolved to a
 * CURRENCY codelist entity for the user's working domain, and that entity becomes sourceCurrency.
 */
package com.core.cbx.costing.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.costing.util.CostSourceLookupUtil;
import com.core.cbx.costing.util.Money;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

public class LookupSourceRetriever implements CostSourceRetriever {

    private static final CNTLogger LOGGER = LogFactory.getLogger(LookupSourceRetriever.class);

    /**
     * Codelist book used to turn the looked-up currency code into a currency entity.
     */
    private static final String CODELIST_BOOK_CURRENCY = "CURRENCY";

    @Override
    public void retrieveCost(CostElementContext costElementContext) throws DataException {
        String source = costElementContext.getCostElement().getString("source");
        Money money = CostSourceLookupUtil.findSourceCurrency(
                costElementContext.getCostElement().getString("source"), costElementContext.getDoc());
        LOGGER.debug("find source currency of " + source + " value " + money);
        // A missing lookup result fails with DataException, so the element's existing sourceValue
        // and sourceCurrency stay unchanged.
        if (money == null) {
            throw new DataException("030009");
        }
        costElementContext.getCostElement().put("sourceValue", money.getAmount());

        // Translate currency code to DynamicEntity object
        DynamicEntity ccy = CodelistManager.loadCodelistItem(CODELIST_BOOK_CURRENCY,
                AuthenticationUtil.getUserWorkingDomainId(), DateTime.now(), money.getCurrency());

        costElementContext.getCostElement().put("sourceCurrency", ccy);
    }

}
