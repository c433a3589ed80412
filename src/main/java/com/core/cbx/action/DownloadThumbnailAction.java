/*
 * Returns a thumbnail's content as a stream under "fileContent", in the same way attachments are
 * downloaded, except that the resolved path is prefixed with the thumbnail folder. The
 * attachment's filePath takes precedence over the path held in the context.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DownloadThumbnail;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Implement the business logic of {@link DownloadThumbnail}.It will resolve
 * the thumbnail content by the attachment's file path and set it to the action
 * context.
 * 
 */
public class DownloadThumbnailAction extends BaseAction<DownloadThumbnail> implements Transactional {
    /**
     * Prefix placed before the stored path; for example, "img/a.png" is resolved as
     * "thumbnail/img/a.png".
     */
    public static final String THUMBNAIL_PREFIX = "thumbnail/";

    @Override
    protected void process(DownloadThumbnail actionContext) throws ActionException {
        // Falls back to "DB" when the domain's protocol setting is blank.
        String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance().getConfigValue("protocol",
                AuthenticationUtil.getUser().getDomainId()), "DB");
        FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);
        InputStream data = null;
        try {
            String path = actionContext.getAttachment() != null ? (String) actionContext.getAttachment().get(
                    "filePath") : actionContext.getPath();
            data = fileManager.resolveFile(THUMBNAIL_PREFIX + path);
        } catch (DataException e) {
            // Resolve failures map to code 02000001.
            throw new ActionException("02000001", e);
        }
        actionContext.setResult("fileContent", data);
    }

}
