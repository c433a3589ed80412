/*
 * Search tree node that dispatches itself to the matching visitor method.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;

public interface SearchNode {
  void accept(SearchNodeVisitor searchNodeVisitor) throws DataException;
}
