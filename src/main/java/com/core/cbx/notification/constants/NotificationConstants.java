package com.core.cbx.notification.constants;

/**
 * NotificationConstants.
 *
 */
public interface NotificationConstants {

    /**
     * EMAIL_SENT_STATUS_PENDING.
     */
    long EMAIL_SENT_STATUS_PENDING = 0;

    /**
     * EMAIL_SENT_STATUS_COMPLETED.
     */
    long EMAIL_SENT_STATUS_COMPLETED = 1;

    /**
     * EMAIL_SENT_STATUS_FAILED.
     */
    long EMAIL_SENT_STATUS_FAILED = 2;

    /**
     * EMAIL_TYPE_TO.
     */
    String EMAIL_TYPE_TO = "TO";

    /**
     * EMAIL_TYPE_CC.
     */
    String EMAIL_TYPE_CC = "CC";

    /**
     * EMAIL_TYPE_BCC.
     */
    String EMAIL_TYPE_BCC = "BCC";

    /** DELETED. */
    boolean DELETED_TRUE = true;
    /** DELETED. */
    boolean DELETED_FALSE = false;

    /** commandType of notification. */
    String COMMAND_TYPE_NOTIFICATION = "EMAILNOTIFICATION";

    /**
     * commandType of instant notification.
     */
    String COMMAND_TYPE_INSTANT_NOTIFICATION = "instantNotification";
}
