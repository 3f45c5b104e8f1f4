/*
 * Computes the protective mark (ZOI) and the QR code of an invoice, and exchanges JSON with the
 * fiscal service for invoices, business premises and echo. Each invoice or premise request gets a
 * header with a fresh message id and the current time. sendSigned puts it under a request name,
 * signs it as an RS256 JWS and hands it to post. post sends it over HTTPS, with the client key
 * taken from the same SigningHelper key store. The decoded answer is checked for an Error node:
 * for invoices this becomes FiscalisationException, and for premises UserShowingException. HTTP,
 * I/O and missing-data failures become FiscalServiceException.
 */
package si.quasara.fiscalisation.slo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import si.quasara.fiscalisation.slo.data.json.AbstractInvoice;
import si.quasara.fiscalisation.slo.data.json.Address;
import si.quasara.fiscalisation.slo.data.json.EchoRequest;
import si.quasara.fiscalisation.slo.data.json.EchoResponse;
import si.quasara.fiscalisation.slo.data.json.Invoice;
import si.quasara.fiscalisation.slo.data.json.PremiseType;
import si.quasara.fiscalisation.slo.data.json.PropertyId;
import si.quasara.fiscalisation.slo.data.json.SalesBookInvoice;

/**
 * Talks to the fiscal service: computes ZOI codes and QR codes, sends invoices for their EOR and
 * registers or closes business premises. Requests are JSON, signed as JWS (RS256) with the tax
 * payer's certificate, over TLS authenticated by the same certificate.
 */
public class FiscalisationHelper {
	/**
	 * Each use builds a new SimpleDateFormat from this pattern, so no formatter is shared between
	 * calls.
	 */
	private static final String ZOI_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";

	/**
	 * This supplies the certificate, the private-key signatures, the key store and its password.
	 * It serves both the JWS and ZOI signatures and the TLS client authentication.
	 */
	private final SigningHelper signingHelper;
	private final ClientAccessLocation location;
	/**
	 * Both timeouts are in milliseconds and go to setConnectTimeout and setReadTimeout. A value of
	 * 0 means no timeout for HttpURLConnection.
	 */
	private final int connectionTimeout;
	private final int socketTimeout;
	private final ObjectMapper mapper = new ObjectMapper();

	public FiscalisationHelper(SigningHelper signingHelper, ClientAccessLocation location, int connectionTimeout,
	                           int socketTimeout) throws UserShowingException {
		// Both values are needed by every request and every ZOI, so a missing one fails here
		// instead of on first use.
		if (signingHelper == null || location == null) {
			throw new UserShowingException("Fiscalisation certificate and access location must be set.");
		}
		this.signingHelper = signingHelper;
		this.location = location;
		this.connectionTimeout = connectionTimeout;
		this.socketTimeout = socketTimeout;
	}

	/**
	 * ZOI: MD5 (hex) of the signature of tax number, issue time, invoice number, premise, device and amount.
	 */
	public String generateZoi(long taxNumber, String businessPremiseId, String electronicDeviceId, Date issueDateTime,
	                          long invoiceNumber, BigDecimal invoiceAmount) {
		// The parts are joined with no separators. The amount is rounded to two decimals half up
		// and printed without an exponent, so 10.005 gives "10.01" and 7 gives "7.00".
		String data = taxNumber + new SimpleDateFormat(ZOI_DATE_FORMAT).format(issueDateTime) + invoiceNumber
				+ businessPremiseId + electronicDeviceId + invoiceAmount.setScale(2, RoundingMode.HALF_UP).toPlainString();
		// The signature bytes are hashed with MD5, which gives 32 lowercase hex characters.
		return md5Hex(signingHelper.sign(data));
	}

	public QrCode generateQrCode(long taxNumber, String zoi, Date issueDateTime) {
		return new QrCode(new QrCodeValueGenerator(zoi, taxNumber, issueDateTime).generate());
	}

	public String verifyInvoice(Invoice invoice) throws FiscalServiceException, FiscalisationException {
		return sendInvoice("Invoice", invoice);
	}

	public String verifySalesBookInvoice(SalesBookInvoice invoice) throws FiscalServiceException, FiscalisationException {
		return sendInvoice("SalesBookInvoice", invoice);
	}

	/**
	 * The name is "Invoice" or "SalesBookInvoice". LinkedHashMap keeps Header before the invoice
	 * in the JSON.
	 */
	private String sendInvoice(String name, AbstractInvoice invoice) throws FiscalServiceException, FiscalisationException {
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("Header", header());
		request.put(name, invoice);
		// path yields a missing node instead of null when InvoiceResponse is absent. In that case
		// checkError finds no error, and the EOR lookup below falls through to its null check.
		JsonNode response = sendSigned("/invoices", "InvoiceRequest", request).path("InvoiceResponse");
		checkError(response);
		// asText(null) returns null when UniqueInvoiceID is missing, which is turned into
		// FiscalServiceException.
		String eor = response.path("UniqueInvoiceID").asText(null);
		if (eor == null) {
			throw new FiscalServiceException("Fiscal service returned no EOR.");
		}
		return eor;
	}

	public EchoResponse echo(EchoRequest request) throws IOException, KeyManagementException, NoSuchAlgorithmException,
			FiscalServiceException {
		// Echo is not signed: the request object is posted as plain JSON and the body is mapped
		// back to EchoResponse.
		byte[] response = post("/echo", mapper.writeValueAsBytes(request));
		return mapper.readValue(response, EchoResponse.class);
	}

	public String getMd5Sum(long taxNumber, String businessPremiseId, PremiseType premiseType) {
		// This is the MD5 hex of the tax number, premise id and premise type joined by "|", the
		// type as its toString text.
		return md5Hex((taxNumber + "|" + businessPremiseId + "|" + premiseType).getBytes(StandardCharsets.UTF_8));
	}

	public String getMd5Sum(long taxNumber, String businessPremiseId, PropertyId propertyId, Address address) {
		// The property id and address enter the checksum through their toString text.
		return md5Hex((taxNumber + "|" + businessPremiseId + "|" + propertyId + "|" + address).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A premise already registered elsewhere is not sent again; only its checksum is returned.
	 */
	public String registerMobileBusinessPremise(long taxNumber, String businessPremiseId, PremiseType premiseType,
	                                            boolean alreadyRegistered)
			throws FiscalServiceException, FiscalisationException, UserShowingException {
		// A premise that is already registered is not sent again, but its checksum is still
		// computed from the same inputs.
		if (!alreadyRegistered) {
			sendBusinessPremise(taxNumber, businessPremiseId, mobileIdentifier(premiseType), false);
		}
		return getMd5Sum(taxNumber, businessPremiseId, premiseType);
	}

	public String registerBusinessPremise(long taxNumber, String businessPremiseId, PropertyId propertyId, Address address,
	                                      boolean alreadyRegistered)
			throws FiscalServiceException, FiscalisationException, UserShowingException {
		if (!alreadyRegistered) {
			sendBusinessPremise(taxNumber, businessPremiseId, realEstateIdentifier(propertyId, address), false);
		}
		return getMd5Sum(taxNumber, businessPremiseId, propertyId, address);
	}

	public String closeMobileBusinessPremise(long taxNumber, String businessPremiseId, PremiseType premiseType)
			throws FiscalServiceException, FiscalisationException, UserShowingException {
		// Closing sends the same identifier with ClosingTag set and returns the same checksum as
		// registering.
		sendBusinessPremise(taxNumber, businessPremiseId, mobileIdentifier(premiseType), true);
		return getMd5Sum(taxNumber, businessPremiseId, premiseType);
	}

	public String closeBusinessPremise(long taxNumber, String businessPremiseId, PropertyId propertyId, Address address)
			throws FiscalServiceException, FiscalisationException, UserShowingException {
		sendBusinessPremise(taxNumber, businessPremiseId, realEstateIdentifier(propertyId, address), true);
		return getMd5Sum(taxNumber, businessPremiseId, propertyId, address);
	}

	/**
	 * A mobile premise is identified only by {"PremiseType": type}.
	 */
	private Map<String, Object> mobileIdentifier(PremiseType premiseType) {
		Map<String, Object> identifier = new LinkedHashMap<String, Object>();
		identifier.put("PremiseType", premiseType);
		return identifier;
	}

	/**
	 * A fixed premise is nested as {"RealEstateBP": {"PropertyID", "Address"}}.
	 */
	private Map<String, Object> realEstateIdentifier(PropertyId propertyId, Address address) {
		Map<String, Object> realEstate = new LinkedHashMap<String, Object>();
		realEstate.put("PropertyID", propertyId);
		realEstate.put("Address", address);
		Map<String, Object> identifier = new LinkedHashMap<String, Object>();
		identifier.put("RealEstateBP", realEstate);
		return identifier;
	}

	private void sendBusinessPremise(long taxNumber, String businessPremiseId, Map<String, Object> identifier,
	                                 boolean closing) throws FiscalServiceException, FiscalisationException, UserShowingException {
		Map<String, Object> premise = new LinkedHashMap<String, Object>();
		premise.put("TaxNumber", taxNumber);
		premise.put("BusinessPremiseID", businessPremiseId);
		premise.put("BPIdentifier", identifier);
		// The validity date is today in the default time zone, as yyyy-MM-dd.
		premise.put("ValidityDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// ClosingTag is present only when closing and is left out entirely when registering.
		if (closing) {
			premise.put("ClosingTag", "Z");
		}
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("Header", header());
		request.put("BusinessPremise", premise);
		JsonNode response = sendSigned("/invoices/register", "BusinessPremiseRequest", request).path("BusinessPremiseResponse");
		// Any Error node becomes UserShowingException with text "code: message". Without one, the
		// rest of the response is not read.
		JsonNode error = response.path("Error");
		if (!error.isMissingNode()) {
			throw new UserShowingException(error.path("ErrorCode").asText() + ": " + error.path("ErrorMessage").asText());
		}
	}

	/**
	 * A missing ErrorCode or ErrorMessage reads as an empty string, so the message can be just ":
	 * text" or "code: ".
	 */
	private void checkError(JsonNode response) throws FiscalisationException {
		JsonNode error = response.path("Error");
		if (!error.isMissingNode()) {
			throw new FiscalisationException(error.path("ErrorCode").asText() + ": " + error.path("ErrorMessage").asText());
		}
	}

	private Map<String, Object> header() {
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		// A new random UUID is made per request, so repeating a call sends a different MessageID.
		header.put("MessageID", UUID.randomUUID().toString());
		header.put("DateTime", new SimpleDateFormat(AbstractInvoice.DATE_TIME_PATTERN).format(new Date()));
		return header;
	}

	/**
	 * Sends {"token": JWS} and returns the payload of the JWS that the service answers with.
	 */
	private JsonNode sendSigned(String path, String name, Object request) throws FiscalServiceException {
		try {
			// The payload JSON is {name: request}, for example {"InvoiceRequest": {"Header",
			// "Invoice"}}.
			Map<String, Object> payload = new LinkedHashMap<String, Object>();
			payload.put(name, request);
			// The JWS header names the signing certificate's subject, issuer and serial number, so
			// the service can match the key.
			Map<String, Object> jwsHeader = new LinkedHashMap<String, Object>();
			jwsHeader.put("alg", "RS256");
			jwsHeader.put("subject_name", signingHelper.getX509Certificate().getSubjectX500Principal().getName());
			jwsHeader.put("issuer_name", signingHelper.getX509Certificate().getIssuerX500Principal().getName());
			jwsHeader.put("serial", signingHelper.getX509Certificate().getSerialNumber());
			Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
			// Header and payload JSON are each Base64url-encoded without padding and joined by
			// ".". That text is what gets signed.
			String signingInput = encoder.encodeToString(mapper.writeValueAsBytes(jwsHeader)) + "."
					+ encoder.encodeToString(mapper.writeValueAsBytes(payload));
			String token = signingInput + "." + encoder.encodeToString(signingHelper.sign(signingInput));
			Map<String, String> body = new LinkedHashMap<String, String>();
			body.put("token", token);
			JsonNode response = mapper.readTree(post(path, mapper.writeValueAsBytes(body)));
			// A missing token reads as "", which splits into one part and so fails the length
			// check.
			String[] parts = response.path("token").asText("").split("\\.");
			if (parts.length < 2) {
				throw new FiscalServiceException("Fiscal service returned no token: " + response);
			}
			// The second part of the answer's JWS is the payload. It is decoded and parsed as the
			// returned tree.
			return mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
		} catch (IOException | GeneralSecurityException e) {
			throw new FiscalServiceException(e);
		}
	}

	private byte[] post(String path, byte[] body) throws IOException, KeyManagementException, NoSuchAlgorithmException,
			FiscalServiceException {
		// The base address comes from ClientAccessLocation and can be replaced by a system
		// property.
		HttpURLConnection connection = (HttpURLConnection) new URL(location.getUrl() + path).openConnection();
		// Only an HTTPS connection gets the client-certificate context. A new context is built for
		// every post.
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(createSslContext().getSocketFactory());
		}
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(socketTimeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		// The body must be fully written and the stream closed before getResponseCode sends the
		// request and reads the status.
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		int status = connection.getResponseCode();
		// Status 400 and above is read from the error stream. That stream may be null, which gives
		// an empty body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] response = in == null ? new byte[0] : readAll(in);
		// The status and the body text go into the message.
		if (status >= 400) {
			throw new FiscalServiceException("Fiscal service answered " + status + ": " + new String(response, StandardCharsets.UTF_8));
		}
		return response;
	}

	/**
	 * The key managers come from the signing key store and password. Null trust managers make
	 * SSLContext use the installed default trust store. The protocol name comes from
	 * TlsVersionProvider.
	 */
	private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException {
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(signingHelper.getKeyStore(), signingHelper.getPassword());
			SSLContext context = SSLContext.getInstance(TlsVersionProvider.getInstance().getVersion());
			context.init(keyManagerFactory.getKeyManagers(), null, null);
			return context;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// The two declared types pass unchanged. Any other GeneralSecurityException from the
			// key store is wrapped so the declared throws clause holds.
			throw e;
		} catch (GeneralSecurityException e) {
			throw new KeyManagementException(e);
		}
	}

	/**
	 * This reads to end of stream in 4096-byte chunks and closes the stream even when reading
	 * fails.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String md5Hex(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// %02x on a byte prints its unsigned value, so -1 gives "ff". Every byte yields
				// exactly two characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
