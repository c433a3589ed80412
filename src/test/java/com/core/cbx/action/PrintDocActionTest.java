/*
 * Tests PrintDoc against Jasper templates compiled at test time into a temporary folder, which a
 * DomainAttribute row names as "report.jasper.path". setUp points java.io.tmpdir at a temporary
 * cache folder before logging in, and tearDown restores it and deletes the setting. Each test
 * compiles Common.jrxml under the file name it needs, Common.jasper or CostedDoc.jasper, and
 * deletes that file in finally, so a test sees only its own template. SystemConfigManager.init()
 * is rerun after each settings change so the next print reads the new values.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.PrintDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A document prints to PDF (or to XLS / XLSX by its "report.format" setting) through the compiled
 * template in the "report.jasper.path" folder:
 * the shipped common template, or one of the document's own, whose output alone is cached.
 */
public class PrintDocActionTest {

    private static final String PASSWORD = "print-test-password";

    /**
     * As a class rule the folders are created once for the class and deleted after the last test.
     */
    @ClassRule
    public static final TemporaryFolder FOLDERS = new TemporaryFolder();

    private static File jasperFolder;
    private static DynamicEntity setting;
    private static String tmpDir;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        // The original temporary folder is kept so tearDown can restore it for the rest of the
        // JVM.
        tmpDir = System.getProperty("java.io.tmpdir");
        // Set before any print, so cached files written under java.io.tmpdir land in this test's
        // folder.
        System.setProperty("java.io.tmpdir", FOLDERS.newFolder("cache").getAbsolutePath());
        ActionDispatcher.execute(new Login("system", PASSWORD));

        jasperFolder = FOLDERS.newFolder("reports");
        setting = DynamicEntityModel.createDynamicEntity("DomainAttribute");
        setting.put("domainId", "/");
        setting.put("key", "report.jasper.path");
        setting.put("value", jasperFolder.getAbsolutePath());
        DynamicEntityModel.saveEntity(setting);
        // Reloads configuration so the new report path is visible to PrintDoc.
        SystemConfigManager.getInstance().init();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        DynamicEntityModel.deleteEntity(setting);
        // Reloaded again after the delete, so later tests no longer see the test folder as the
        // report path.
        SystemConfigManager.getInstance().init();
        AuthenticationUtil.logout();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void aDocumentPrintsWithTheCommonTemplateUncached() throws Exception {
        compileCommonTemplateTo("Common.jasper");
        try {
            DynamicEntity doc = savedDoc("CD-PRINT-1");
            PrintDoc print = new PrintDoc(doc, null);
            ActionDispatcher.execute(print);

            assertPdf(print);
            assertEquals("CD-PRINT-1", print.getParams().get("refNo"));
            // Output of the common template leaves no AttachmentData row at the cache path.
            assertNull(cachedCopy(doc));
        } finally {
            FileUtils.deleteQuietly(new File(jasperFolder, "Common.jasper"));
        }
    }

    @Test
    public void aDocumentPrintsToXlsAndXlsxByItsReportFormat() throws Exception {
        compileCommonTemplateTo("Common.jasper");
        // The key ends in the printId: EXCEL is expected to yield "xls" and EXCEL2007 "xlsx", as
        // printed() checks from the reportSuffix.
        DynamicEntity xls = formatSetting("report.format.costedDoc.sheet", "EXCEL");
        DynamicEntity xlsx = formatSetting("report.format.costedDoc.book", "EXCEL2007");
        SystemConfigManager.getInstance().init();
        try {
            DynamicEntity doc = savedDoc("CD-PRINT-4");
            // The same document printed under two printIds picks up the two different format
            // settings.
            assertSheetShowsRefNo(printed(doc, "sheet", "xls"), "CD-PRINT-4");
            assertSheetShowsRefNo(printed(doc, "book", "xlsx"), "CD-PRINT-4");
        } finally {
            // The format rows are removed and configuration is reloaded, so later tests print PDF
            // again.
            DynamicEntityModel.deleteEntity(xls);
            DynamicEntityModel.deleteEntity(xlsx);
            SystemConfigManager.getInstance().init();
            FileUtils.deleteQuietly(new File(jasperFolder, "Common.jasper"));
        }
    }

    @Test
    public void aDocumentsOwnTemplateOutputIsCached() throws Exception {
        compileCommonTemplateTo("CostedDoc.jasper");
        try {
            DynamicEntity doc = savedDoc("CD-PRINT-2");
            PrintDoc print = new PrintDoc(doc, null);
            ActionDispatcher.execute(print);

            assertPdf(print);
            // Printing with the document's own template leaves a cached AttachmentData row.
            assertNotNull(cachedCopy(doc));
        } finally {
            FileUtils.deleteQuietly(new File(jasperFolder, "CostedDoc.jasper"));
        }
    }

    @Test
    public void aTemplateNewerThanTheCachedReportRemovesItsCachedFile() throws Exception {
        File template = new File(jasperFolder, "CostedDoc.jasper");
        compileCommonTemplateTo("CostedDoc.jasper");
        // Backdating the template by a minute makes the report cached next newer than the
        // template.
        template.setLastModified(System.currentTimeMillis() - 60000);
        try {
            DynamicEntity doc = savedDoc("CD-PRINT-5");
            // the first print stores the report, the second reads it into the cache folder
            ActionDispatcher.execute(new PrintDoc(doc, null));
            ActionDispatcher.execute(new PrintDoc(doc, null));
            // The cached copy is named from the entity, id, revision and format under
            // PRINT_DOC_CACHE in the temporary folder; cachedCopy looks up the same path.
            File cached = new File(System.getProperty("java.io.tmpdir"), "PRINT_DOC_CACHE" + File.separator
                    + "costedDoc_" + doc.getId() + "_" + doc.getString("revision") + "_pdf");
            assertTrue(cached.exists());

            // Now the template is a minute newer than the cache, so the third print removes the
            // cached file.
            template.setLastModified(System.currentTimeMillis() + 60000);
            ActionDispatcher.execute(new PrintDoc(doc, null));
            assertFalse(cached.exists());
        } finally {
            FileUtils.deleteQuietly(template);
        }
    }

    @Test
    public void withoutATemplateNothingPrints() throws Exception {
        // No template was compiled into the folder for this test.
        try {
            ActionDispatcher.execute(new PrintDoc(savedDoc("CD-PRINT-3"), null));
            fail("printed without a template");
        } catch (ActionException e) {
            // the common template cannot be found: the cache check reports it
            assertEquals("015033", e.getId());
        }
    }

    private static void compileCommonTemplateTo(String fileName) throws Exception {
        // Every template is compiled from the one Common.jrxml resource; only the target file name
        // changes which template PrintDoc treats it as.
        InputStream in = PrintDocActionTest.class.getResourceAsStream("/report/Common.jrxml");
        OutputStream out = new FileOutputStream(new File(jasperFolder, fileName));
        try {
            JasperCompileManager.compileReportToStream(in, out);
        } finally {
            out.close();
            in.close();
        }
    }

    private static DynamicEntity formatSetting(String key, String format) throws Exception {
        DynamicEntity row = DynamicEntityModel.createDynamicEntity("DomainAttribute");
        row.put("domainId", "/");
        row.put("key", key);
        row.put("value", format);
        DynamicEntityModel.saveEntity(row);
        return row;
    }

    /**
     * printId in the params selects which format setting applies; the action reports the suffix
     * and returns the report bytes under "result".
     */
    private static byte[] printed(DynamicEntity doc, String printId, String suffix) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("printId", printId);
        PrintDoc print = new PrintDoc(doc, params);
        ActionDispatcher.execute(print);
        assertEquals(suffix, print.getResultValue("reportSuffix"));
        return (byte[]) print.getResultValue("result");
    }

    private static void assertSheetShowsRefNo(byte[] sheet, String refNo) throws Exception {
        // WorkbookFactory opens both the XLS and the XLSX bytes.
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(sheet));
        try {
            StringBuilder text = new StringBuilder();
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    // All cells of the first sheet are joined with '|', so the refNo is found in
                    // whichever cell holds it, and the assertion message shows the whole text if
                    // it is not.
                    text.append(CellValueUtils.getStringCellValue(cell)).append('|');
                }
            }
            assertTrue(text.toString(), text.toString().contains(refNo));
        } finally {
            workbook.close();
        }
    }

    private static DynamicEntity savedDoc(String refNo) throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("CostedDoc");
        doc.put("refNo", refNo);
        doc.put("title", "Printed " + refNo);
        doc.put("status", "open");
        DynamicEntityModel.saveEntity(doc);
        // Reloading gives the stored entity with its revision, which the cache path is built from.
        return DynamicEntityModel.getFullEntity("CostedDoc", doc.getId());
    }

    private static void assertPdf(PrintDoc print) throws Exception {
        assertEquals("pdf", print.getResultValue("reportSuffix"));
        byte[] pdf = (byte[]) print.getResultValue("result");
        // A PDF starts with the bytes "%PDF". ISO-8859-1 maps each byte to one character, so the
        // first four bytes read exactly as that string.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
    }

    private static DynamicEntity cachedCopy(DynamicEntity doc) throws Exception {
        Criterion criterion = new Criterion("AttachmentData");
        criterion.addRestriction(Restriction.eq("filePath",
                "PRINT_DOC_CACHE" + File.separator + "costedDoc_" + doc.getId() + "_" + doc.getString("revision") + "_pdf"));
        return DynamicEntityModel.findUniqueBy(criterion, false);
    }
}
