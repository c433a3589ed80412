/*
 * Names the notification whose inbox attachments should be loaded, as a system action context.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

/**
 * 加载收件箱附件操作
 */
public class LoadInboxAttachments extends BaseActionContext {
    
    /**
     * This field is package-private, so classes in this package can read it without using the
     * getter.
     */
    String notificationId;

    public LoadInboxAttachments(String notificationId) {
        super("system", "system", 1);
        this.notificationId = notificationId;
    }

    public String getNotificationId() {
        return notificationId;
    }

}
