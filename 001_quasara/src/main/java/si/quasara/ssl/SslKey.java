/*
 * Loads a PKCS#12 key store once and keeps the store, its password and the alias of the first key
 * entry. The certificate, private key, description and SSL context all read through that alias and
 * password. JDK reading errors are wrapped in SigningException, with two exceptions. A wrong
 * password reaches the constructor's caller as the unchecked BadPasswordException. Failures while
 * building the SSL context surface as RuntimeException.
 */
package si.quasara.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A client key and its certificate, read from a PKCS#12 store.
 */
public class SslKey {

    private final KeyStore keyStore;
    private final char[] password;
    /**
     * The alias of the key entry found at load time; every getter looks entries up by it.
     */
    private final String alias;

    /**
     * A wrong password throws BadPasswordException; a store without a private key throws
     * SigningException.
     */
    public SslKey(InputStream pkcs12, String password) throws IOException, SigningException {
        // A null password becomes an empty char array, so load and the key reads always get a
        // non-null array.
        this.password = password == null ? new char[0] : password.toCharArray();
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(pkcs12, this.password);
            alias = findKeyAlias(keyStore);
        } catch (IOException e) {
            // A wrong password is recognised by an IOException whose cause is an
            // UnrecoverableKeyException. Any other IOException, such as an unreadable stream, is
            // rethrown unchanged.
            if (e.getCause() instanceof java.security.UnrecoverableKeyException) {
                throw new BadPasswordException("Bad password for the key store", e);
            }
            throw e;
        } catch (GeneralSecurityException e) {
            throw new SigningException("The key store could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first alias in enumeration order that holds a key entry. Certificate-only
     * entries are skipped, and if the store has several keys, only the first is ever used.
     */
    private static String findKeyAlias(KeyStore keyStore) throws GeneralSecurityException, SigningException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String candidate = aliases.nextElement();
            if (keyStore.isKeyEntry(candidate)) {
                return candidate;
            }
        }
        throw new SigningException("The key store holds no private key");
    }

    public X509Certificate getCertificate() throws SigningException {
        try {
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (GeneralSecurityException e) {
            throw new SigningException(e.getMessage(), e);
        }
    }

    public PrivateKey getPrivateKey() throws SigningException {
        try {
            // The store's password is reused as the key entry's password.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (GeneralSecurityException e) {
            throw new SigningException(e.getMessage(), e);
        }
    }

    /**
     * The certificate's subject, issuer and expiry, for showing in settings.
     */
    public String getKeyDescription() throws SigningException {
        X509Certificate certificate = getCertificate();
        return certificate.getSubjectX500Principal().getName() + ", " + certificate.getIssuerX500Principal().getName()
                + ", " + certificate.getNotAfter();
    }

    /**
     * An SSL context that presents this key to the server; the server is checked against the
     * default trust store.
     */
    public SSLContext createSslContext() {
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make the context fall back to the
            // default trust store and the default randomness.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
