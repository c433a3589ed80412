/*
 * One callback per node kind; relation visitors recurse into children themselves.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;

public interface SearchNodeVisitor {
  void visitSearchRule(SearchRule searchRule) throws DataException;
  void visitSearchRelation(SearchRelation searchRelation) throws DataException;
}
