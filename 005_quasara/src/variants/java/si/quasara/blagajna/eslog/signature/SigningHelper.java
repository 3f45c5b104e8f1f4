/*
 * Loads an RSA key and certificate from a password-protected PKCS#12 file and uses them to sign
 * raw strings or to embed an XML signature with XAdES-style qualifying properties into a document.
 * The constructor creates the key store and the SHA1withRSA signer, then loads the file and picks
 * the alias, so every getter and signing method relies on construction having succeeded.
 * signXmlDocument builds SignedInfo, KeyInfo holding the certificate, and an object carrying
 * signing time, certificate digest and issuer serial. It then attaches the signature under the
 * first IzdaniRacunEnostavni element.
 */
package si.quasara.blagajna.eslog.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import si.quasara.fiscalisation.cro.BadPasswordException;
import si.quasara.fiscalisation.cro.SigningException;

public class SigningHelper {
	
	/**
	 * Formats local time to whole seconds with no zone offset; used for SigningTime.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * The signed reference is #data, so the document must carry an element identified as data for
	 * the reference to resolve.
	 */
	public static final String SIGN_XML_ID = "data";
	
	private Signature signature;

	private KeyStore keyStore;
	
	private File cert;
	private String password;
	private String keyAlias;
	/**
	 * The public key comes from the certificate and the private key from the key entry; this stays
	 * null until initKeyPair succeeds.
	 */
	private KeyPair keyPair;

	private X509Certificate x509Certificate;
	
	public SigningHelper(File cert, String password) throws SigningException, IOException {
		this(cert, password, null);
	}
	
	public SigningHelper(File cert, String password, String keyAlias) throws SigningException, IOException {
		this.cert = cert;
		this.password = password;
		this.keyAlias = keyAlias;
		
		// initKeyStore must run before initKeyPair, which loads the file into that store and fills
		// keyAlias, keyPair and x509Certificate.
		initKeyStore();
		initSignature();
		initKeyPair();
	}
	
	private void initSignature() throws SigningException {
		try {
			signature = Signature.getInstance("SHA1withRSA");
		} catch (NoSuchAlgorithmException e) {
			throw new SigningException(e.getMessage(), e);
		}
	}
	
	
	private void initKeyStore() throws SigningException {
		try {
			keyStore = KeyStore.getInstance("pkcs12");
		} catch (KeyStoreException e) {
			throw new SigningException(e.getMessage(), e);
		}
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public PrivateKey getPrivateKey() {
		return keyPair.getPrivate();
	}

	public PublicKey getPublicKey() {
		return keyPair.getPublic();
	}
	
	public X509Certificate getX509Certificate() { return x509Certificate; }
	
	
	/**
	 * initSign is repeated on each call so the shared Signature starts fresh; the string is
	 * encoded with the platform default charset, and any failure is rethrown unchecked.
	 */
	public byte[] sign(String data) {
		try {
			signature.initSign(getPrivateKey());
			signature.update(data.getBytes());
			return signature.sign();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void initKeyPair() throws SigningException, IOException {
		Key key;

		FileInputStream inputStream = new FileInputStream(cert);
		try {
			// The store password also unlocks the key entry below.
			keyStore.load(inputStream, password.toCharArray());
			// With no alias given, the first one is taken and a store holding more than one is
			// rejected. An empty store makes nextElement throw, which the catch below wraps as
			// SigningException. The multi-alias SigningException is also caught there and
			// rewrapped with the same message.
			if( keyAlias == null || keyAlias.isEmpty() ) {
				Enumeration<String> aliases = keyStore.aliases();
				keyAlias = aliases.nextElement();
				if( aliases.hasMoreElements() )
					throw new SigningException("Key store file contains more than one alias and specific alias is not defined.", new RuntimeException());
			}

			key = keyStore.getKey(keyAlias, password.toCharArray());
			x509Certificate = (X509Certificate) keyStore.getCertificate(keyAlias);
			PublicKey publicKey = x509Certificate.getPublicKey();
			keyPair = new KeyPair(publicKey, (PrivateKey) key);
		}
		catch (Exception e) {
			// a wrong password surfaces as an IOException caused by BadPaddingException
			if( e instanceof IOException && e.getCause() != null && e.getCause() instanceof BadPaddingException ) {
				throw new BadPasswordException();
			}
			// Any other failure, such as an unknown alias yielding a null certificate and then a
			// NullPointerException, becomes a SigningException.
			throw new SigningException(e.getMessage(), e);
		}
		finally {
			inputStream.close();
		}
	}
	
	
	public void signXmlDocument(Document document) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyException, TransformerException, ParserConfigurationException, IOException, SAXException, CertificateEncodingException {
		// The signature element is appended as the last child of the first IzdaniRacunEnostavni
		// element; if there is none, item(0) is null and the DOMSignContext constructor throws
		// NullPointerException.
		DOMSignContext domSignContext = new DOMSignContext(getPrivateKey(),  document.getElementsByTagName("IzdaniRacunEnostavni").item(0));
		
		//It is an entity that is used for generating xml signatures
		XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
		
		//Creating reference to the signed data element, digested with SHA-1
		Reference ref = signatureFactory.newReference("#" + SIGN_XML_ID, signatureFactory.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), null, null, null);
		
		//Setting the type of canonicalization algorithm and the type of algorithm that 
		//will be used to sign signedInfo element
		//in our example it will be: http://www.w3.org/2000/09/xmldsig#rsa-sha1
		SignedInfo signedInfo = signatureFactory.newSignedInfo
			(signatureFactory.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#",
                    (C14NMethodParameterSpec) null),signatureFactory.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),
                    Collections.singletonList(ref));
		//KeyInfo object contains information needed to verify a signature and its authenticity. 
		//Certificate is placed to verify signature on.
		KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
		X509Data data = getX509Data(keyInfoFactory);
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(data));
		
		//Object holding the XAdES qualifying properties
		XMLObject xmlObject = getDsObject(signatureFactory, document);
		
		//Signature with a fixed id so that QualifyingProperties can target it
		XMLSignature xmlSignature = signatureFactory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(xmlObject), "SignatureId", null);
		
		// Digests the #data target, canonicalizes and signs SignedInfo with the private key, and
		// writes the Signature element into the context parent.
		xmlSignature.sign(domSignContext);
	}
	
	private XMLObject getDsObject(XMLSignatureFactory signatureFactory, Document doc) throws ParserConfigurationException, CertificateEncodingException, NoSuchAlgorithmException {
		// QualifyingProperties
		Element qualifyingProperties = doc.createElementNS("http://uri.etsi.org/01903/v1.1.1#", "QualifyingProperties");
		// Target must equal the Id passed to newXMLSignature, SignatureId, to tie these properties
		// to that signature.
		qualifyingProperties.setAttribute("Target", "SignatureId");
		
		// SignedSignatureProperties
		Element signedSignatureProperties = doc.createElement("SignedSignatureProperties");
		Element signedProperties = doc.createElement("SignedProperties");
		signedProperties.setAttribute("Id", "SignedPropertiesId");
		
		X509Certificate cert = getX509Certificate();
		
		Element signingTime = (Element) signedSignatureProperties.appendChild(doc.createElement("SigningTime"));
		signingTime.setTextContent(DATE_FORMAT.format(new Date()));
		
		Node signingCertificate = signedSignatureProperties.appendChild(doc.createElement("SigningCertificate"));
		Node cert0 = signingCertificate.appendChild(doc.createElement("Cert"));
		Node certDigest2 = cert0.appendChild(doc.createElement("CertDigest"));
		
		// certificate digest: base64 of the SHA-1 of the encoded certificate
		Element digestMethod2 = doc.createElement("DigestMethod");
		digestMethod2.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
		certDigest2.appendChild(digestMethod2);
		Element digestValue2 = (Element) certDigest2.appendChild(doc.createElement("DigestValue"));
		// DigestValue holds getThumbPrint's base64 SHA-1 of the DER-encoded certificate.
		digestValue2.setTextContent(getThumbPrint(cert));
		
		
		Node issuerSerial2 = cert0.appendChild(doc.createElement("IssuerSerial"));
		
		Element issuerName2 = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
		issuerName2.setTextContent(String.valueOf(cert.getIssuerDN().getName()));
		issuerSerial2.appendChild(issuerName2);
		Element serialNumber2 = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
		// The serial number is written as a decimal BigInteger string, e.g. 255 rather than ff.
		serialNumber2.setTextContent(String.valueOf(cert.getSerialNumber()));
		issuerSerial2.appendChild(serialNumber2);
		
		
		Node  signaturePolicyIdentifier = signedSignatureProperties.appendChild(doc.createElement("SignaturePolicyIdentifier"));
		signaturePolicyIdentifier.appendChild(doc.createElement("SignaturePolicyImplied"));
				
		// appendChild returns the appended node, so this nests SignedSignatureProperties inside
		// SignedProperties inside QualifyingProperties.
		qualifyingProperties.appendChild(signedProperties).appendChild(signedSignatureProperties);
        // DOMStructure lets the prebuilt DOM element be marshalled as the content of a single
        // ds:Object.
        return signatureFactory.newXMLObject(Collections.singletonList(new DOMStructure(qualifyingProperties)), null, null, null);
    }
	
	/**
	* Gets X509Data object.
	* @return X509Data object.
	*/
	private X509Data getX509Data(KeyInfoFactory keyInfoFactory) {
		X509Certificate cert = getX509Certificate();
		
		// Holds only the signer certificate, with no chain.
		List<Object> list = new ArrayList<Object>();
		list.add(cert);
		return keyInfoFactory.newX509Data(list);
	}
	
	
	
	/**
	 * SHA-1 yields 20 bytes, which base64 turns into 28 characters ending in one '=', since 20 =
	 * 6*3 + 2.
	 */
	public static String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {   
		MessageDigest md = MessageDigest.getInstance("SHA-1");   
		byte[] der = cert.getEncoded();   
		md.update(der);   
		byte[] digest = md.digest();
		return Base64.encodeBase64String(digest);
	}
	
	private List<Object> getTransformers(XMLSignatureFactory signatureFactory) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// Lists enveloped-signature removal followed by inclusive C14N, in that order, as
		// transforms for a reference.
		List<Object> transformers = new ArrayList<Object>();
	    transformers.add(signatureFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null));
	    transformers.add(signatureFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec) null));
	    return transformers;
	}
}
