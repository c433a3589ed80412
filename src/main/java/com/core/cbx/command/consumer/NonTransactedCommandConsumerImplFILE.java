/*
 * Consumes command messages stored as ".msg" files in one directory per command type under the
 * queue path shared with the file-based producer. listFiles finds the files, keeps only the ".msg"
 * names and sorts them oldest first by modification time. retrieve and retrieveAll turn files into
 * commands through fileToCommand, which reads each file as UTF-8, deletes it and then parses its
 * XML, so reading a message also removes it. The public methods are synchronized, so threads using
 * the same instance do not read the same file twice.
 */
package com.core.cbx.command.consumer;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.NonTransactedCommandProducerImplFILE;
import com.core.cbx.data.exception.DataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * File-system based consumer
 * <p/>
 * Retrieves command messages stored as ".msg" files under the command queue directory.
 */
class NonTransactedCommandConsumerImplFILE extends NonTransactedCommandConsumer {
    /**
     * The command type is appended to this path with no separator, so the configured path must
     * already end with one.
     */
    private final String commandQueuePath;

    /**
     * Fails fast with IllegalArgumentException when the producer reports an empty path, which also
     * makes getInstance throw instead of returning.
     */
    protected NonTransactedCommandConsumerImplFILE() {
        commandQueuePath = NonTransactedCommandProducerImplFILE.getCommandQueuePath();
        LOGGER.debug("The command queue path : " + commandQueuePath);

        if (StringUtils.isEmpty(commandQueuePath)) {
            throw new IllegalArgumentException("Failed to initiate file directory for command message");
        }
    }

    /**
     * Returns the oldest matching file as a command, or null when the directory is missing or
     * empty.
     */
    @Override
    public synchronized Command retrieve(String commandType) throws DataException {
        Command result = null;

        File[] files = listFiles(commandQueuePath + commandType);
        if (files.length > 0) {
            result = fileToCommand(files[0]);
        }

        return result;
    }

    @Override
    public synchronized List<Command> retrieveAll(String commandType) throws DataException {
        List<Command> results = new ArrayList<Command>();

        File[] files = listFiles(commandQueuePath + commandType);

        for (File file : files) {
            try {
                results.add(fileToCommand(file));
            } catch (DataException e) {
                if (results.isEmpty()) {
                    throw e;
                }
                // Return the commands already taken off the queue; the rest stay for the next call.
                LOGGER.warn("retrieveAll", "Failed to convert command file " + file.getPath(), e);
                break;
            }
        }

        return results;
    }

    @Override
    public synchronized int getPendingMessageCount(String commandType) throws DataException {
        File[] files = listFiles(commandQueuePath + commandType);
        return files.length;
    }

    /**
     * Any failure while reading, deleting or parsing is wrapped in a DataException. Deletion comes
     * before parsing, so a file whose XML cannot be parsed is still removed from the queue.
     */
    private Command fileToCommand(File file) throws DataException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);

            String message = IOUtils.toString(IOUtils.toBufferedInputStream(is), "UTF-8");
            // Closes the stream before the delete so the open handle does not block removing the
            // file.
            IOUtils.closeQuietly(is);

            if (!file.delete()) {
                throw new IOException("Fail to delete file: " + file.getPath());
            }

            LOGGER.debug("Delete command file: " + file.getPath());

            return CommandQueueModel.fromCommandXml(message);

        } catch (Exception e) {
            throw new DataException("fileToCommand()", "Fail convert file to command " + file.getPath(), e);
        } finally {
            // Covers the paths where an exception is thrown before the earlier close; a second
            // closeQuietly on a closed stream does nothing.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Never returns null. A missing directory, an unreadable one or an exception all yield an
     * empty array, and an exception is logged as a warning.
     */
    protected File[] listFiles(final String path) {
        File[] todoFiles = new File[]{};
        try
        {
            File readDirectory = new File(path);
            if (readDirectory.exists())
            {
                File[] listed = readDirectory.listFiles(new ComandFilenameFilter());
                // listFiles() returns null when the path is not a readable directory
                if (listed != null)
                {
                    // Sorted in ascending lastModified order so the oldest message is handled
                    // first; Arrays.sort on objects is stable, so files with equal times keep
                    // their listing order.
                    Arrays.sort(listed, new FileLastModifiedComparator());
                    todoFiles = listed;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("listFiles", "Failed to list command files",e);
        }
        return todoFiles;
    }

    /**
     * Matching ignores case, so both "a.msg" and "a.MSG" are accepted.
     */
    public class ComandFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String fname) {
            return StringUtils.endsWithIgnoreCase(fname, ".msg");
        }
    }

    /**
     * Orders files from the earliest to the latest modification time.
     */
    public class FileLastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return 1;
            } else if (f1.lastModified() < f2.lastModified()) {
                return -1;
            }
            return 0;
        }

        /**
         * The comparator has no state, so any two instances are equal.
         */
        public boolean equals(Object obj) {
            return (obj instanceof FileLastModifiedComparator);
        }

        /**
         * Always returns the same constant because there are no fields to hash, which keeps it
         * consistent with equals.
         */
        public int hashCode() {
            return (new HashCodeBuilder(17, 37)).toHashCode();
        }
    }


}
