package com.core.cbx.view.parser;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.search.entity.NonTerminatingNode;

/**
 * Used to parse the content of search.
 *
 */
public interface SearchValueParser {
  
  /**
   * Returns the node to use in the search. Implementations may change the given node in place and
   * return it.
   */
  NonTerminatingNode parse(NonTerminatingNode node) throws ActionException;

}
