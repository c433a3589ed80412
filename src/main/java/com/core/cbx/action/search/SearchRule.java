/*
 * Immutable leaf of a search tree: a field id, an operator code and its operands. Most operators
 * use value alone; BETWEEN uses fromValue and toValue, the null checks use neither, and the
 * factories fill the unused slots with null.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;

public class SearchRule implements SearchNode {

  /**
   * Operator codes are plain ints, so visitors switch on them and the token writer emits them as
   * numbers, e.g. LIKE as 2.
   */
  public static final int EQUAL = 1;
  public static final int LIKE = 2;
  public static final int GREATER_EQUAL = 3;
  public static final int GREATER = 4;
  public static final int LESS_EQUAL = 5;
  public static final int LESS = 6;
  public static final int BETWEEN = 7;
  public static final int IS_NULL = 8;
  public static final int NOT_NULL = 9;
  public static final int IN = 10;

  private final String fieldId;
  private final int operand;
  private final Object value;
  private final Object fromValue;
  private final Object toValue;

  /**
   * The public constructor accepts any operand code with any slots filled; visitors read only the
   * slots their operand needs.
   */
  public SearchRule(String fieldId, int operand
      , Object value, Object fromValue, Object toValue){
    this.fieldId = fieldId;
    this.operand = operand;
    this.value = value;
    this.fromValue = fromValue;
    this.toValue = toValue;
  }

  public static SearchRule eq(String fieldId, Object value){
    return new SearchRule(fieldId, EQUAL, value, null, null);
  }

  public static SearchRule like(String fieldId, Object value){
    return new SearchRule(fieldId, LIKE, value, null, null);
  }

  public static SearchRule gt(String fieldId, Object value){
    return new SearchRule(fieldId, GREATER, value, null, null);
  }

  public static SearchRule ge(String fieldId, Object value){
    return new SearchRule(fieldId, GREATER_EQUAL, value, null, null);
  }

  public static SearchRule lt(String fieldId, Object value){
    return new SearchRule(fieldId, LESS, value, null, null);
  }

  public static SearchRule le(String fieldId, Object value){
    return new SearchRule(fieldId, LESS_EQUAL, value, null, null);
  }

  /**
   * The varargs array itself becomes value, which the restriction visitor casts back to Object[]
   * and the token visitor joins with commas.
   */
  public static SearchRule in(String fieldId, Object... values){
    return new SearchRule(fieldId, IN, values, null, null);
  }

  public static SearchRule isNull(String fieldId){
    return new SearchRule(fieldId, IS_NULL, null, null, null);
  }

  public static SearchRule notIsNull(String fieldId){
    return new SearchRule(fieldId, NOT_NULL, null, null, null);
  }

  /**
   * Both bounds go into fromValue and toValue, leaving value null.
   */
  public static SearchRule between(String fieldId, Object fromValue, Object toValue){
    return new SearchRule(fieldId, BETWEEN, null, fromValue, toValue);
  }

  public String getFieldId() {
    return fieldId;
  }

  public int getOperand() {
    return operand;
  }

  public Object getValue() {
    return value;
  }

  public Object getFromValue() {
    return fromValue;
  }

  public Object getToValue() {
    return toValue;
  }

  public void accept(SearchNodeVisitor searchNodeVisitor) throws DataException {
    searchNodeVisitor.visitSearchRule(this);
  }
}
