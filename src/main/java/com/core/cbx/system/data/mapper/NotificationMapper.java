/*
 * Empty interface that declares no methods, constants or nested types.
 */
package com.core.cbx.system.data.mapper;

public interface NotificationMapper {

}
