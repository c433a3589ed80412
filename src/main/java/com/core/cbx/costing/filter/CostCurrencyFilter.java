/*
 * Converts a cost element's originalCost into its target currency, storing the rate used as exRate
 * and the converted amount as cost. A rate already on the element as exRateFixed wins. Otherwise
 * the rate is 1 when the source and target currency codes match, or is looked up through
 * ExchangeRateUtil from the rate source, both codes and a date read from the document. It needs
 * sourceCurrency and originalCost to be set on the element beforehand, for example by the basis
 * calculators.
 */
package com.core.cbx.costing.filter;

import com.core.cbx.calculation.CalculationHelper;
import com.core.cbx.common.calculation.CalculationException;
import com.core.cbx.common.calculation.Calculator;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.costing.util.ExchangeRateUtil;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class CostCurrencyFilter implements CostElementCalculatorFilter {
    private static final CNTLogger LOGGER = LogFactory.getLogger(CostCurrencyFilter.class);

    public void filter(CostElementContext costElementContext)
        throws DataException {

        BigDecimal exRate = costElementContext.getCostElement().getBigDecimal("exRateFixed");
        LOGGER.debug("filter exRate " + exRate);
        if (exRate == null) {
            String exRateSource = costElementContext.getCostElement().getString("exRateSource");
            LOGGER.debug("filter exRateSource " + exRateSource);

            // check source currency
            DynamicEntity sourceCurrency = costElementContext.getCostElement().getEntity("sourceCurrency");
            if (sourceCurrency == null) {
                throw new DataException("030007", "Cost element [" + costElementContext.getCostElement().getLong("seqNo")
                    + "] missing source currency");
            }
            String from = sourceCurrency.getString("code");
            LOGGER.debug("filter from " + from);
            // The element's own currency takes priority, and the cost sheet's currency is used
            // only when the element has none.
            DynamicEntity currency = costElementContext.getCostElement().getEntity("currency");
            if (currency == null) {
                currency = costElementContext.getCostSheet().getEntity("currency");
            }
            if (currency == null) {
                throw new DataException("030007", "Cost element [" + costElementContext.getCostElement().getLong("seqNo")
                    + "] missing currency");
            }
            String to = currency.getString("code");
            LOGGER.debug("filter to " + to);

            // Codes compare case-insensitively, and the source code must be non-null because
            // equalsIgnoreCase is called on it.
            if (from.equalsIgnoreCase(to)) {
                exRate = BigDecimal.ONE;
            } else {
                // defaultIfBlank switches to the sheet-level anchor field when the element's is
                // null, empty or whitespace, so the null check below fires only when the sheet
                // value is also null.
                String anchorDateFieldId =
                    StringUtils.defaultIfBlank(
                        costElementContext.getCostElement().getString("anchorDateFieldId"),
                        costElementContext.getCostSheet().getString("exRateAnchorDateFieldId"));
                if (anchorDateFieldId == null) {
                    throw new DataException("030007", "Cost element [" + costElementContext.getCostElement().getLong("seqNo")
                        + "] missing anchorDateFieldId");
                }
                LOGGER.debug("filter anchorDateFieldId " + anchorDateFieldId);
                DateTime anchorDate = costElementContext.getDoc().getDateTime(anchorDateFieldId);
                LOGGER.debug("filter  anchorDate " + anchorDate);
                // A null rate from this lookup is caught by the check after this block.
                exRate = ExchangeRateUtil.getRate(exRateSource, from, to, anchorDate);
            }

            LOGGER.debug("filter get exRate " + exRate);
        }
        if (exRate == null) {
            throw new DataException("030007", "Cost element [" + costElementContext.getCostElement().getLong("seqNo")
                + "] missing exRate");
        }
        // exRate is written before originalCost is checked, so it stays on the element even when
        // the missing-originalCost error is thrown.
        costElementContext.getCostElement().put("exRate", exRate);
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal origCost = costElementContext.getCostElement().getBigDecimal("originalCost");
        LOGGER.debug("filter  origCost " + origCost);
        if (origCost == null) {
            throw new DataException("030007", "Cost element [" + costElementContext.getCostElement().getLong("seqNo")
                + "] missing origCost");
        }

        try {
            Calculator calculator = CalculationHelper.getCalculator();
            // Example: originalCost 200 at exRate 0.5 gives a cost of 100.
            cost = calculator.multiply(origCost, exRate);
            LOGGER.debug("filter  cost " + cost);
        } catch (CalculationException e) {
            throw new DataException("030007", "Fail to calculate cost");
        }
        costElementContext.getCostElement().put("cost", cost);
    }
}
