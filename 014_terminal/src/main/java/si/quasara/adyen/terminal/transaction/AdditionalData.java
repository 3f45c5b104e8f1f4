package si.quasara.adyen.terminal.transaction;

import java.util.Map;

/**
 * Card and acquirer data of a transaction, read from the additional response.
 */
public class AdditionalData {

	private final Map<String, String> values;

	public AdditionalData(Map<String, String> values) {
		this.values = values;
	}

	public String getAid() {
		return values.get("AID");
	}

	public String getMid() {
		return values.get("mid");
	}

	public String getTid() {
		return values.get("tid");
	}

	public String getMerchantReference() {
		return values.get("merchantReference");
	}

	public String getIssuerCountry() {
		return values.get("issuerCountry");
	}

	public String getPaymentMethod() {
		return values.get("paymentMethod");
	}

	public String getPaymentMethodVariant() {
		return values.get("paymentMethodVariant");
	}

	public String getPspReference() {
		return values.get("pspReference");
	}

	/**
	 * The authorised amount in minor units, as text.
	 */
	public String getPosAuthAmountValue() {
		return values.get("posAuthAmountValue");
	}
}
