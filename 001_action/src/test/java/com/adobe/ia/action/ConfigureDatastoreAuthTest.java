/*
 * Tests the datastore authentication install action against a temporary install directory holding
 * config/application.properties and config/seed.properties. Each test runs the action through an
 * InstallerProxy built from installer variables and then reads the properties file back from disk.
 * The shared fields point at the two files that the @Before method recreates for every test.
 */
package com.adobe.ia.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against each part: 002_action's pom points its test sources here. Expected passwords were
 * computed apart from this code with openssl (AES-128-CBC, zero IV, Base64).
 */
public class ConfigureDatastoreAuthTest
{
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so files written in
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File appProps;
    private File seedProps;

    /**
     * The folder root becomes USER_INSTALL_DIR in install, so the action finds these files under
     * its config directory.
     */
    @Before
    public void layOutInstallDir() throws Exception
    {
        File config = folder.newFolder("config");
        appProps = new File(config, "application.properties");
        seedProps = new File(config, "seed.properties");
        write(appProps, "server.port=8080\n");
        write(seedProps, "seed=abc\n");
    }

    @Test
    public void passwordEnablesAuthenticationAndKeepsOtherEntries() throws Exception
    {
        install("1", "s3cret");
        Properties props = load();
        // server.port surviving shows that the action merges its entries into the existing file
        // rather than replacing it.
        assertEquals("8080", props.getProperty("server.port"));
        assertEquals("true", props.getProperty("datastore.authentication"));
        assertEquals("elastic", props.getProperty("datastore.username"));
        // The expected value is fixed Base64 ciphertext, so any change to key, padding or charset
        // handling breaks this assertion.
        assertEquals("twb9BJGsu7T3A1s/onI7hk==", props.getProperty("datastore.password"));
    }

    @Test
    public void keyKeepsFirstSixteenSeedBytesAndPasswordIsEncryptedUntrimmed() throws Exception
    {
        // The spaces around the password are kept, so this ciphertext differs from the one for the
        // trimmed text.
        install("1", " pass word ");
        assertEquals("To6BCc8NJPECTArzg0A5RL==", load().getProperty("datastore.password"));

        // The seed now has more than sixteen bytes, so the expected value only matches if the key
        // uses just the first sixteen.
        write(seedProps, "seed=0123456789abcdefXYZ\n");
        install("1", "s3cret");
        assertEquals("DXCTg+KhhJK1T2UB0e61Mm==", load().getProperty("datastore.password"));
    }

    @Test
    public void blankPasswordDisablesAuthentication() throws Exception
    {
        // The second pass runs over the file the first pass wrote, so it also checks that a rerun
        // leaves no password entry behind.
        for (String blank : new String[] {"", "   "})
        {
            install("1", blank);
            Properties props = load();
            assertEquals("false", props.getProperty("datastore.authentication"));
            assertFalse(props.containsKey("datastore.password"));
        }
    }

    @Test
    public void otherThanPmtLeavesFileUntouched() throws Exception
    {
        byte[] before = Files.readAllBytes(appProps.toPath());
        install("0", "s3cret");
        assertArrayEquals(before, Files.readAllBytes(appProps.toPath()));
    }

    @Test
    public void missingSeedOrFileFailsInstallAndLeavesFileUnchanged() throws Exception
    {
        byte[] before = Files.readAllBytes(appProps.toPath());
        // An empty seed value and then a missing seed file must each fail before
        // application.properties is touched.
        write(seedProps, "seed=\n");
        assertFails();
        assertTrue(seedProps.delete());
        assertFails();
        assertArrayEquals(before, Files.readAllBytes(appProps.toPath()));

        write(seedProps, "seed=abc\n");
        // With the properties file gone, the action must fail rather than create it.
        assertTrue(appProps.delete());
        assertFails();
        assertFalse(appProps.exists());
    }

    /**
     * Passes only on FatalInstallException; any other exception propagates and fails the calling
     * test.
     */
    private void assertFails() throws Exception
    {
        try
        {
            install("1", "s3cret");
            fail("expected FatalInstallException");
        }
        catch (FatalInstallException expected)
        {
        }
    }

    private void install(String installPmt, String password) throws Exception
    {
        Map<String, String> variables = new HashMap<>();
        variables.put("INSTALL_PMT", installPmt);
        variables.put("USER_INSTALL_DIR", folder.getRoot().getPath());
        variables.put("DATASTORE_ES_PASSWORD", password);
        new ConfigureDatastoreAuth().install(new InstallerProxy(variables));
    }

    private Properties load() throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(appProps))
        {
            props.load(in);
        }
        return props;
    }

    private static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
