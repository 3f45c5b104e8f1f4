/*
 * Declares the payment-terminal operations the program calls: printing, diagnosis, payments with
 * status checks and cancellation, refunds, and card acquisition. Every operation except
 * getNewServiceId reports failures through the checked AdyenApiException.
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

public interface AdyenApi {

	PrintingResult printOnTerminalPrinter(Document document) throws AdyenApiException;

	Diagnosis getDiagnosis(String serviceId) throws AdyenApiException;
	
	/**
	 * Overload that takes ready-made Adyen nexo PrintOutput objects instead of the program's own
	 * Document type.
	 */
	PrintingResult printOnTerminalPrinter(List<PrintOutput> printOutputs) throws AdyenApiException;
	
	PaymentResult processPayment(String serviceId, Payment payment) throws AdyenApiException;
	
	RefundResult processRefund(Refund refund) throws AdyenApiException;
	
	CardAcquisitionResult cardAcquisition() throws AdyenApiException;
	
	PaymentResult checkPaymentStatus(String serviceId) throws AdyenApiException;

	void cancelInProgressPayment(String serviceId) throws AdyenApiException;

	String getNewServiceId();

}
