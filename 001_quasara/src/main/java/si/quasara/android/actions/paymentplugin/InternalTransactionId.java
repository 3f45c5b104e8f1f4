package si.quasara.android.actions.paymentplugin;

/**
 * Identifies a payment plugin transaction between the android POS and the payment plugin that runs it.
 * DUMMY stands for transactions that no android device waits for.
 */
public class InternalTransactionId {

	public static final InternalTransactionId DUMMY = new InternalTransactionId("DUMMY");

	private final String id;

	public InternalTransactionId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof InternalTransactionId && id.equals(((InternalTransactionId) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
