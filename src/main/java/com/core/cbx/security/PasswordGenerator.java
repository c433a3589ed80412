/*
 * Command-line tool that reads lines holding a password, optionally preceded by a user name, and
 * encodes each password with the passwordEncoder bean from a Spring security context, using the
 * user name as salt. It writes user, plain password and encoded value, tab-separated, to the input
 * path with ".encrypted.txt" appended.
 */
package com.core.cbx.security;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.encoding.PasswordEncoder;

public final class PasswordGenerator {

    private static final CNTLogger logger = LogFactory.getLogger(PasswordGenerator.class);

    private PasswordGenerator() {
    }

    public static void main(String[] args) throws IOException {
        ApplicationContext app = null;
        // If the context cannot load, the process exits with status -1.
        try {
            app = new FileSystemXmlApplicationContext("classpath:spring/security-context.xml");
        } catch (Exception e) {
            logger.error("Exception: ", "Exception In PasswordGenerator.java ", e);
            System.exit(-1);
        }

        String path = "c:/temp/password.txt";

        // The first argument, when given, replaces the default input path.
        if (args.length > 0) {
            path = args[0];
        }

        File inFile = new File(path);
        // A missing input file ends the run without writing output.
        if (!inFile.exists()) {
            return;
        }


        PasswordEncoder encoder = (PasswordEncoder) app.getBean("passwordEncoder");
        LineIterator lineIterator = FileUtils.lineIterator(inFile);
        StringBuilder out = new StringBuilder();
        while (lineIterator.hasNext()) {
            // StringUtils.split treats commas and tabs as separators and drops empty tokens.
            // "alice,secret" gives user alice, while "secret" alone gives a null user, written as
            // "null"; other field counts are skipped.
            String[] fields = StringUtils.split(lineIterator.next(), ",\t");
            if (!(fields.length == 1 || fields.length == 2)) {
                continue;
            }

            String userName = null;
            String password = null;

            if (fields.length == 1) {
                password = fields[0];
            } else if (fields.length == 2) {
                userName = fields[0];
                password = fields[1];
            }

            String encryptedPwd = encoder.encodePassword(password, userName);
            out.append(userName).append("\t").append(password).append("\t").append(encryptedPwd).append("\n");
        }

        File outFile = new File(path + ".encrypted.txt");
        // Written without an explicit charset, so the platform default encoding is used.
        FileUtils.writeStringToFile(outFile, out.toString());
    }
}
