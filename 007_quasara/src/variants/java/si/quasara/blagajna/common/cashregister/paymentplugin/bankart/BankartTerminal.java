/*
 * Connects to a configured payment terminal over the LAN on fixed port 1500, using that terminal's
 * IP and id. Equality and hashing delegate to the wrapped PaymentTerminal, so separately created
 * wrappers for one terminal are equal. BankartTaskExecutor's occupied set depends on this.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import org.apache.log4j.Logger;

import si.quasara.bankart.terminal.LanTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;

public class BankartTerminal extends LanTerminal {

	private static final int PORT = 1500;

	private PaymentTerminal paymentTerminal;

	public BankartTerminal(PaymentTerminal paymentTerminal, Logger logger) {
		// A null paymentTerminal throws NullPointerException here, before the superclass
		// constructor runs.
		super(paymentTerminal.getIp(), PORT, paymentTerminal.getId(), logger);
		this.paymentTerminal = paymentTerminal;
	}

	public PaymentTerminal getPaymentTerminal() {
		return paymentTerminal;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BankartTerminal that = (BankartTerminal) o;

		return paymentTerminal.equals(that.paymentTerminal);
	}

	@Override
	public int hashCode() {
		return paymentTerminal.hashCode();
	}

}
