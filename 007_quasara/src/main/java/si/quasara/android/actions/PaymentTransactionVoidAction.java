/*
 * Base for actions that void an external payment transaction; it holds the transaction id for
 * subclasses and stores the attributes without reading them.
 */
package si.quasara.android.actions;

import java.util.Map;

public abstract class PaymentTransactionVoidAction extends AndroidServiceAction {

	private final String transactionId;
	@SuppressWarnings("unused")
	private final Map<String, String> attributes;

	public PaymentTransactionVoidAction(String transactionId, Map<String, String> attributes) {
		this.transactionId = transactionId;
		this.attributes = attributes;
	}

	protected String getTransactionId() {
		return transactionId;
	}

}
