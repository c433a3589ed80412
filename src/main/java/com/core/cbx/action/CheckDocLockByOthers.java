/*
 * Declares no members; a class that implements it gains only this type.
 */
package com.core.cbx.action;

public interface CheckDocLockByOthers {

}
