package com.core.cbx.costing.util;

import java.math.BigDecimal;

/**
 * An amount together with its currency code, as found by a cost source lookup.
 */
public class Money {

    private final String currency;

    private final BigDecimal amount;

    /**
     * @param currency the currency code, e.g. "USD"
     * @param amount the amount in that currency
     */
    public Money(String currency, BigDecimal amount) {
        // Neither value is checked; a null prints as "null" in toString.
        this.currency = currency;
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * For logging, e.g. "USD 12.50".
     */
    @Override
    public String toString() {
        // BigDecimal text is used as it is, so a negative-scale amount prints in exponent form,
        // such as "USD 1E+3".
        return currency + " " + amount;
    }
}
