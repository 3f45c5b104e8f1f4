/*
 * Keeps a CA truststore, its checksum and its password as files under keystores, resolved against
 * the working directory, and makes the JVM use that store for TLS. update checks a received
 * CertPack against its own checksum before it overwrites the three files. setGlobally then points
 * the standard javax.net.ssl system properties at the stored file. createSSLContext builds an
 * equivalent context directly from the file.
 */
package si.quasara.blagajna.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.common.util.FileUtils;

public class CaTrustStoreManager {

    private static final Logger LOG = Logger.getLogger(CaTrustStoreManager.class);

    private static final String TRUSTSTORE_PATH = "keystores/cacerts.jks";
    private static final File TRUSTSTORE_FILE = new File(TRUSTSTORE_PATH);
    private static final File TRUSTSTORE_CHECKSUM_FILE = new File("keystores/cacerts.md5");
    private static final File TRUSTSTORE_PASSWORD_FILE = new File("keystores/cacerts.password");

    private static CaTrustStoreManager instance;

    private CaTrustStoreManager() {
        // Private constructor
    }

    public static CaTrustStoreManager getInstance() {

        if (instance == null)
            instance = new CaTrustStoreManager();

        return instance;
    }

    /**
     * Returns null when no checksum has been stored yet. Otherwise it returns the stored value
     * with surrounding whitespace removed.
     */
    public String getChecksum() throws IOException {
        if (!TRUSTSTORE_CHECKSUM_FILE.exists())
            return null;
        return FileUtils.readFile(TRUSTSTORE_CHECKSUM_FILE).trim();
    }

    private String getPassword() throws IOException {
        if (!TRUSTSTORE_PASSWORD_FILE.exists())
            return "";
        return FileUtils.readFile(TRUSTSTORE_PASSWORD_FILE).trim();
    }

    public boolean hasTruststore() {
        return TRUSTSTORE_FILE.exists();
    }

    public void update(CertPack newStore) throws IOException {

        // A null or empty pack leaves the current files untouched.
        if (newStore == null || newStore.isEmpty())
            return;

        LOG.info("Updating local truststore...");

        // Calculate the checksum of the new store and check it.
        String calculatedChecksum = FileUtils.calculateChecksum(newStore.getChecksum().getAlgorithm().name(),
                new ByteArrayInputStream(newStore.getCertFile()));

        // The hash is computed over the raw certificate bytes, using the algorithm the pack names.
        // On a mismatch nothing is written, so the previous truststore stays in place.
        if (!calculatedChecksum.equals(newStore.getChecksum().getValue())) {
            LOG.error("Checksum mismatch. Truststore not updated.");
            return;
        }

        // Save the new truststore as a file.
        FileUtils.writeStreamToFile(new ByteArrayInputStream(newStore.getCertFile()), TRUSTSTORE_FILE);
        // Save the checksum.
        FileUtils.writeToFile(TRUSTSTORE_CHECKSUM_FILE, newStore.getChecksum().getValue(), true);
        // Save the password.
        FileUtils.writeToFile(TRUSTSTORE_PASSWORD_FILE, newStore.getPassword(), true);

        LOG.info("Local truststore updated.");
    }

    public void setGlobally() throws IOException {

        if (!hasTruststore()) {
            LOG.error("Truststore not found. Can not set globally.");
            return;
        }

        // The default SSL context reads these properties when it is first created, so this call
        // takes effect only if it runs before any TLS use initialises that context.
        setTrustStoreUsingSystemProps();

        LOG.info("Truststore set globally.");
    }

    private void setTrustStoreUsingSystemProps() throws IOException {

        // Set system properties for javax.net.ssl.trustStore
        System.setProperty("javax.net.ssl.trustStore", TRUSTSTORE_PATH);
        // The password is read from its file at this moment, so a later update does not change the
        // property until this method runs again.
        System.setProperty("javax.net.ssl.trustStorePassword", getPassword());
    }

    private void setTrustStoreProgrammatically() {

        try {
            SSLContext sslContext = createSSLContext();
            // Replaces the JVM-wide default context. Any failure, including a missing or
            // unreadable store, is logged instead of thrown.
            SSLContext.setDefault(sslContext);
            System.out.println("SSLContext successfully set.");
        } catch (Exception e) {
            LOG.error("Error setting truststore globally.", e);
        }
    }

    private SSLContext createSSLContext() throws Exception {

        // Load the truststore
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream trustStoreStream = new FileInputStream(TRUSTSTORE_FILE)) {
            trustStore.load(trustStoreStream, getPassword().toCharArray());
        }

        // Create TrustManager
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        // Create SSLContext
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented, and null randomness selects
        // the default source, so only server trust comes from the loaded store.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        return sslContext;
    }
}
