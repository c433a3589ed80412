package com.core.cbx.action.search;

/**
 * Sort order of one field; type takes one of the TYPE_ constants.
 */
public class SearchOrder {

  /**
   * Order ASC
   */
  public static final int TYPE_ASC = 0;

  /**
   * Order DESC
   */
  public static final int TYPE_DESC = 1;

  /**
   * Order ASC NULL_FIRST
   */
  public static final int TYPE_ASC_NULL_FIRST = 2;

  /**
   * Order ASC NULL_LAST
   */
  public static final int TYPE_ASC_NULL_LAST = 3;

  /**
   * Order DESC NULL_FIRST
   */
  public static final int TYPE_DESC_NULL_FIRST = 4;

  /**
   * Order DESC NULL_LAST
   */
  public static final int TYPE_DESC_NULL_LAST = 5;

  // field id
  private String fieldId;

  // order type
  private int type;

  public String getFieldId() {
    return fieldId;
  }

  public void setFieldId(String fieldId) {
    this.fieldId = fieldId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

}
