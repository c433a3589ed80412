package com.core.cbx.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * File, serialization and zip helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * The JVM temp folder (system property java.io.tmpdir), always ending with the file separator.
     *
     * @return the temp folder path
     */
    public static String getTempFolderPath() {
        final String path = System.getProperty("java.io.tmpdir");
        // On Windows the separator is "\", so a path already ending with "/" is returned as it is
        // and never gets a second separator.
        if (path.endsWith("/") || path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    /**
     * Writes the bytes to the file, replacing any content it had.
     *
     * @param bytes the content
     * @param filePath the path of the file
     * @param createFolders true creates missing parent folders first
     * @throws IOException if the file cannot be written
     */
    public static void writeBytesToFile(final byte[] bytes, final String filePath, final boolean createFolders)
            throws IOException {
        final File file = new File(filePath);
        // getAbsoluteFile gives a bare name like "out.bin" the working folder as its parent, where
        // getParentFile alone would return null.
        final File parent = file.getAbsoluteFile().getParentFile();
        // Without createFolders, a missing parent folder makes FileOutputStream throw
        // FileNotFoundException, which is an IOException.
        if (createFolders && parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        // FileOutputStream truncates an existing file, so shorter new content leaves none of the
        // old bytes behind.
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Java-serializes the object.
     *
     * @param obj a Serializable object
     * @return the serialized bytes
     * @throws IOException if the object graph holds something not serializable
     */
    public static byte[] serialize(final Object obj) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(obj);
        } finally {
            // Closing flushes the block buffer of the ObjectOutputStream into the byte stream,
            // which is why the bytes are taken after close and not inside the try.
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Reads an object written by {@link #serialize(Object)}.
     *
     * @param bytes the serialized bytes
     * @return the object
     * @throws IOException if the bytes are not a serialized object
     * @throws ClassNotFoundException if a class of the object graph is not on the classpath
     */
    public static Object deserialize(final byte[] bytes) throws IOException, ClassNotFoundException {
        final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Zips the byte arrays, one entry each, named by their index ("0", "1", ...).
     *
     * @param contents the entry contents, in order
     * @return the zip archive
     * @throws IOException if zipping fails
     */
    public static byte[] zip(final List<byte[]> contents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        try {
            for (int i = 0; i < contents.size(); i++) {
                // Entry names are only the list index. unzip ignores names and returns the
                // contents in archive order, so zip followed by unzip gives back the same list.
                zip.putNextEntry(new ZipEntry(String.valueOf(i)));
                zip.write(contents.get(i));
                zip.closeEntry();
            }
        } finally {
            // Closing writes the central directory at the end of the archive, so the bytes are
            // read only after close; read before it, they would not form a complete zip.
            zip.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Reads every file entry of a zip archive, in archive order; folder entries are skipped.
     *
     * @param zipBytes the zip archive
     * @return the content of each entry
     * @throws IOException if the bytes are not a readable zip
     */
    public static List<byte[]> unzip(final byte[] zipBytes) throws IOException {
        final List<byte[]> result = new ArrayList<byte[]>();
        final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // ZipInputStream reports end of data at the end of the current entry, so this
                    // reads exactly one entry's content.
                    result.add(IOUtils.toByteArray(zip));
                }
                // Skips whatever is left of the entry, such as a folder entry that was not read,
                // before moving to the next.
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        return result;
    }
}
