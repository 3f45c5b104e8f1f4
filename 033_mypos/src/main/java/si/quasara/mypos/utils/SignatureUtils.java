package si.quasara.mypos.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * SHA256withRSA signatures of the requests, with the terminal owner's private key, and checks of
 * the responses, with the service's public key. Both keys are read once from resources beside this
 * class (Base64 of the PKCS#8 and X.509 encoded keys), which each installation supplies.
 */
public class SignatureUtils {

	public static final String ALGORITHM = "SHA256withRSA";
	public static final String CHARSET = "UTF-8";
	public static final String PRIVATE_KEY_RESOURCE = "mypos-private.key";
	public static final String PUBLIC_KEY_RESOURCE = "mypos-public.pub";

	private static SignatureUtils instance;

	private final PrivateKey privateKey;
	private final PublicKey publicKey;

	private SignatureUtils() throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(readKey(PRIVATE_KEY_RESOURCE)));
		publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(readKey(PUBLIC_KEY_RESOURCE)));
	}

	public static synchronized SignatureUtils getInstance() {
		if (instance == null) {
			try {
				instance = new SignatureUtils();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Invalid myPOS keys", e);
			}
		}
		return instance;
	}

	public byte[] sign(String data) {
		try {
			Signature signer = Signature.getInstance(ALGORITHM);
			signer.initSign(privateKey);
			signer.update(data.getBytes(CHARSET));
			return signer.sign();
		} catch (UnsupportedEncodingException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot sign request", e);
		}
	}

	/**
	 * Throws SignatureException when the signature does not belong to the data.
	 */
	public void verifySignedData(String signedData, byte[] signature) throws UnsupportedEncodingException, GeneralSecurityException {
		Signature verifier = Signature.getInstance(ALGORITHM);
		verifier.initVerify(publicKey);
		verifier.update(signedData.getBytes(CHARSET));
		if (signature == null || !verifier.verify(signature)) {
			throw new SignatureException("Invalid signature");
		}
	}

	private static byte[] readKey(String resource) {
		try (InputStream in = SignatureUtils.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("Missing resource " + resource);
			}
			return Base64.getMimeDecoder().decode(in.readAllBytes());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resource, e);
		}
	}
}
