/*
 * Each public call builds a fresh namespace-aware DOM, wraps its request element in a SOAP
 * envelope with a header, fills it with tns elements in the order of the add calls, then passes it
 * to send. send signs the request element with the certificate of the SigningHelper, serializes
 * the whole document, posts it and parses the answer. Network and I/O failures surface as
 * TransportException, while signing failures, error elements in the answer, SOAP faults and
 * unreadable answers surface as FiscalServiceException. No state is kept between calls beyond the
 * helper and trust store path set in the constructor.
 */
package si.quasara.fiscalisation.cro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import si.quasara.fiscalisation.cro.tax.Taxes;

/**
 * Client of the fiscal service (CIS): sends signed SOAP requests for an invoice's JIR and for
 * registering or closing a business premise. The system property "fiscalisation.cro.url" sets the
 * service address; the trust store given holds the service's certificate chain.
 */
public class FiscalServiceClient {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Namespace of every request element and of the Jir, Greska and error-field lookups in
	 * answers.
	 */
	private static final String TNS = "http://www.apis-it.hr/fin/2012/types/f73";
	private static final String DEFAULT_URL = "https://cis.porezna-uprava.hr:8449/FiskalizacijaService";
	/**
	 * Password used to open the trust store file in post.
	 */
	private static final String TRUST_STORE_PASSWORD = "changeit";

	private final SigningHelper signingHelper;
	private final String trustStore;

	public FiscalServiceClient(SigningHelper signingHelper, String trustStore) {
		this.signingHelper = signingHelper;
		this.trustStore = trustStore;
	}

	/**
	 * Returns the text of the first Jir element found anywhere in the answer; an answer without
	 * one is an error even though send accepted it.
	 */
	public String getJirNumber(InvoiceRequest request) throws TransportException, FiscalServiceException {
		Document doc = newDocument();
		Element body = requestElement(doc, "RacunZahtjev");
		Element racun = element(body, "Racun");
		add(racun, "Oib", request.getOib());
		add(racun, "USustPdv", String.valueOf(request.isInVatSystem()));
		// Written as day.month.year, a literal T, then hours:minutes:seconds, in the JVM's default
		// time zone.
		add(racun, "DatVrijeme", new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(request.getIssueTime()));
		add(racun, "OznSlijed", request.getNumberScope().getCode());
		Element brRac = element(racun, "BrRac");
		add(brRac, "BrOznRac", String.valueOf(request.getInvoiceNumber()));
		add(brRac, "OznPosPr", request.getBusinessPremise());
		add(brRac, "OznNapUr", request.getDevice());
		// Each Taxes group becomes one list element named by getElementName; a group with no
		// entries is left out, so no empty list is sent.
		for (Taxes taxes : request.getTaxes()) {
			if (!taxes.getTaxes().isEmpty()) {
				Element list = element(racun, taxes.getElementName());
				// Each entry is read as rate, base and amount at indices 0, 1 and 2, each rounded
				// to two decimals by amount.
				for (BigDecimal[] tax : taxes.getTaxes()) {
					Element porez = element(list, "Porez");
					add(porez, "Stopa", amount(tax[0]));
					add(porez, "Osnovica", amount(tax[1]));
					add(porez, "Iznos", amount(tax[2]));
				}
			}
		}
		add(racun, "IznosUkupno", amount(request.getTotal()));
		add(racun, "NacinPlac", request.getPaymentType().getCode());
		add(racun, "OibOper", request.getOperatorOib());
		add(racun, "ZastKod", request.getZastKod());
		add(racun, "NakDost", String.valueOf(request.isSubsequentDelivery()));
		// All elements are added before send because send signs body as it stands; the digest
		// covers only what is present at that moment.
		Document response = send(doc, body);
		NodeList jir = response.getElementsByTagNameNS(TNS, "Jir");
		if (jir.getLength() == 0) {
			throw new FiscalServiceException("Fiscal service returned no JIR.");
		}
		return jir.item(0).getTextContent();
	}

	public void registerOrganizationUnit(OrganizationRegistrationRequest request) throws TransportException, FiscalServiceException {
		sendBusinessPremise(request, false);
	}

	public void recallOrganizationUnit(OrganizationRegistrationRequest request) throws TransportException, FiscalServiceException {
		sendBusinessPremise(request, true);
	}

	/**
	 * Shared by register and recall; closing only adds OznakaZatvaranja with value Z after the
	 * start date, otherwise both messages are the same.
	 */
	private void sendBusinessPremise(OrganizationRegistrationRequest request, boolean closing)
			throws TransportException, FiscalServiceException {
		Document doc = newDocument();
		Element body = requestElement(doc, "PoslovniProstorZahtjev");
		Element premise = element(body, "PoslovniProstor");
		add(premise, "Oib", request.getOib());
		add(premise, "OznPoslProstora", request.getBusinessPremise());
		// AdresniPodatak holds a single Adresa; parts that are null, such as a missing house
		// number suffix, are left out by add.
		Element address = element(element(premise, "AdresniPodatak"), "Adresa");
		add(address, "Ulica", request.getStreet());
		add(address, "KucniBroj", request.getHouseNumber());
		add(address, "KucniBrojDodatak", request.getHouseNumberSuffix());
		add(address, "BrojPoste", request.getZipCode());
		add(address, "Naselje", request.getCity());
		add(address, "Opcina", request.getMunicipality());
		add(premise, "RadnoVrijeme", request.getOpeningTime());
		add(premise, "DatumPocetkaPrimjene", request.getValidFrom());
		if (closing) {
			add(premise, "OznakaZatvaranja", "Z");
		}
		add(premise, "SpecNamj", request.getSoftwareProviderOib());
		send(doc, body);
	}

	private Document newDocument() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			// Parser setup failure is rethrown unchecked, so callers declare nothing for it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates Envelope, Body and the request element, giving the request element an Id equal to
	 * its own name so the signature reference #name can find it.
	 */
	private Element requestElement(Document doc, String name) {
		Element envelope = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
		doc.appendChild(envelope);
		Element body = doc.createElementNS(TNS, "tns:" + name);
		body.setAttribute("Id", name);
		// Marking Id as an ID attribute lets the DOM resolve the #Id reference when sign digests
		// the element; a plain attribute would not be found.
		body.setIdAttribute("Id", true);
		envelope.appendChild(doc.createElementNS(SOAP_NS, "soapenv:Body")).appendChild(body);
		Element header = element(body, "Zaglavlje");
		// Each message gets a random UUID as its id and the current time in the same format as the
		// invoice time.
		add(header, "IdPoruke", UUID.randomUUID().toString());
		add(header, "DatumVrijeme", new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(new Date()));
		return body;
	}

	/**
	 * Children are created in the tns namespace with the tns prefix and appended after any
	 * existing children.
	 */
	private Element element(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElementNS(TNS, "tns:" + name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * An optional value that is null is left out.
	 */
	private void add(Element parent, String name, String text) {
		if (text != null) {
			element(parent, name).setTextContent(text);
		}
	}

	/**
	 * Rounds half up to two decimals and writes plain digits, for example 12.345 gives 12.35 and
	 * 10 gives 10.00.
	 */
	private static String amount(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * IOException, including one raised by serialize, becomes TransportException; security and XML
	 * signature errors become FiscalServiceException.
	 */
	private Document send(Document doc, Element request) throws TransportException, FiscalServiceException {
		byte[] response;
		try {
			sign(request);
			response = post(serialize(doc));
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		} catch (GeneralSecurityException | javax.xml.crypto.MarshalException | javax.xml.crypto.dsig.XMLSignatureException e) {
			throw new FiscalServiceException(e.getMessage(), e);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document answer = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(response));
			// A service error element is checked before a SOAP fault, so when both exist the
			// message is code: text taken from the first Greska.
			NodeList errors = answer.getElementsByTagNameNS(TNS, "Greska");
			if (errors.getLength() > 0) {
				Element error = (Element) errors.item(0);
				throw new FiscalServiceException(text(error, "SifraGreske") + ": " + text(error, "PorukaGreske"));
			}
			NodeList faults = answer.getElementsByTagNameNS(SOAP_NS, "Fault");
			if (faults.getLength() > 0) {
				throw new FiscalServiceException(faults.item(0).getTextContent());
			}
			return answer;
		} catch (FiscalServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new FiscalServiceException("Can not read fiscal service response: " + e.getMessage(), e);
		}
	}

	/**
	 * Gives an empty string when the child is missing, so the error message never contains null.
	 */
	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS(TNS, name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	/**
	 * Enveloped XML signature (RSA-SHA1) of the request element, with the certificate in the key info.
	 */
	private void sign(Element request) throws GeneralSecurityException, javax.xml.crypto.MarshalException,
			javax.xml.crypto.dsig.XMLSignatureException {
		// The reference points at #Id of the request element; the enveloped transform keeps the
		// signature out of its own digest, and exclusive canonicalization runs before the SHA-1
		// digest.
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transforms = new ArrayList<Transform>();
		transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		Reference reference = factory.newReference("#" + request.getAttribute("Id"),
				factory.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		// The key info carries the certificate and its issuer name with serial number inside one
		// X509Data.
		List<Object> x509 = new ArrayList<Object>();
		x509.add(signingHelper.getX509Certificate());
		x509.add(keyInfoFactory.newX509IssuerSerial(signingHelper.getX509Certificate().getIssuerX500Principal().getName(),
				signingHelper.getX509Certificate().getSerialNumber()));
		// DOMSignContext with the request element as parent appends the Signature as that
		// element's last child.
		factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(x509))))
				.sign(new DOMSignContext(signingHelper.getPrivateKey(), request));
	}

	private static byte[] serialize(Document doc) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private byte[] post(byte[] body) throws IOException, GeneralSecurityException {
		// The address is read from the system property on every call, so a change takes effect on
		// the next request.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("fiscalisation.cro.url", DEFAULT_URL)).openConnection();
		// The trust store replaces the default trust only for HTTPS and only when the path is set
		// and the file exists; otherwise the JVM default trust applies.
		if (connection instanceof HttpsURLConnection && trustStore != null && new File(trustStore).exists()) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(trustStore);
			try {
				keyStore.load(in, TRUST_STORE_PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustManagerFactory.getTrustManagers(), null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
		}
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.setRequestProperty("SOAPAction", "http://e-porezna.porezna-uprava.hr/fiskalizacija/2012/services/FiskalizacijaService");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		// Status 400 and above reads the error stream so a SOAP fault body still reaches the
		// parser in send; a missing stream becomes an IOException.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null) {
			throw new IOException("Fiscal service answered " + connection.getResponseCode());
		}
		try {
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			return response.toByteArray();
		} finally {
			in.close();
		}
	}
}
