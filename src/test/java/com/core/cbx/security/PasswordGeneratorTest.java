package com.core.cbx.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The passwords PasswordGenerator writes are the ones the login accepts.
 */
public class PasswordGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
    }

    @AfterClass
    public static void tearDown() {
        AuthenticationUtil.logout();
    }

    @Test
    public void theGeneratedPasswordOfAUserLogsIn() throws Exception {
        File in = folder.newFile("password.txt");
        Files.write(in.toPath(), "system,generated-secret\n".getBytes(StandardCharsets.UTF_8));

        PasswordGenerator.main(new String[] {in.getPath()});

        List<String> out = Files.readAllLines(new File(in.getPath() + ".encrypted.txt").toPath(),
                StandardCharsets.UTF_8);
        assertEquals(1, out.size());
        String[] fields = out.get(0).split("\t");
        assertEquals("system", fields[0]);
        LoginTestSupport.setPassword("system", fields[2]);

        AuthenticationUtil.login("system", "generated-secret");
        assertTrue(AuthenticationUtil.checkLogin());
    }
}
