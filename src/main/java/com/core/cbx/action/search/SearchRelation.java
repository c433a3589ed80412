/*
 * Groups child search nodes under one logical operator, OR as 1 or AND as 2, and is built only
 * through the or and and factories.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;

public final class SearchRelation implements SearchNode {

  public static final int OR = 1;
  public static final int AND = 2;
  private final SearchNode[] searchNodes;
  private final int relationType;

  private SearchRelation(int relationType, SearchNode... searchNodes) {
    this.relationType = relationType;
    this.searchNodes = searchNodes;
  }

  public static SearchNode or(SearchNode... searchNodes){
    return new SearchRelation(OR, searchNodes);
  }

  public static SearchNode and(SearchNode... searchNodes){
    return new SearchRelation(AND, searchNodes);
  }

  /**
   * Returns a copy of the array, so callers cannot swap children; the nodes themselves are shared.
   */
  public SearchNode[] getSearchNodes() {
    return searchNodes.clone();
  }

  public int getRelationType() {
    return relationType;
  }

  public void accept(SearchNodeVisitor searchNodeVisitor) throws DataException {
    searchNodeVisitor.visitSearchRelation(this);
  }

}
