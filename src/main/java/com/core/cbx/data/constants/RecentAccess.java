/*
 * Defines the recent-access entity name and its field keys as public static final strings on a
 * class instead of an interface, with no module id or status types.
 */
package com.core.cbx.data.constants;

public class RecentAccess {

  /**
   * Being protected, this still lets subclasses and classes in this package construct it.
   */
  protected RecentAccess() {
    // prevent instantiation
  }

  public static final String ENTITY_NAME_RECENT_ACCESS = "RecentAccess";

  public static final String CREATE_USER = "createUser";
  public static final String CREATED_ON = "createdOn";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String ID = "id";
  public static final String NAVI_MODULE = "naviModule";
  public static final String RECORDS = "records";
  public static final String REVISION = "revision";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATED_ON = "updatedOn";
  public static final String USER_NAME = "userName";
}
