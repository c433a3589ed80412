/*
 * Builds a text form of a search (view id, selected fields, the serialized search tree and sort
 * orders, in that order) and returns its MD5 digest as a hex string. Equal inputs give equal
 * tokens, but list order matters, since fields and orders are written as given.
 */
package com.core.cbx.action.search;

import com.core.cbx.data.exception.DataException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SearchTokenParser {

  private final String viewId;
  private final List<String> selectedFields;
  private final SearchNode searchNode;
  /**
   * Optional; set before parse to include sort orders in the token.
   */
  private List<SearchOrder> searchOrders = null;

  public SearchTokenParser(String viewId, List<String> selectedFields, SearchNode searchNode) {
    this.viewId = viewId;
    this.selectedFields = selectedFields;
    this.searchNode = searchNode;
  }

  /**
   * Returns this so the call can chain after the constructor.
   */
  public SearchTokenParser setSearchOrders(List<SearchOrder> searchOrders) {
    this.searchOrders = searchOrders;
    return this;
  }

  public String parse() throws DataException {
    StringBuilder searchTokenStringBuilder = new StringBuilder();

    //adding viewId
    searchTokenStringBuilder.append("<view id=\"").append(viewId).append("\"/>");

    //adding selectedFields
    if (CollectionUtils.isNotEmpty(selectedFields)) {
      for (String selectedField : selectedFields) {
        searchTokenStringBuilder.append("<selectedField id=\"").append(selectedField)
            .append("\"/>");
      }
    }

    SearchTokenSearchNodeVisitor searchTokenSearchNodeVisitor = new SearchTokenSearchNodeVisitor();

    // A null tree adds nothing, so the token then covers only view, fields and orders.
    if (searchNode != null){
      searchNode.accept(searchTokenSearchNodeVisitor);
    }

    searchTokenStringBuilder.append(searchTokenSearchNodeVisitor.getSearchTokenString());

    // adding searchOrders
    if(CollectionUtils.isNotEmpty(searchOrders)) {
      for(SearchOrder searchOrder : searchOrders) {
        searchTokenStringBuilder.append("<order fieldId=\"")
        .append(searchOrder.getFieldId())
        .append("\" type=\"")
        .append(searchOrder.getType())
        .append("\"/>");
      }
    }

    // The MD5 digest of the UTF-8 encoded token is turned into a lowercase hex String.
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] bytes =  md5.digest(searchTokenStringBuilder.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(bytes.length * 2);
      // Each byte is masked to 0 to 255 and written as two lowercase hex digits, e.g. -1 becomes
      // ff and 10 becomes 0a, giving 32 characters for the 16-byte digest.
      for (byte b : bytes) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch(NoSuchAlgorithmException ae) {
      throw new RuntimeException("Cannot find the corrsponding Message Digest Algorithm.");
    }
  }
  
}
