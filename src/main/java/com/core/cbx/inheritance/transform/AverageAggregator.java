package com.core.cbx.inheritance.transform;

import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.math.MathContext;

public class AverageAggregator extends Aggregator {

  @Override
  public void addValue(Object value) throws DataException {
    if (value == null) {
      return;
    }
    // Only these four numeric types can be averaged. Anything else is rejected as soon as it is
    // added, not when the result is read.
    if (!(value instanceof BigDecimal || value instanceof Long || value instanceof Integer
        || value instanceof Double)) {
      throw new DataException("500005");
    }
    super.addValue(value);
  }

  @Override
  public Object getResult() {
    // An empty input gives zero, not null.
    if (valueItems.isEmpty()) {
      return BigDecimal.ZERO;
    }
    BigDecimal result = null;
    for (Object value : valueItems) {
      if (value == null) {
        continue;
      }
      if (result == null) {
        result = BigDecimal.ZERO;
      }
      if (value instanceof BigDecimal) {
        result = result.add((BigDecimal) value);
      }
      else if (value instanceof Long) {
        result = result.add(new BigDecimal((Long) value));
      }
      else if (value instanceof Integer) {
        result = result.add(new BigDecimal((Integer) value));
      }
      else if (value instanceof Double) {
        // Going through toString keeps the decimal form, so 0.1 adds as 0.1 and not as its binary
        // expansion.
        result = result.add(new BigDecimal(value.toString()));
      }
    }
    // The divisor counts only non-null values. For example, 2, 4L and 3.0 sum to 9.0, and 9.0
    // divided by 3 gives 3.0; a quotient without an exact decimal form, such as 4 / 3, is rounded
    // to 34 digits.
    result = result.divide(new BigDecimal(valueItems.size()), MathContext.DECIMAL128);

    return result;
  }

}
