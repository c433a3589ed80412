/*
 * Ant task base that turns a delimited text resource into an SQL script. execute first runs
 * preInitialize to start the platform services and log in as the system. It then reads the chosen
 * lines of resourceFile and passes them to the subclass's genSqlList, together with the delimiter
 * and overwrite settings. The returned statements are written to targetFileName. Read and write
 * failures become a BuildException, while initialization failures are only logged and the run
 * continues.
 */
package com.core.cbx.resource.build;

import com.core.cbx.common.io.ReadUTF8FromStream;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.resource.service.SystemMessageManager;
import com.core.cbx.security.AuthenticationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A job to read a data list text file and generate an SQL file from it.
 * 
 */
public abstract class SqlGenerator extends Task {

    private String resourceFile;
    /**
     * Defaults to 0, and so does -1. In both cases no line is skipped, because line numbers start
     * at 1.
     */
    private int startLine;
    /**
     * -1, the default, means read to the end of the file.
     */
    private int endLine = -1;
    private String delimiter;
    private boolean overwrite;
    private String targetFileName;

    @Override
    public void execute() {
        CNTLogger logger = LogFactory.getLogger(getClass());
        logger.info("Generation Begin ! ");
        // preInitialize does not throw, so genSqlList may run with services only partly
        // initialized.
        preInitialize();
        try {
            List<String> lines = readFileContent(resourceFile, startLine, endLine);
            List<String> sqlList = genSqlList(lines, delimiter, overwrite);
            writeToFile(sqlList, targetFileName);
            logger.info("Output to file: " + targetFileName);
        } catch (DataException e) {
            logger.error("ERROR", "Fail to execute", e);
            throw new BuildException("Fail to execute", e);
        }
        logger.info("Generation End ! ");

    }

    protected void preInitialize() {
        CNTLogger logger = LogFactory.getLogger(getClass());
        try {
            // The steps run in this fixed order. A DataException or ConfigException skips all the
            // steps after it, because both catch blocks enclose the whole sequence.
            LogFactory.getInstance().init(null);
            DaoFactory.getInstance().init(null);
            EntityDefManager.getInstance().init();
            AuthenticationUtil.systemTempLogin();
            SystemMessageManager.getInstance().miniInit();
            SystemMessageManager.getInstance().init();
            SystemConfigManager.getInstance().init();
            com.core.cbx.logging.LogFactory.getInstance().init(null);
        } catch (DataException e) {
            logger.error("ERROR", "Fail to preInitialize", e);
        } catch (ConfigException e) {
            logger.error("ERROR", "Fail to preInitialize", e);
        }
    }

    protected List<String> readFileContent(String fileName, int startLine, int endLine) throws DataException {
        String line = "";
        List<String> lines = new ArrayList<String>();
        LineNumberReader lnr = null;

        try {
            try {
                // After each readLine, getLineNumber gives the number of lines read so far, so the
                // first line reads as 1.
                lnr = new LineNumberReader(ReadUTF8FromStream.getReaderFromStream(new FileInputStream(fileName)));
                while (null != (line = lnr.readLine())) {
                    if (1 == lnr.getLineNumber()) {
                        // Add header line anyway
                        lines.add(line);
                    } else if (-1 != startLine && lnr.getLineNumber() < startLine) {
                        // skip lines before the start line
                    } else if (-1 != endLine && lnr.getLineNumber() > endLine) {
                        // The first line past endLine ends the read, so the rest of the file is
                        // never read.
                        break;
                    } else {
                        lines.add(line);
                    }
                }
            } finally {
                if (null != lnr) {
                    // Closing in the inner finally releases the reader even when reading fails. An
                    // IOException from close is also turned into a DataException.
                    lnr.close();
                }
            }
        } catch (IOException e) {
            throw new DataException("040001", "Exception occur when read file : " + fileName + " content! ", e);
        }
        return lines;
    }

    protected abstract List<String> genSqlList(List<String> lines, String delimiter, boolean overwrite)
            throws DataException;

    protected void writeToFile(List<String> sqlList, String fileName) throws DataException {
        OutputStreamWriter osw = null;
        OutputStream os = null;
        try {
            // FileUtils.openOutputStream creates any missing parent folders and replaces an
            // existing file.
            os = FileUtils.openOutputStream(new File(targetFileName));
            osw = new OutputStreamWriter(os, "UTF-8");
            osw.write("SET DEFINE OFF;\n");
            // Each statement is written as returned by genSqlList and followed by a CRLF line
            // break.
            for (String sqlLine : sqlList) {
                osw.write(sqlLine);
                osw.write("\r\n");
            }
        } catch (IOException e) {
            throw new DataException("040001", "Exception occur when generating SQL list file. ", e);
        } finally {
            // The writer is closed before the stream, and errors on close are ignored.
            IOUtils.closeQuietly(osw);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * @return the delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * @param delimiter
     *            the delimiter to set
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * @param resourceFile
     *            the resourceFile to set
     */
    public void setResourceFile(String resourceFile) {
        this.resourceFile = resourceFile;
    }

    /**
     * @param startLine
     *            the startLine to set
     */
    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    /**
     * @param endLine
     *            the endLine to set
     */
    public void setEndLine(int endLine) {
        // Any value other than -1 caps the last data line read. The header line is still kept.
        this.endLine = endLine;
    }

    /**
     * @param overwrite
     *            the overwrite to set
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * @param targetFileName
     *            the targetFileName to set
     */
    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    /**
     * @return the resourceFile
     */
    public String getResourceFile() {
        return resourceFile;
    }

    /**
     * @return the startLine
     */
    public int getStartLine() {
        return startLine;
    }

    /**
     * @return the endLine
     */
    public int getEndLine() {
        return endLine;
    }

    /**
     * @return the overwrite
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * @return the targetFileName
     */
    public String getTargetFileName() {
        return targetFileName;
    }
}
