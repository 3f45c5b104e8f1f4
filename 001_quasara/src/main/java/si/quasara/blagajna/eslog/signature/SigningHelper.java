/*
 * Loads an RSA private key and its X.509 certificate from a PKCS12 file, then uses them for
 * SHA1withRSA signatures of strings and for XML signatures placed inside invoice documents. The
 * constructor works in a fixed order: it creates an empty key store and a Signature engine, then
 * loads the file and fills keyPair and x509Certificate. The getters and both signing methods
 * depend on those fields. signXmlDocument combines a SignedInfo, a KeyInfo from getX509Data and a
 * qualifying-properties object from getDsObject, whose certificate digest comes from
 * getThumbPrint. Key store problems surface as SigningException, or as BadPasswordException when
 * the password is rejected.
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
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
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

public class SigningHelper {

    /**
     * Local time with no zone offset or fractional seconds; formats the SigningTime value.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * signXmlDocument references this value as "#data", so its single Reference covers the element
     * whose id is data.
     */
    public static final String SIGN_XML_ID = "data";

    /**
     * One engine per helper; sign re-initializes it with the private key on every call.
     */
    private Signature signature;
    private KeyStore keyStore;

    private File cert;
    private String password;
    /**
     * Alias of the entry to use; when null or empty, initKeyPair replaces it with the key store's
     * only alias.
     */
    private String keyAlias;

    /**
     * Pairs the certificate's public key with the private key of the same alias; set once by
     * initKeyPair during construction.
     */
    private KeyPair keyPair;
    private X509Certificate x509Certificate;

    /**
     * Uses the key store's single entry; construction fails if the file holds more than one alias.
     */
    public SigningHelper(File cert, String password) throws SigningException, IOException {
        this(cert, password, null);
    }

    /**
     * initKeyStore must run before initKeyPair, which loads the file into that key store. A
     * missing file throws IOException directly from FileInputStream, while failures during loading
     * become SigningException or BadPasswordException.
     */
    public SigningHelper(File cert, String password, String keyAlias) throws SigningException, IOException {
        this.cert = cert;
        this.password = password;
        this.keyAlias = keyAlias;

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

    /**
     * Creates an empty, unloaded PKCS12 key store; its contents arrive in initKeyPair.
     */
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

    /**
     * May return null if the alias holds only a certificate, because KeyStore.getKey returns null
     * for an entry without a key.
     */
    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /**
     * Encodes data with the platform default charset through String.getBytes(), so a verifier must
     * hash the same bytes. Any failure, including a null or unusable key, is rethrown as an
     * unchecked RuntimeException.
     */
    public byte[] sign(String data) {
        byte result[] = null;
        try {
            // initSign resets the engine, so each call signs only this data and nothing left over
            // from an earlier call.
            signature.initSign(getPrivateKey());
            signature.update(data.getBytes());
            result = signature.sign();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Loads the file, chooses the alias, and builds keyPair and x509Certificate. Example: a file
     * with aliases a and b and no keyAlias fails with the more-than-one-alias message; a file with
     * only a sets keyAlias to a.
     */
    private void initKeyPair() throws SigningException, IOException {

        FileInputStream inputStream = new FileInputStream(cert);
        try {
            // The same password unlocks the file here and the key entry below.
            keyStore.load(inputStream, password.toCharArray());

            if (keyAlias == null || keyAlias.isEmpty()) {
                Enumeration<String> aliases = keyStore.aliases();
                // On an empty key store nextElement throws NoSuchElementException, which the catch
                // below wraps in SigningException.
                keyAlias = aliases.nextElement();
                if (aliases.hasMoreElements()) {
                    // This exception is itself caught below and wrapped in a second
                    // SigningException that keeps the same message.
                    throw new SigningException("Key store file contains more than one alias and specific alias is not defined.", new RuntimeException());
                }
            }

            Key key = keyStore.getKey(keyAlias, password.toCharArray());

            // If the alias has no certificate, getPublicKey throws NullPointerException, which the
            // catch also wraps.
            x509Certificate = (X509Certificate) keyStore.getCertificate(keyAlias);
            PublicKey publicKey = x509Certificate.getPublicKey();

            keyPair = new KeyPair(publicKey, (PrivateKey) key); //TODO: check or wrap
        } catch (Exception e) {
            // Only an IOException caused by BadPaddingException becomes BadPasswordException;
            // every other failure becomes SigningException with the original as cause.
            if (e instanceof IOException) {
                if (e.getCause() != null) {
                    if (e.getCause() instanceof BadPaddingException) {
                        throw new BadPasswordException();
                    }
                }
            }
            throw new SigningException(e.getMessage(), e);

        } finally {
            // Runs whether loading succeeded or failed.
            inputStream.close();
        }
    }

    /**
     * The Signature element is appended as the last child of the first Invoice element. If the
     * document has no Invoice element, item(0) is null and DOMSignContext rejects it with
     * NullPointerException.
     */
    public void signXmlDocument(Document document) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyException, TransformerException, ParserConfigurationException, IOException, SAXException, CertificateEncodingException {

        DOMSignContext dsc = new DOMSignContext(getPrivateKey(), document.getElementsByTagName("Invoice").item(0));

        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");

        // One reference with a SHA-1 digest and no transforms; the element with id data must be
        // findable as an ID in the DOM, or signing cannot resolve it.
        Reference ref = signatureFactory.newReference("#" + SIGN_XML_ID,
                signatureFactory.newDigestMethod(DigestMethod.SHA1, null),
                null,
                null,
                null);

        // SignedInfo is canonicalized with exclusive C14N and signed with RSA-SHA1, the same
        // algorithm family as the engine used by sign.
        SignedInfo signedInfo = signatureFactory.newSignedInfo(
                signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                        (C14NMethodParameterSpec) null),
                signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(ref));

        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        // KeyInfo carries the full signing certificate, so a verifier can take the public key from
        // the signature itself.
        X509Data data = getX509Data(keyInfoFactory);
        KeyInfo ki = keyInfoFactory.newKeyInfo(Collections.singletonList(data));

        XMLObject object = getDsObject(signatureFactory, document);

        // The id SignatureId must equal the Target attribute set in getDsObject; that match ties
        // the qualifying properties to this signature.
        XMLSignature xmlSignature = signatureFactory.newXMLSignature(signedInfo, ki, Collections.singletonList(object), "SignatureId", null);

        // Computes the digest and the signature value, then inserts the Signature element into the
        // live document.
        xmlSignature.sign(dsc);
    }

    /**
     * Builds the qualifying-properties tree from elements owned by doc and wraps it as the
     * signature's Object. It holds the signing time, the signing certificate's SHA-1 thumbprint,
     * issuer name and serial number, and an implied signature policy.
     */
    private XMLObject getDsObject(XMLSignatureFactory signatureFactory, Document doc) throws ParserConfigurationException, CertificateEncodingException, NoSuchAlgorithmException {

        // Only this root and the two issuer-serial leaves are created with a namespace; the other
        // elements are created with createElement and have none.
        Element qualifyingProperties = doc.createElementNS("http://uri.etsi.org/01903/v1.1.1#", "QualifyingProperties");
        qualifyingProperties.setAttribute("Target", "SignatureId");

        Element signedSignatureProperties = doc.createElement("SignedSignatureProperties");
        Element signedProperties = doc.createElement("SignedProperties");
        signedProperties.setAttribute("Id", "SignedPropertiesId");

        X509Certificate cert = getX509Certificate();

        // The signing time is the current local time when this method runs.
        signedSignatureProperties.appendChild(doc.createElement("SigningTime")).setTextContent(DATE_FORMAT.format(new Date()));
        Node certNode = signedSignatureProperties.appendChild(doc.createElement("SigningCertificate")).appendChild(doc.createElement("Cert"));
        Node certDigest = certNode.appendChild(doc.createElement("CertDigest"));
        Element digestMethod = doc.createElement("DigestMethod");
        digestMethod.setAttribute("Algorithm", DigestMethod.SHA1);
        certDigest.appendChild(digestMethod);
        // DigestValue is the Base64 SHA-1 of the certificate's DER encoding, matching the SHA1
        // DigestMethod set just above.
        certDigest.appendChild(doc.createElement("DigestValue")).setTextContent(getThumbPrint(cert));

        Node issuerSerial = certNode.appendChild(doc.createElement("IssuerSerial"));
        // The issuer name is taken from getIssuerDN().getName(), and the serial number is written
        // in decimal by BigInteger.toString.
        issuerSerial.appendChild(doc.createElementNS(XMLSignature.XMLNS, "X509IssuerName")).setTextContent(String.valueOf(cert.getIssuerDN().getName()));
        issuerSerial.appendChild(doc.createElementNS(XMLSignature.XMLNS, "X509SerialNumber")).setTextContent(String.valueOf(cert.getSerialNumber()));
        signedSignatureProperties.appendChild(doc.createElement("SignaturePolicyIdentifier")).appendChild(doc.createElement("SignaturePolicyImplied"));
        // Nests SignedProperties and then SignedSignatureProperties under QualifyingProperties;
        // the signing time, certificate and policy elements already hang under the innermost one.
        qualifyingProperties.appendChild(signedProperties).appendChild(signedSignatureProperties);
        return signatureFactory.newXMLObject(Collections.singletonList(new DOMStructure(qualifyingProperties)), null, null, null);

    }

    /**
     * Wraps the one loaded certificate in an X509Data for the KeyInfo.
     */
    private X509Data getX509Data(KeyInfoFactory keyInfoFactory) {
        X509Certificate cert = getX509Certificate();
        List<Object> list = new ArrayList<Object>();
        list.add(cert);
        return keyInfoFactory.newX509Data(list);
    }

    /**
     * Hashes the certificate's DER encoding with SHA-1 and Base64-encodes the 20-byte digest; it
     * is static, so it works for any certificate, not only the loaded one.
     */
    public static String getThumbPrint(X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {

        MessageDigest md = MessageDigest.getInstance("SHA-1");

        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        return Base64.encodeBase64String(digest);
    }

    /**
     * Returns an enveloped-signature transform followed by inclusive canonicalization, in that
     * order.
     */
    private List<Object> getTransformers(XMLSignatureFactory signatureFactory) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        List<Object> transformers = new ArrayList<Object>();
        transformers.add(signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transformers.add(signatureFactory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        return transformers;
    }

}
