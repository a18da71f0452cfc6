/*
 * Reads installer variables, loads the existing application.properties, sets its datastore
 * authentication keys and writes all the keys back to the same file. install drives the flow: it
 * checks the PMT flag, then calls encryptPassword, which loads the seed, pads it to a 16-byte key
 * through generateAesKey and passes that key to encrypt, which returns AES-CBC output in Base64.
 * install turns every failure into a FatalInstallException, while encryptPassword signals failure
 * only by returning null.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Configures the datastore password for the server.
 * - Runs only when PMT is selected (INSTALL_PMT=1); otherwise it does nothing.
 * - With a non-empty datastore password: writes datastore.authentication, datastore.username and an
 *   AES-encrypted datastore.password to application.properties using the seed at config/seed.properties.
 * - With an empty datastore password: writes datastore.authentication=false.
 * - A missing/empty seed or a failed read/write ABORTS the install (FatalInstallException) rather than
 *   silently leaving datastore authentication disabled.
 */
public class ConfigureDatastoreAuth extends CustomCodeAction
{
    /**
     * Written only beside an encrypted password; a blank password leaves this key as it was.
     */
    private static final String ES_USERNAME = "elastic";
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * Fills the key out to 16 bytes when the seed is shorter.
     */
    private static final char PAD_CHAR = '#';

    @Override
    public String getInstallStatusMessage()
    {
        return "Configuring datastore connection...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        // A null message goes with uninstall, which does nothing.
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void install(InstallerProxy ip) throws InstallException
    {
        // Any value other than the exact string "1", such as "true" or " 1", skips all work.
        String installPmt = ip.substitute("$INSTALL_PMT$");
        if (!"1".equals(installPmt))
        {
            // Only applies when PMT is being installed.
            return;
        }

        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String esPassword = ip.substitute("$DATASTORE_ES_PASSWORD$");
        // The same path is read and then rewritten, so the file must already exist or the read
        // throws and the install fails.
        String appPropsFile = installDir + File.separator + "config" + File.separator + "application.properties";

        // Everything is inside ONE try: any failure is reported loudly and FAILS the install, so
        // datastore authentication can never be left silently disabled.
        try
        {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(appPropsFile))
            {
                // Existing keys are loaded first so unrelated settings survive the rewrite, though
                // store later drops the file's own comments and key order.
                props.load(fis);
            }

            // A whitespace-only password counts as blank, but a non-blank one is encrypted as
            // given, surrounding spaces included.
            if (esPassword != null && !esPassword.trim().isEmpty())
            {
                // Hard precondition: the seed must already exist at this point.
                String seedFile = installDir + File.separator + "config" + File.separator + "seed.properties";
                String encrypted = encryptPassword(esPassword, seedFile);
                // Null covers a missing file, a missing or empty seed key and any encryption error
                // alike.
                if (encrypted == null)
                {
                    throw new FatalInstallException(
                        "Could not encrypt the datastore password (missing or empty seed at "
                        + seedFile + "); refusing to leave datastore authentication disabled.");
                }
                props.setProperty("datastore.authentication", "true");
                props.setProperty("datastore.username", ES_USERNAME);
                props.setProperty("datastore.password", encrypted);
            }
            else
            {
                // Only the flag changes here; username and password keys already in the file stay
                // as they were.
                props.setProperty("datastore.authentication", "false");
            }

            try (FileOutputStream fos = new FileOutputStream(appPropsFile))
            {
                props.store(fos, null);
            }
        }
        catch (InstallException ie)
        {
            // Rethrown as is, so the specific message above is not wrapped by the generic handler
            // below.
            throw ie;
        }
        catch (Exception e)
        {
            // The cause and stack trace go to standard error before the install aborts.
            System.err.println("ConfigureDatastoreAuth: failed to update application.properties: " + e.getMessage());
            e.printStackTrace();
            throw new FatalInstallException(
                "Failed to configure datastore authentication in application.properties: " + e.getMessage());
        }
    }

    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
    {
    }

    private String encryptPassword(String password, String seedFilePath)
    {
        try
        {
            Properties prop = new Properties();
            try (FileInputStream fis = new FileInputStream(seedFilePath))
            {
                prop.load(fis);
            }
            String seed = prop.getProperty("seed");
            if (seed == null || seed.isEmpty())
            {
                return null;
            }
            String aesKey = generateAesKey(seed);
            return encrypt(password, aesKey);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private String generateAesKey(String seed)
    {
        byte[] seedBytes = seed.getBytes(StandardCharsets.UTF_8);
        int seedLen = seedBytes.length;
        // copyOf truncates or zero-fills to 16 bytes; for seed "abc" bytes 3 to 15 become '#',
        // giving "abc#############", and a 20-byte seed keeps only its first 16.
        seedBytes = Arrays.copyOf(seedBytes, 16);
        for (int i = seedLen; i < 16; i++)
        {
            seedBytes[i] = PAD_CHAR;
        }
        SecretKey secretKey = new SecretKeySpec(seedBytes, "AES");
        return new String(secretKey.getEncoded(), StandardCharsets.UTF_8);
    }

    private String encrypt(String plainText, String key) throws Exception
    {
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        // AES accepts only 16, 24 or 32-byte keys; any other length makes init throw, which
        // encryptPassword turns into null.
        SecretKey secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // PKCS5 padding rounds up to whole 16-byte blocks, so a 10-byte password gives 16 bytes
        // and 24 Base64 characters, and a 16-byte one gives 32 bytes and 44 characters.
        return new String(Base64.getEncoder().encode(encrypted), StandardCharsets.UTF_8);
    }
}
