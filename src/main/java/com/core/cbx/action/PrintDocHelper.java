/*
 * Renders one DynamicEntity through a compiled JasperReports template into PDF, XLS or XLSX bytes.
 * Every format path builds its report parameters with handleParams and uses a data source that
 * holds the entity as its only row. PDF is filled and exported in memory in one call. The Excel
 * formats are filled, exported to a temporary file, read back into a byte array, and the file is
 * then deleted. A null template stream returns null, and so does an Excel export that writes an
 * empty file.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.PrintDoc;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.entity.DynamicEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.governors.TimeoutGovernor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class PrintDocHelper {

    /**
     * Configuration key whose value, when it is a positive whole number, becomes the fill timeout
     * in handleParams.
     */
    private static final String DOMAIN_ATTRIBUTE_JASPER_PRINTDOC_TIMEOUT = "jasper.printdoc.timeout";

    private PrintDocHelper() {
    }

    public static byte[] printPdf(final DynamicEntity doc, InputStream jasperInputStream, final PrintDoc actionContext,
            final PrintDocAction<?> action) throws IOException, JRException {
        if (jasperInputStream == null) {
            return null;
        }

        final Map<String, Object> params = handleParams(actionContext);

        // JasperRunManager reads the template stream, fills it and exports it to PDF bytes in one
        // step, so no temporary file is needed here.
        return JasperRunManager.runReportToPdf(jasperInputStream, params, getJasperDatasource(doc));
    }

    public static byte[] printXls(final DynamicEntity doc, InputStream jasperInputStream, final PrintDoc actionContext,
            final PrintDocAction<?> action) throws IOException, JRException {
        return getExcelByteArray(doc, "xls", jasperInputStream, actionContext, action);
    }

    public static byte[] printXlsx(final DynamicEntity doc, InputStream jasperInputStream, final PrintDoc actionContext,
            final PrintDocAction<?> action) throws IOException, JRException {
        return getExcelByteArray(doc, "xlsx", jasperInputStream, actionContext, action);
    }

    /**
     * Shared by the XLS and XLSX paths. The suffix picks the exporter and also becomes the temp
     * file extension, so "xlsx" yields a file named like printdoc123.xlsx, written by
     * JRXlsxExporter.
     */
    private static byte[] getExcelByteArray(final DynamicEntity doc, String suffix, InputStream jasperInputStream,
            final PrintDoc actionContext, final PrintDocAction<?> action) throws IOException, JRException {

        if (jasperInputStream == null) {
            return null;
        }

        InputStream is = null;
        // The temp file is created before the try block. If creation throws, nothing exists yet to
        // delete and the finally block is never entered.
        final File tempFile = File.createTempFile("printdoc", "." + suffix);

        try {
            final JasperReport jasperReport = (JasperReport) JRLoader.loadObject(jasperInputStream);
            final Map<String, Object> params = handleParams(actionContext);
            final JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, params, getJasperDatasource(doc));
            final JRAbstractExporter exporter = getExporter(suffix);
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, tempFile.toString());

            // These are XLS exporter parameters, and the same values are set whichever exporter
            // getExporter returned. Cell borders are kept, and font size fixing is turned on.
            exporter.setParameter(JRXlsExporterParameter.IS_IGNORE_CELL_BORDER, Boolean.FALSE);
            exporter.setParameter(JRXlsExporterParameter.IS_FONT_SIZE_FIX_ENABLED, Boolean.TRUE);

            exporter.exportReport();

            // An export that wrote zero bytes returns null rather than an empty array, which
            // matches the null returned for a missing template.
            if (FileUtils.sizeOf(tempFile) <= 0) {
                return null;
            }

            is = new FileInputStream(tempFile);
            return IOUtils.toByteArray(is);
        } finally {
            // Runs on every exit, including the early null return and any exception, so the temp
            // file is removed and the stream closed in all cases.
            FileUtils.deleteQuietly(tempFile);
            IOUtils.closeQuietly(is);
        }
    }

    private static JRAbstractExporter getExporter(String suffix) {
        // Only a suffix equal to "xlsx" in any letter case gets the XLSX exporter. For example,
        // "XLSX" gives JRXlsxExporter, while "xls", an empty string or null all fall through to
        // JRXlsExporter.
        if (StringUtils.isNotBlank(suffix) && StringUtils.equalsIgnoreCase(suffix, "xlsx")) {
            return new JRXlsxExporter();
        }
        return new JRXlsExporter();
    }

    private static JRMapCollectionDataSource getJasperDatasource(DynamicEntity doc) {
        // The report sees exactly one record, and its field names are the entity's map keys.
        final Collection<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
        data.add(doc);

        return new JRMapCollectionDataSource(data);
    }

    /**
     * The params map comes from the action context. A TimeoutGovernor is added under
     * REPORT_SCRIPTLET only when the configured value is non-blank, all digits, and greater than
     * zero. For example, "30000" adds a governor built with 30000, "0" adds nothing, and "-5"
     * fails isNumeric. A digit string too long for a long makes Long.parseLong throw
     * NumberFormatException.
     */
    private static Map<String, Object> handleParams(PrintDoc actionContext) {
        Map<String, Object> params = actionContext.getParams();
        // set the time out
        String configValue = SystemConfigManager.getInstance().getConfigValue(DOMAIN_ATTRIBUTE_JASPER_PRINTDOC_TIMEOUT);

        if (!StringUtils.isBlank(configValue) && StringUtils.isNumeric(configValue)) {
            long timeout = Long.parseLong(configValue);
            if (timeout > 0) {
                params.put("REPORT_SCRIPTLET", new TimeoutGovernor(timeout));
            }
        }
        return params;
    }
}
