package com.core.cbx.inheritance.transform;

import static org.junit.Assert.assertEquals;

import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;

import org.junit.Test;

public class AggregationHelperTest {

    private static Object aggregate(String type, Object... values) throws DataException {
        Aggregator aggregator = AggregationHelper.getAggregator(type);
        for (Object value : values) {
            aggregator.addValue(value);
        }
        return aggregator.getResult();
    }

    @Test
    public void firstDistinctAndCountSkipNulls() throws DataException {
        assertEquals("B", aggregate("first", null, "B", "A"));
        assertEquals("B", aggregate("unknown", null, "B", "A"));
        assertEquals("B,A", aggregate("distinct", "B", null, "A", "B"));
        assertEquals(new BigDecimal(3), aggregate("count", "B", null, "A", "B"));
        assertEquals(BigDecimal.ZERO, aggregate("count"));
    }

    @Test
    public void anAverageWithoutAnExactDecimalFormIsRounded() throws DataException {
        assertEquals(new BigDecimal("1.333333333333333333333333333333333"), aggregate("average", 1, 1L, new BigDecimal(2)));
        assertEquals(new BigDecimal("3.0"), aggregate("average", 2, 4L, 3.0));
    }
}
