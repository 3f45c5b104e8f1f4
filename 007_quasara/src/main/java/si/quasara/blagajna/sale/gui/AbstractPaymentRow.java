/*
 * Payment row whose ordering puts the cash method, matched by trimmed case-insensitive name, ahead
 * of every other method and sorts the rest with a locale collator.
 */
package si.quasara.blagajna.sale.gui;

import java.text.Collator;

import org.jetbrains.annotations.NotNull;

public class AbstractPaymentRow implements Comparable<AbstractPaymentRow> {

	private String paymentMethodName;

	public AbstractPaymentRow(String paymentMethodName) {
		this.paymentMethodName = paymentMethodName;
	}

	public String getPaymentMethodName() {
		return paymentMethodName;
	}

	public void setPaymentMethodName(String paymentMethodName) {
		this.paymentMethodName = paymentMethodName;
	}

	private boolean isCash() {
		return paymentMethodName.trim().equalsIgnoreCase("gotovina");
	}

	@Override
	public int compareTo(@NotNull AbstractPaymentRow o) {
		if (isCash() && !o.isCash())
			return -1;
		if (o.isCash() && !isCash())
			return 1;

		// PRIMARY strength ignores case and accent differences, so Card and card compare as 0; two
		// cash rows also reach this comparison.
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(getPaymentMethodName(), o.getPaymentMethodName());
	}
}
