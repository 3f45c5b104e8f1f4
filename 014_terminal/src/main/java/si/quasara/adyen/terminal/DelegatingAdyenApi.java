/*
 * Implements every AdyenApi operation by forwarding it unchanged to whatever getDelegate returns,
 * so a subclass only has to choose the target. getDelegate is called afresh for each operation,
 * which lets the subclass switch targets between calls. Arguments, results and AdyenApiException
 * pass through untouched.
 */
package si.quasara.adyen.terminal;

import com.adyen.model.nexo.PrintOutput;

import java.util.List;

import si.quasara.adyen.terminal.card.CardAcquisitionResult;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.adyen.terminal.transaction.Payment;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.adyen.terminal.transaction.Refund;
import si.quasara.adyen.terminal.transaction.RefundResult;

public abstract class DelegatingAdyenApi implements AdyenApi {

	/**
	 * Must return a non-null AdyenApi. It is invoked once per forwarded call, and a null result
	 * raises NullPointerException before the call reaches any implementation.
	 */
	protected abstract AdyenApi getDelegate();
	
	@Override
	public PrintingResult printOnTerminalPrinter(Document document) throws AdyenApiException {
		return getDelegate().printOnTerminalPrinter(document);
	}

	@Override
	public Diagnosis getDiagnosis(String serviceId) throws AdyenApiException {
		return getDelegate().getDiagnosis(serviceId);
	}

	@Override
	public PrintingResult printOnTerminalPrinter(List<PrintOutput> printOutputs) throws AdyenApiException {
		return getDelegate().printOnTerminalPrinter(printOutputs);
	}

	@Override
	public PaymentResult processPayment(String serviceId, Payment payment) throws AdyenApiException {
		return getDelegate().processPayment(serviceId, payment);
	}

	@Override
	public PaymentResult checkPaymentStatus(String serviceId) throws AdyenApiException {
		return getDelegate().checkPaymentStatus(serviceId);
	}
	
	@Override
	public RefundResult processRefund(Refund refund) throws AdyenApiException {
		return getDelegate().processRefund(refund);
	}

	/**
	 * Even though nothing is returned, any exception from the delegate still reaches the caller.
	 */
	@Override
	public void cancelInProgressPayment(String serviceId) throws AdyenApiException {
		getDelegate().cancelInProgressPayment(serviceId);		
	}

	@Override
	public String getNewServiceId() {
		return getDelegate().getNewServiceId();
	}

	@Override
	public CardAcquisitionResult cardAcquisition() throws AdyenApiException {
		return getDelegate().cardAcquisition();
	}
}
