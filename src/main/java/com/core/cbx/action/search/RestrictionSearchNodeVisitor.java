/*
 * Converts a tree of search rules and relations into one Restriction by walking it depth first.
 * Each relation pushes a fresh list onto a stack, its children add their restrictions to the list
 * on top, and the relation then pops that list and joins it with and or or. The restriction field
 * holds the result: the first rule seen, then overwritten by each relation as it finishes, so for
 * a relation root it ends as the outermost combination.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RestrictionSearchNodeVisitor implements SearchNodeVisitor {

  /**
   * Read back through getRestriction after accept has run on the root node.
   */
  private Restriction restriction; // as return value

  /**
   * One list per relation still being visited; the top list collects the children of the innermost
   * open relation.
   */
  private final Stack<List<Restriction>> restrictionListStack = new Stack<List<Restriction>>();

  public void visitSearchRule(SearchRule searchRule)
      throws DataException {
    if (searchRule == null) {
      return;
    }

    Restriction localRestriction;
    switch (searchRule.getOperand()) {
    case SearchRule.IS_NULL:
      localRestriction = Restriction.isNull(searchRule.getFieldId());
      break;
    case SearchRule.NOT_NULL:
      localRestriction = Restriction.isNotNull(searchRule.getFieldId());
      break;
    case SearchRule.LIKE:
      localRestriction = Restriction.like(
          searchRule.getFieldId(), searchRule.getValue());
      break;
    case SearchRule.LESS:
      localRestriction = Restriction.lt(
          searchRule.getFieldId(), searchRule.getValue());
      break;
    case SearchRule.LESS_EQUAL:
      localRestriction = Restriction.le(
          searchRule.getFieldId(), searchRule.getValue());
      break;
    case SearchRule.GREATER:
      localRestriction = Restriction.gt(
          searchRule.getFieldId(), searchRule.getValue());
      break;
    case SearchRule.GREATER_EQUAL:
      localRestriction = Restriction.ge(
          searchRule.getFieldId(), searchRule.getValue());
      break;
    // Inclusive at both ends: from 1 to 5 becomes field >= 1 and field <= 5.
    case SearchRule.BETWEEN:
      localRestriction = Restriction.and(
          Restriction.ge(searchRule.getFieldId(), searchRule.getFromValue()),
          Restriction.le(searchRule.getFieldId(), searchRule.getToValue()));
      break;
    case SearchRule.IN:
      // The value must be an Object[], as SearchRule.in stores it.
      localRestriction = Restriction.in(
          searchRule.getFieldId(), (Object[]) searchRule.getValue());
      break;
    // Unknown operand codes fall through to equality, the same as EQUAL.
    case SearchRule.EQUAL:
      // go through
    default:
      localRestriction = Restriction.eq(searchRule.getFieldId(), searchRule.getValue());
      break;
    }

    if (restriction == null) {
      restriction = localRestriction;
    }
    // With no open relation the rule is the root, so it is only kept in restriction.
    if (restrictionListStack.size() > 0) {
      restrictionListStack.peek().add(localRestriction);
    }
  }

  public void visitSearchRelation(SearchRelation searchRelation)
      throws DataException {
    restrictionListStack.push(new ArrayList<Restriction>());

    if (searchRelation.getSearchNodes() != null) {
      for (SearchNode searchNode : searchRelation.getSearchNodes()) {
        searchNode.accept(this);
      }
    }

    // Popped before the combined result is added, so that result goes into the parent's list
    // rather than its own.
    List<Restriction> localRestrictionList = restrictionListStack.pop();

    Restriction localRestriction;
    switch (searchRelation.getRelationType()) {
    case SearchRelation.AND:
      localRestriction = Restriction.and(
          localRestrictionList.toArray(new Restriction[localRestrictionList.size()]));
      break;
    case SearchRelation.OR:
      localRestriction = Restriction.or(
          localRestrictionList.toArray(new Restriction[localRestrictionList.size()]));
      break;
    default:
      localRestriction =null;
      break;
    }

    restriction = localRestriction;
    if (restrictionListStack.size() > 0) {
      restrictionListStack.peek().add(localRestriction);
    }
  }

  public Restriction getRestriction() {
    return restriction;
  }

}
