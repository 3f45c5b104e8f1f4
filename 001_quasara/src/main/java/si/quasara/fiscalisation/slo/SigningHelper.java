/*
 * Loads a PKCS#12 key store from a stream, takes the first alias holding a private key, and keeps
 * that key with its X.509 certificate. Before the constructor returns, it checks that the
 * certificate is valid at the current time and that its subject names the given tax number, so an
 * instance exists only for a usable certificate. Afterwards sign uses the stored key for every
 * signature. The getters hand out the key store and password so other code can open the same
 * store.
 */
package si.quasara.fiscalisation.slo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The fiscalisation certificate (PKCS#12) of the tax payer: signs ZOI codes and requests, and
 * authenticates the TLS connection to the fiscal service.
 */
public class SigningHelper {
	private final KeyStore keyStore;
	private final char[] password;
	private final PrivateKey privateKey;
	private final X509Certificate x509Certificate;

	/**
	 * The stream opened here is closed by the delegated constructor's finally block, including
	 * when loading fails.
	 */
	public SigningHelper(File cert, String password, long taxNumber) throws IOException, CertificateValidityTimeBoundaryException {
		this(new FileInputStream(cert), password, taxNumber);
	}

	/**
	 * The stream is closed here. The certificate must be valid now and issued to the given tax number.
	 */
	public SigningHelper(InputStream cert, String password, long taxNumber) throws IOException, CertificateValidityTimeBoundaryException {
		// A null password becomes an empty char array, so load and getKey always receive an array.
		this.password = password == null ? new char[0] : password.toCharArray();
		try {
			keyStore = KeyStore.getInstance("PKCS12");
			try {
				keyStore.load(cert, this.password);
			} catch (IOException e) {
				// A wrong password arrives as an IOException whose cause is
				// UnrecoverableKeyException. It is rethrown as BadPasswordException so callers can
				// tell it apart, and any other IOException propagates unchanged.
				if (e.getCause() instanceof UnrecoverableKeyException) {
					throw new BadPasswordException(e.getMessage(), e);
				}
				throw e;
			} finally {
				cert.close();
			}
			String alias = findKeyAlias();
			// The key entry is opened with the same password as the store. The casts assume the
			// entry holds a private key and an X.509 certificate.
			privateKey = (PrivateKey) keyStore.getKey(alias, this.password);
			x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
		} catch (GeneralSecurityException e) {
			throw new SigningException(e.getMessage(), e);
		}
		try {
			// checkValidity compares against the current time. Either failure is reported with
			// both validity bounds so the message can show the range.
			x509Certificate.checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new CertificateValidityTimeBoundaryException("Certificate is valid from " + x509Certificate.getNotBefore()
					+ " to " + x509Certificate.getNotAfter() + ".", x509Certificate.getNotBefore(), x509Certificate.getNotAfter());
		}
		String subject = x509Certificate.getSubjectDN().getName();
		// The word boundaries demand the whole number. For tax number 12345678, a subject
		// containing 12345678 matches, but one containing only 123456789 does not.
		if (!subject.matches(".*\\b" + taxNumber + "\\b.*")) {
			throw new SigningException("Certificate " + subject + " is not issued to tax number " + taxNumber + ".");
		}
	}

	/**
	 * Returns the first alias, in enumeration order, that is a key entry. Certificate-only entries
	 * are skipped, and a store with no key entry fails.
	 */
	private String findKeyAlias() throws GeneralSecurityException {
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new SigningException("Certificate file holds no private key.");
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Returns the stored array itself, the same one used to open the store and the key.
	 */
	public char[] getPassword() {
		return password;
	}

	/**
	 * SHA256withRSA signature of the UTF-8 bytes of the data.
	 */
	public byte[] sign(String data) {
		try {
			// A new Signature is created on each call, so calls share no signing state.
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(data.getBytes("UTF-8"));
			return signature.sign();
		} catch (GeneralSecurityException | IOException e) {
			throw new SigningException(e.getMessage(), e);
		}
	}
}
