/*
 * Maps an aggregation type name to a new Aggregator on each call, so each caller gets its own
 * value list.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.exception.DataException;

public final class AggregationHelper {

  private AggregationHelper() {

  }

  /**
   * Matching is exact and case-sensitive, so a name such as "Sum", or a null type, falls through
   * to a FirstAggregator.
   */
  public static Aggregator getAggregator(String type) throws DataException {
    if ("average".equals(type)) {
      return new AverageAggregator();
    }
    else if ("distinct".equals(type)) {
      return new DistinctAggregator();
    }
    else if ("first".equals(type)) {
      return new FirstAggregator();
    }
    else if ("last".equals(type)) {
      return new LastAggregator();
    }
    else if ("sum".equals(type)) {
      return new SumAggregator();
    }
    else if ("count".equals(type)) {
      return new CountAggregator();
    }
    else {
      // unknown types fall back to the first value
      return new FirstAggregator();
    }
  }

}
