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
 * Custom code action that configures datastore authentication in application.properties.
 * <p>
 * It reads the installer-supplied datastore password ($DATASTORE_ES_PASSWORD$), encrypts it with
 * AES keyed off the {@code seed} stored in {@code config/seed.properties}, and writes
 * {@code datastore.authentication=true}, {@code datastore.username=elastic} and the encrypted
 * {@code datastore.password} into {@code application.properties}.
 * <p>
 * If no password is supplied, authentication is switched off instead and
 * {@code datastore.authentication=false} is written.
 * <p>
 * <b>Fail-fast:</b> if a password <em>was</em> supplied but cannot be encrypted (e.g. the seed file
 * is missing or unreadable), the action throws {@link FatalInstallException} and aborts the install
 * rather than silently leaving authentication disabled while a password was supplied.
 * <p>
 * The action only runs when $INSTALL_PMT$ is "1".
 */
public class ConfigureDatastoreAuth extends CustomCodeAction {

    private static final String ES_USERNAME = "elastic";
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final char PAD_CHAR = '#';

    public String getInstallStatusMessage() {
        return "Configuring datastore connection...";
    }

    public String getUninstallStatusMessage() {
        return null;
    }

    public void install(InstallerProxy installer) throws InstallException {
        // Only configure when $INSTALL_PMT$ is "1"
        String installPmt = installer.substitute("$INSTALL_PMT$");
        if (!"1".equals(installPmt)) {
            return;
        }

        String installDir = installer.substitute("$USER_INSTALL_DIR$");
        String esPassword = installer.substitute("$DATASTORE_ES_PASSWORD$");
        
        // Config/application.properties
        String appPropsFile = installDir + File.separator + "config" + File.separator + "application.properties";

        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(appPropsFile)) {
                props.load(fis);
            }

            if (esPassword != null && !esPassword.trim().isEmpty()) {
                String seedFile = installDir + File.separator + "config" + File.separator + "seed.properties";
                String encrypted = encryptPassword(esPassword, seedFile);
                if (encrypted == null) {
                    // A real password was supplied but could not be encrypted (most likely the seed
                    // file is missing or unreadable). Fail the install fast with a clear message
                    // instead of leaving datastore.authentication=false while a password exists.
                    throw new FatalInstallException("Could not encrypt the datastore password (missing or empty seed at "
                            + seedFile + "); refusing to leave datastore authentication disabled.");
                } else {
                    props.setProperty("datastore.authentication", "true");
                    props.setProperty("datastore.username", ES_USERNAME);
                    props.setProperty("datastore.password", encrypted);
                }
            } else {
                // No password supplied: disable datastore authentication.
                props.setProperty("datastore.authentication", "false");
            }

            try (FileOutputStream fos = new FileOutputStream(appPropsFile)) {
                // note that the store method will also write timestamp in comments
                props.store(fos, null);
            }
        } catch (InstallException ie) {
            // Re-throw install/fatal errors as-is (e.g. FatalInstallException above).
            throw ie;
        } catch (Exception e) {
            System.err.println("ConfigureDatastoreAuth: failed to update application.properties: "
                    + e.getMessage());
            e.printStackTrace();
            throw new FatalInstallException("Failed to configure datastore authentication in application.properties: " + e.getMessage());
        }
    }

    public void uninstall(UninstallerProxy uninstaller) throws InstallException {
        // No action required on uninstall
    }

    /**
     * Encrypts the datastore password.
     * Reads the seed from config/seed.properties and generates the AES key accordingly.
     * Returns null if the seed is missing or empty, or if encryption fails.
     */
    private String encryptPassword(String password, String seedFilePath) {
        try {
            
            // Read the seed from seed.properties
            Properties prop = new Properties();
            try (FileInputStream fis = new FileInputStream(seedFilePath)) {
                prop.load(fis);
            }

            String seed = prop.getProperty("seed");
            if (seed == null || seed.isEmpty()) {
                return null;
            }

            // Generate AES key from seed
            String aesKey = generateAesKey(seed);

            // Encrypt the password
            return encrypt(password, aesKey);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generates a 128-bit AES key from the seed string, with '#' padding.
     */
    private String generateAesKey(String seed) {
        byte[] seedBytes = seed.getBytes(StandardCharsets.UTF_8);
        int seedLen = seedBytes.length;
        seedBytes = Arrays.copyOf(seedBytes, 16);
        // Pad with '#' (35) to 16 bytes
        for (int i = seedLen; i < 16; i++) {
            seedBytes[i] = PAD_CHAR;
        }
        SecretKey secretKey = new SecretKeySpec(seedBytes, "AES");
        // Return as a string for the encrypt step
        return new String(secretKey.getEncoded(), StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a plain-text string with AES/CBC/PKCS5Padding, returns Base64-encoded ciphertext.
     *   - Key bytes from the key string (UTF-8)
     *   - IV is 16 zero bytes (new IvParameterSpec(new byte[16]))
     *   - Result Base64-encoded with Base64.getEncoder().encode()
     */
    private String encrypt(String plainText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        SecretKey secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.getEncoder().encode(encrypted), StandardCharsets.UTF_8);
    }
}
