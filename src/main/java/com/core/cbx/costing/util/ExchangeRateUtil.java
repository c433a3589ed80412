package com.core.cbx.costing.util;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.LookupManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * Exchange rate utilities
 */
public final class ExchangeRateUtil {

    /**
     * This method is meant to make static calls, thus turn off default
     * constructor.
     */
    private ExchangeRateUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get exchange rate from source lookup.<br/>
     * The entries are maintained with following mapping fields:<br/>
     * <ul>
     * <li>custText1: from currency</li>
     * <li>custText2: to currency</li>
     * <li>custDecimal1: exchange rate</li>
     * <li>custDate1: effective from</li>
     * <li>custDate2: effective to</li>
     * </ul>
     * 
     * @param source exchange rate source look up type
     * @param from from currency, left side of the expression
     * @param to to currency, right side of the expression
     * @param date on which date the exchange rate takes effect
     * @return exchange rate
     */
    public static BigDecimal getRate(String source, String from, String to, DateTime date)
            throws DataException {
        // All four arguments are required. Any blank one fails with 030005 listing the values.
        if (StringUtils.isBlank(source) || StringUtils.isBlank(from) || StringUtils.isBlank(to)
                || date == null) {
            throw new DataException("030005", "source:" + source + ",from:" + from + ",to:" + to
                    + ",date:" + date);
        }

        // The effective window is half-open, custDate1 <= date < custDate2, so an entry ending at
        // a given date does not apply on that date. Only the from->to entry is queried; a to->from
        // entry is not inverted. Returns null when nothing matches.
        Restriction restriction = Restriction.and(Restriction.eq("custText1", from),
                Restriction.eq("custText2", to), Restriction.le("custDate1", date),
                Restriction.gt("custDate2", date));
        return (BigDecimal) LookupManager.lookupNumber(source, "custDecimal1", restriction);
    }
}
