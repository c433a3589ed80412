package com.core.cbx.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads UTF-8 text from a stream, skipping the byte order mark that some editors write at the
 * start of UTF-8 files.
 */
public final class ReadUTF8FromStream {

    private static final int[] BOM = {0xEF, 0xBB, 0xBF};

    private ReadUTF8FromStream() {
    }

    /**
     * @param in
     *            Stream of UTF-8 text, with or without a byte order mark.
     * @return a buffered reader of the text after the byte order mark.
     * @throws IOException
     *             if the stream cannot be read.
     */
    public static BufferedReader getReaderFromStream(InputStream in) throws IOException {
        // The pushback buffer holds exactly the bytes read ahead, so all of them can be unread.
        PushbackInputStream pin = new PushbackInputStream(in, BOM.length);
        byte[] head = new byte[BOM.length];
        int read = 0;
        int n;
        // Loops because read may return fewer bytes than asked for; it stops at the end of the
        // stream.
        while (read < head.length && (n = pin.read(head, read, head.length - read)) != -1) {
            read += n;
        }
        // A stream shorter than three bytes cannot hold the mark.
        boolean bom = read == BOM.length;
        for (int i = 0; bom && i < BOM.length; i++) {
            // Masked because Java bytes are signed: 0xEF is read as -17.
            bom = (head[i] & 0xFF) == BOM[i];
        }
        if (!bom && read > 0) {
            // Bytes that are not the mark go back for the reader; the mark itself is dropped.
            pin.unread(head, 0, read);
        }
        Reader reader = new InputStreamReader(pin, StandardCharsets.UTF_8);
        // Closing the returned reader also closes the given stream.
        return new BufferedReader(reader);
    }
}
