/*
 * Returns an attachment's content as a stream under "fileContent". The file manager is chosen by
 * the "protocol" setting of the current user's domain. The file is resolved from the attachment's
 * filePath, or from the plain path in the context when no attachment is given.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DownloadAttachment;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Implement the business logic of {@link DownloadAttachment}.It will resolve
 * the file content by the attachment's file path and set it to the action
 * context.
 * 
 */
public class DownloadAttachmentAction extends BaseAction<DownloadAttachment> implements Transactional {

    @Override
    protected void process(DownloadAttachment actionContext) throws ActionException {
        // A blank or missing protocol setting falls back to "DB", so the manager registered under
        // that name is used.
        String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance().getConfigValue("protocol",
                AuthenticationUtil.getUser().getDomainId()), "DB");
        FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);
        InputStream data = null;
        try {
            String filePath = actionContext.getAttachment() != null ? actionContext.getAttachment().getString("filePath") : actionContext
                    .getFilePath();
            data = fileManager.resolveFile(filePath);
        } catch (DataException e) {
            // Resolve failures are wrapped with code 02000001, the same code the thumbnail
            // download uses.
            throw new ActionException("02000001", e);
        }
        actionContext.setResult("fileContent", data);
    }

}
