/*
 * Embeddable value that names a system printer for order preparation and records whether a buzzer
 * is attached. The public constructor sends both fields through the setters, so a blank printer
 * name is rejected. Equality compares both fields.
 */
package si.quasara.blagajna.printer.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class OrderPreparationPrinter {

	@Column(nullable = false)
	String systemPrinter;

	@Basic
	boolean buzzerAttached;

	/**
	 * JPA requires a no-argument constructor; it skips the blank-name check.
	 */
	protected OrderPreparationPrinter() {
	}

	public OrderPreparationPrinter(String systemPrinter, boolean buzzerAttached) {
		this.setSystemPrinter(systemPrinter);
		this.setBuzzerAttached(buzzerAttached);
	}

	public String getSystemPrinter() {
		return systemPrinter;
	}

	protected void setSystemPrinter(String systemPrinter) {
		// The trim is used only to test for blankness, and the untrimmed value is stored, so " lp1
		// " keeps its spaces.
		if (systemPrinter != null && systemPrinter.trim().length() != 0) {
			this.systemPrinter = systemPrinter;
		} else {
			throw new IllegalArgumentException("System printer should not be NULL or empty!");
		}
	}

	public boolean isBuzzerAttached() {
		return buzzerAttached;
	}

	protected void setBuzzerAttached(boolean buzzerAttached) {
		this.buzzerAttached = buzzerAttached;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null || !(obj instanceof OrderPreparationPrinter))
			return false;

		OrderPreparationPrinter orderPreparationPrinter = (OrderPreparationPrinter)obj;

		return this.systemPrinter.equals(orderPreparationPrinter.systemPrinter)
			&& this.buzzerAttached == orderPreparationPrinter.buzzerAttached;
	}

	@Override
	public int hashCode() {
		int result = systemPrinter == null ? 0 : systemPrinter.hashCode();
		return 31 * result + (buzzerAttached ? 1 : 0);
	}
}
