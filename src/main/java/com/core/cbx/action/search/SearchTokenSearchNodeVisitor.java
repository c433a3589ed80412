/*
 * Serializes a search tree into an XML-like string by a depth-first walk, appending each rule as a
 * self-closing element and wrapping each relation's children in a relation element. The text
 * accumulates in one builder across calls and is read back by getSearchTokenString.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;

public class SearchTokenSearchNodeVisitor implements SearchNodeVisitor {

  private final StringBuilder searchTokenStr = new StringBuilder();

  public void visitSearchRule(SearchRule searchRule) {
    if (searchRule != null) {
      searchTokenStr.append("<rule field=\"");
      searchTokenStr.append(searchRule.getFieldId());
      searchTokenStr.append("\" operand=\"");
      // Numeric codes are written, e.g. EQUAL on field status with value A yields operand="1"
      // value="A" fromValue="" toValue="".
      searchTokenStr.append(searchRule.getOperand());
      searchTokenStr.append("\" value=\"");
      searchTokenStr.append(convertToString(searchRule.getValue()));
      searchTokenStr.append("\" fromValue=\"");
      searchTokenStr.append(convertToString(searchRule.getFromValue()));
      searchTokenStr.append("\" toValue=\"");
      searchTokenStr.append(convertToString(searchRule.getToValue()));
      searchTokenStr.append("\"/>");
    }
  }

  public void visitSearchRelation(SearchRelation searchRelation)
      throws DataException {
    if (searchRelation != null) {
      searchTokenStr.append("<relation name=\"");
      // Written as the numeric code, 1 for OR and 2 for AND.
      searchTokenStr.append(searchRelation.getRelationType());
      searchTokenStr.append("\">");

      if (searchRelation.getSearchNodes() != null) {
        for (SearchNode searchNode : searchRelation.getSearchNodes()) {
          searchNode.accept(this);
        }
      }

      searchTokenStr.append("</relation>");
    }
  }

  public String getSearchTokenString() {
    return searchTokenStr.toString();
  }

  /**
   * @param value
   * @return value string, array elements joined by commas
   */
  private String convertToString(Object value){
    // Null gives an empty string, so null and an empty value render the same.
    String result = "";

    if(value != null){
      if(value instanceof Object[]){
        StringBuilder stringBuilder = new StringBuilder();
        for(Object obj : (Object[])value){
          stringBuilder.append(obj == null ? "" : obj.toString()).append(",");
        }
        // Skipped for an empty array; otherwise it drops the trailing comma, so [a, null, b] gives
        // a,,b.
        if (stringBuilder.length() > 0) {
          stringBuilder.deleteCharAt(stringBuilder.length()-1);
        }

        result = stringBuilder.toString();
      }
      else{
        result = value.toString();
      }
    }

    return result;
  }
}
