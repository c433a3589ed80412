/*
 * Exercises the attachment actions through ActionDispatcher with a single login of "system" for
 * the whole class. The upload helper runs UploadAttachment with a byte stream and returns the
 * attachment entity it produces. The download, thumbnail and inbox tests all start from that
 * entity. For the duration of the class, "java.io.tmpdir" is pointed at a JUnit temporary folder,
 * then restored in tearDown. The read helper turns a result stream into bytes and closes it.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.core.cbx.action.actionContext.DownloadAttachment;
import com.core.cbx.action.actionContext.DownloadThumbnail;
import com.core.cbx.action.actionContext.LoadInboxAttachments;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.UploadAttachment;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Attachments stored through the "DB" file manager (no protocol setting): an upload comes back
 * byte for byte, an image upload also keeps a thumbnail whose longer side is 150 pixels, and an
 * inbox message lists the attachments it carries.
 */
public class AttachmentActionsTest {

    private static final String PASSWORD = "attachment-test-password";

    /**
     * As a class rule, the folder exists before setUp runs and is deleted after tearDown.
     */
    @ClassRule
    public static final TemporaryFolder CACHE = new TemporaryFolder();

    /**
     * Holds the JVM-wide temp directory so tearDown can put it back after the tests.
     */
    private static String tmpDir;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        // the file managers cache what they read under the temp folder
        tmpDir = System.getProperty("java.io.tmpdir");
        // The property is switched before the login and before any upload, so every cache file
        // goes into the class's temporary folder.
        System.setProperty("java.io.tmpdir", CACHE.getRoot().getAbsolutePath());
        // One login serves every test; tearDown logs out at the end.
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @AfterClass
    public static void tearDown() {
        AuthenticationUtil.logout();
        // Logout happens first, then the temp directory is restored, undoing setUp in reverse
        // order.
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void anUploadDownloadsAsTheSameBytes() throws Exception {
        byte[] content = "attachment test content\n".getBytes("UTF-8");
        DynamicEntity attachment = upload("note.txt", content, false);
        assertEquals("note.txt", attachment.getString("fileName"));

        DownloadAttachment download = new DownloadAttachment(attachment);
        ActionDispatcher.execute(download);
        // The download returns an InputStream under "fileContent", and its bytes must equal the
        // uploaded ones exactly.
        assertArrayEquals(content, read(download.getResultValue("fileContent")));
    }

    @Test
    public void anImageUploadKeepsAThumbnail() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 600 by 300 image: scaling the longer side to 150 gives a factor of 150/600 = 0.25, so
        // the height becomes 300 × 0.25 = 75.
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        DynamicEntity attachment = upload("picture.png", png.toByteArray(), true);

        DownloadThumbnail thumbnail = new DownloadThumbnail(attachment);
        ActionDispatcher.execute(thumbnail);
        // The thumbnail bytes are decoded again with ImageIO to check the real pixel size, not a
        // stored value.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(read(thumbnail.getResultValue("fileContent"))));
        assertEquals(150, image.getWidth());
        assertEquals(75, image.getHeight());
    }

    @Test
    public void anInboxMessageListsItsAttachments() throws Exception {
        DynamicEntity attachment = upload("inbox.txt", "inbox".getBytes("UTF-8"), false);
        // The attachment is saved here so it has a stored identity before the notification line
        // refers to it.
        DynamicEntityModel.saveEntity(attachment);
        DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
        notification.put("subject", "attachment test");
        DynamicEntity line = DynamicEntityModel.createDynamicEntity("NotificationAttachment");
        // The line holds the attachment entity itself under "attachmentId", not its id string.
        line.put("attachmentId", attachment);
        line.put("attachmentName", "inbox.txt");
        // Wrapped in a new ArrayList so the collection put on the notification is a resizable
        // list.
        notification.put("notificationAttachments", new ArrayList<DynamicEntity>(Arrays.asList(line)));
        DynamicEntityModel.saveEntity(notification);

        LoadInboxAttachments load = new LoadInboxAttachments(notification.getId());
        ActionDispatcher.execute(load);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> attachments = (List<DynamicEntity>) load.getResultValue("result");
        assertEquals(1, attachments.size());
        // The listed attachment is matched to the uploaded one by its stored file path.
        assertEquals(attachment.getString("filePath"), attachments.get(0).getString("filePath"));
    }

    /**
     * Runs UploadAttachment on an in-memory stream and fails the test at once if no "docEntity"
     * result comes back. The thumbnail flag decides whether a thumbnail is stored as well.
     */
    private static DynamicEntity upload(String fileName, byte[] content, boolean thumbnail) throws Exception {
        UploadAttachment upload = new UploadAttachment(fileName);
        upload.setData(new ByteArrayInputStream(content));
        upload.setNeedThumbnail(thumbnail);
        ActionDispatcher.execute(upload);
        DynamicEntity attachment = (DynamicEntity) upload.getResultValue("docEntity");
        assertNotNull(attachment);
        return attachment;
    }

    /**
     * Asserts the result is present, reads the stream fully, and closes it in finally even if the
     * read fails.
     */
    private static byte[] read(Object stream) throws Exception {
        assertNotNull(stream);
        InputStream is = (InputStream) stream;
        try {
            return IOUtils.toByteArray(is);
        } finally {
            is.close();
        }
    }
}
