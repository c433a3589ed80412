/*
 * Collects values in insertion order in a list that subclasses read when getResult is called.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

public abstract class Aggregator {

  protected List<Object> valueItems = new ArrayList<Object>();

  public abstract Object getResult();



  /**
   * Null values are skipped and never stored.
   */
  public void addValue(Object value) throws DataException {
    if (value != null) {
      this.valueItems.add(value);
    }
  }

}
