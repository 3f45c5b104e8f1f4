package si.quasara.fiscalisation.slo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import si.quasara.fiscalisation.slo.data.json.Invoice;
import si.quasara.fiscalisation.slo.data.json.InvoiceIdentifier;
import si.quasara.fiscalisation.slo.data.json.NumberingStructure;
import si.quasara.fiscalisation.slo.standin.FiscalCertificate;
import si.quasara.fiscalisation.slo.standin.TaxAuthorityStandIn;

/**
 * What the fiscalisation manager has FiscalisationHelper do for an invoice: the ZOI signed with
 * the certificate, the QR code printed from it, and the EOR from the tax authority's service.
 */
public class FiscalisationHelperTest {

	private static final long TAX_NUMBER = SloFiscalisationManager.MG_TEST_TAX_NUMBER;

	private static TaxAuthorityStandIn taxAuthority;
	private static SigningHelper signingHelper;

	@BeforeClass
	public static void startTaxAuthority() throws Exception {
		// The certificate is made for the same tax number the invoices carry, so the signer and
		// the invoice agree.
		signingHelper = new SigningHelper(FiscalCertificate.create(TAX_NUMBER), FiscalCertificate.PASSWORD, TAX_NUMBER);
		taxAuthority = new TaxAuthorityStandIn();
	}

	@AfterClass
	public static void stopTaxAuthority() {
		taxAuthority.stop();
	}

	private FiscalisationHelper helper() throws UserShowingException {
		return new FiscalisationHelper(signingHelper, ClientAccessLocation.DOMESTIC, 3000, 5000);
	}

	@Test
	public void invoiceGetsItsZoiQrCodeAndEor() throws Exception {
		Date issued = new Date(1_700_000_000_000L);
		String zoi = helper().generateZoi(TAX_NUMBER, "PP1", "B1", issued, 42, new BigDecimal("6.48"));
		assertTrue(zoi, zoi.matches("[0-9a-f]{32}"));
		// The same total written with a trailing zero gives the same ZOI, so the amount enters the
		// signature by value, not by its scale.
		assertEquals(zoi, helper().generateZoi(TAX_NUMBER, "PP1", "B1", issued, 42, new BigDecimal("6.480")));

		String qr = helper().generateQrCode(TAX_NUMBER, zoi, issued).getValue();
		// The QR value is 60 characters long, and characters 39 to 46 hold the tax number (the
		// substring end, 47, is exclusive), which shows that the tax number is 8 digits.
		assertEquals(60, qr.length());
		assertEquals(zoi, new QrCodeValueDecoder(qr).getZoi());
		assertEquals(String.valueOf(TAX_NUMBER), qr.substring(39, 47));

		Invoice invoice = new Invoice(TAX_NUMBER, issued, new BigDecimal("6.48"), NumberingStructure.B,
				new InvoiceIdentifier("PP1", "B1", "42"), 12345679L, zoi, false);
		assertTrue(helper().verifyInvoice(invoice).matches("[0-9a-f-]{36}"));

		// The request is a JWS signed with the certificate's key, and carries the invoice with its ZOI.
		String[] token = taxAuthority.getLastToken();
		// The JWS is checked by hand: header and payload are joined by a dot in ASCII and verified
		// with SHA256withRSA against the certificate's key, using the base64url-decoded third part
		// as the signature.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(signingHelper.getX509Certificate());
		signature.update((token[0] + "." + token[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(signature.verify(Base64.getUrlDecoder().decode(token[2])));
		JsonNode sent = taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice");
		assertEquals(TAX_NUMBER, sent.path("TaxNumber").asLong());
		assertEquals(zoi, sent.path("ProtectedID").asText());
	}

	@Test
	public void serviceErrorIsReported() throws Exception {
		taxAuthority.setStatus(503);
		try {
			helper().verifyInvoice(new Invoice(TAX_NUMBER, new Date(), BigDecimal.ONE, NumberingStructure.B,
					new InvoiceIdentifier("PP1", "B1", "43"), 12345679L, "0", false));
			fail("No error from an unavailable service");
		} catch (FiscalServiceException expected) {
			// The exception's message must carry the HTTP status the service answered with.
			assertTrue(expected.getMessage(), expected.getMessage().contains("503"));
		} finally {
			taxAuthority.setStatus(200);
		}
	}
}
