/*
 * Maps a cash-register Invoice onto an outbound Document: header fields come from the invoice and
 * its vendor party, with one line per tax line and one payment per accepted payment. Static lookup
 * tables translate local codes into the target system's codes. Each lookup has a fallback, so an
 * unmapped code still yields a value.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.common.util.StringUtils;
import si.quasara.harveynorman.dto.Document;
import si.quasara.harveynorman.dto.DocumentLine;
import si.quasara.harveynorman.dto.DocumentPayment;

/**
 * Customer specific data provider and document data mapper.
 */
public class HarveyNormanMSDynamicsDataProvider implements MSDynamicsDataProvider {

	private static final String UNKNOWN_PAYMENT_METHOD_CODE = "10";
	private static final String UNKNOWN_CUSTOMER_CODE = "9999999";

	/**
	 * Keyed by location (vendor party) code and read by getDimensionCode.
	 */
	private static final Map<String, String> dimensionCodes = new HashMap<String, String>();
	private static final Map<String, String> productGroupsCodes;
	private static final Map<String, String> paymentMethodCodes;
	
	static {
		dimensionCodes.put("1000000", "100000");
		dimensionCodes.put("1100000", "110000");
		productGroupsCodes = new HashMap<String, String>();
		productGroupsCodes.put("B-22", "B-SPL");
		productGroupsCodes.put("B-9,5", "B-ZNI");
		paymentMethodCodes = new HashMap<String, String>();
		paymentMethodCodes.put("adyen", "04");
		paymentMethodCodes.put("bankart", "04");
	}
	
	@Override
	public Document getDocument(Invoice invoice) {
		String locationCode = invoice.getOrder().getVendorParty().getCode();
		Document document = new Document();
		document.setLocation(locationCode);
		document.setNumber(invoice.getNumber().getFullNumber());
		document.setDate(invoice.getTimestamp());
		document.setGlobalDimension1Code(getDimensionCode(locationCode));
		// A null purchaser gives a null customer id. A purchaser whose party code is null or empty
		// gets UNKNOWN_CUSTOMER_CODE. Any other purchaser keeps its own code.
		document.setCustomerId(
			invoice.getPurchaser() == null ? null :
			StringUtils.isEmptyOrNull(invoice.getPurchaser().getParty().getCode()) ? 
					UNKNOWN_CUSTOMER_CODE : invoice.getPurchaser().getParty().getCode()
		);
		addDocumentLines(document, invoice);
		addDocumentPayments(document, invoice);
		return document;
	}

	/**
	 * Adds one DocumentLine per tax line, holding the mapped group code, the raw tax type code,
	 * the gross amount and the tax amount. For example, type "B-9,5" gives group "B-ZNI" with code
	 * "B-9,5".
	 */
	private void addDocumentLines(Document document, Invoice invoice) {
		for (TaxLine taxLine : invoice.getTaxLines()) {
			document.addDocumentLine(
				new DocumentLine(
						getProductGroupsCodes(taxLine.getType().getCode()), 
						taxLine.getType().getCode(), 
						taxLine.getGrossTotal().getAmount(), 
						taxLine.getTaxTotal().getAmount() 
				)
			);
		}
	}

	private void addDocumentPayments(Document document, Invoice invoice) {
		for (AcceptedPayment payment : invoice.getAcceptedPayments()) {
			document.addDocumentPayment(
				new DocumentPayment(
					getPaymentCode(payment.getPaymentMethod().getCode()),
					payment.getMoneyPaidInOrderCurrency().getAmount()
				)
			);
		}
	}
	
	/**
	 * Any code missing from the table, null included, falls back to "B-SPL", the same value "B-22"
	 * maps to.
	 */
	private String getProductGroupsCodes(String code) {
		return productGroupsCodes.getOrDefault(code, "B-SPL");
	}

	/**
	 * A null or empty code gives "10". The two mapped codes give "04". Any other code passes
	 * through unchanged.
	 */
	private String getPaymentCode(String code) {
		if (StringUtils.isEmptyOrNull(code)) {
			return UNKNOWN_PAYMENT_METHOD_CODE;
		}
		return paymentMethodCodes.getOrDefault(code, code);
	}
	
	/**
	 * Location "1100000" gives "110000". Every other location, unknown ones included, gives
	 * "100000".
	 */
	private String getDimensionCode(String code) {
		return dimensionCodes.getOrDefault(code, "100000");
	}

}
