/*
 * Builds Adyen Terminal API (nexo) requests for printing, diagnosis, payments, payment status,
 * reversals, aborts and card acquisition, and leaves the transport to subclasses through
 * executeRequest. Each public operation fills in the nexo request objects and wraps them with a
 * TerminalAPIRequestBuilder keyed on cash register id, service id and terminal id. It then sends
 * the request, requires a SaleToPOIResponse, and passes the matching response part to a converter.
 * Any exception, checked or not, is rethrown wrapped in AdyenApiException. The only state is four
 * strings fixed at construction; print requests the terminal reports as aborted are resent under
 * fresh service ids.
 */
package si.quasara.adyen.terminal;

import com.adyen.builders.terminal.TerminalAPIRequestBuilder;
import com.adyen.model.applicationinfo.ApplicationInfo;
import com.adyen.model.applicationinfo.CommonField;
import com.adyen.model.applicationinfo.ExternalPlatform;
import com.adyen.model.nexo.AbortRequest;
import com.adyen.model.nexo.AmountsReq;
import com.adyen.model.nexo.CardAcquisitionRequest;
import com.adyen.model.nexo.CardAcquisitionTransaction;
import com.adyen.model.nexo.DeviceType;
import com.adyen.model.nexo.DiagnosisRequest;
import com.adyen.model.nexo.DisplayOutput;
import com.adyen.model.nexo.EnableServiceRequest;
import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.InfoQualifyType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageReference;
import com.adyen.model.nexo.OriginalPOITransaction;
import com.adyen.model.nexo.OutputContent;
import com.adyen.model.nexo.OutputFormatType;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentResponse;
import com.adyen.model.nexo.PaymentTransaction;
import com.adyen.model.nexo.PredefinedContent;
import com.adyen.model.nexo.PrintOutput;
import com.adyen.model.nexo.PrintRequest;
import com.adyen.model.nexo.PrintResponse;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResultType;
import com.adyen.model.nexo.ReversalReasonType;
import com.adyen.model.nexo.ReversalRequest;
import com.adyen.model.nexo.SaleData;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TokenRequestedType;
import com.adyen.model.nexo.TransactionActionType;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.nexo.TransactionStatusRequest;
import com.adyen.model.terminal.SaleToAcquirerData;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;

import si.quasara.adyen.terminal.card.CardAcquisitionResult;
import si.quasara.adyen.terminal.card.converters.CardAcquisitionResponseToCardAcquisitionResultConverter;
import si.quasara.adyen.terminal.common.ServiceIdGenerator;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.adyen.terminal.transaction.Payment;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.adyen.terminal.transaction.Refund;
import si.quasara.adyen.terminal.transaction.RefundResult;
import si.quasara.adyen.terminal.transaction.converters.DiagnosisResponseToDiagnosisConverter;
import si.quasara.adyen.terminal.transaction.converters.PaymentResponseToPaymentResultConverter;
import si.quasara.adyen.terminal.transaction.converters.ReversalResponseToRefundResultConverter;
import si.quasara.adyen.terminal.transaction.converters.TransactionStatusResponseToPaymentResultConverter;

/**
 * Base api implementation
 */
public abstract class AbstractAdyenApi implements AdyenApi {

	/**
	 * Integrator name used by the three-argument constructor; it is reported as the external
	 * platform integrator in payment requests.
	 */
	public final static String DEFAULT_INTEGRATOR = "Acme Integrations";
	/**
	 * Aborted print requests are retried while retryCount <= 3, starting from 0, so one output can
	 * be resent up to four times (five sends in all).
	 */
	public static final int MAX_ON_ABORTED_RETRY_COUNT = 3;

	/**
	 * Sent as SaleID in every request header and message reference, and also used to build the
	 * payment merchant reference.
	 */
	private final String cashRegisterId;
	/**
	 * Sent as POIID in request headers, diagnosis requests and message references.
	 */
	private final String terminalId;

	/**
	 * Optional: when null, setApplicationInfo omits the merchant application entry, and when both
	 * names are null it adds no application info at all.
	 */
	private final String applicationName;
	private final String integratorName;

	/**
	 * Falls back to DEFAULT_INTEGRATOR, so with this constructor the integrator name is non-null
	 * unless the constant is changed.
	 */
	public AbstractAdyenApi(String cashRegisterId, String terminalId, String applicationName) {
		this(cashRegisterId, terminalId, applicationName, DEFAULT_INTEGRATOR);
	}

	public AbstractAdyenApi(String cashRegisterId, String terminalId, String applicationName, String integratorName) {
		this.cashRegisterId = cashRegisterId;
		this.terminalId = terminalId;
		this.applicationName = applicationName;
		this.integratorName = integratorName;
	}

	/// Printing

	@Override
	public PrintingResult printOnTerminalPrinter(Document document) throws AdyenApiException {
		// The document is flattened to PrintOutput objects, and each one is printed as a separate
		// print request by the list overload below.
		return printOnTerminalPrinter(document.toPrintOutputs());
	}

	/// Diagnosis check
	@Override
	public Diagnosis getDiagnosis(String serviceId) throws AdyenApiException {
		// The request goes out under a newly generated service id; the serviceId argument is only
		// handed to the converter and is not sent to the terminal.
		try {
			DiagnosisRequest diagnosisRequest = new DiagnosisRequest();
			diagnosisRequest.setPOIID(terminalId);
			TerminalAPIRequest request = getRequestBuilder().withDiagnosisRequest(diagnosisRequest).build();

			TerminalAPIResponse response = executeRequest(request);
			SaleToPOIResponse saleToPOIResponse = response.getSaleToPOIResponse();
			// A missing SaleToPOIResponse becomes either the terminal's event details or a
			// MissingSaleToPOIResponseException, then is wrapped like every other failure.
			if(saleToPOIResponse == null)
				throw getNoSaleToPOIResponseException(response);
			DiagnosisResponseToDiagnosisConverter converter = new DiagnosisResponseToDiagnosisConverter(serviceId);
			return converter.convert(saleToPOIResponse.getDiagnosisResponse());
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	@Override
	public PrintingResult printOnTerminalPrinter(List<PrintOutput> printOutputs) throws AdyenApiException {
		try {
			// Starts as OK and turns to FAILURE if any output fails, but the loop keeps going so
			// every output is attempted; a thrown exception, however, stops the loop.
			Status status = Status.OK;
			StringBuilder errorMessageSb = new StringBuilder();

			for (PrintOutput printOutput : printOutputs) {
				// Build full ADYEN print request.
				PrintRequest printRequest = new PrintRequest();
				printRequest.setPrintOutput(printOutput);
				// Each output gets its own request with its own new service id, so a retry for one
				// output never reuses another output's id.
				TerminalAPIRequest request = getRequestBuilder().withPrintRequest(printRequest).build();

				if (sendPrintRequest(errorMessageSb, request, 0) == Status.FAILURE)
					status = Status.FAILURE;
			}

			// The message can be non-empty even with status OK, because abort-and-resend notes are
			// appended before a later successful attempt.
			return new PrintingResult(status, errorMessageSb.toString());
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	/**
	 * Sends one print request and, on an ABORTED result, recursively resends the same request
	 * object, appending a line to errorMessageSb for each abort or final error.
	 */
	private Status sendPrintRequest(StringBuilder errorMessageSb, TerminalAPIRequest request, int retryCount) throws Exception {
		TerminalAPIResponse apiResponse = executeRequest(request);

		// We were unable to resolve response.
		SaleToPOIResponse saleToPOIResponse = apiResponse.getSaleToPOIResponse();
		if(saleToPOIResponse == null)
			throw getNoSaleToPOIResponseException(apiResponse);

		PrintResponse printResponse = saleToPOIResponse.getPrintResponse();

		if (printResponse == null ||
				printResponse.getResponse() == null) {
			// A missing print response is thrown rather than reported as FAILURE, which aborts the
			// whole printOnTerminalPrinter loop.
			throw new Exception("PrintResponse is null. Check if terminal has WebSockets enabled.");
		}

		Response response = printResponse.getResponse();

		if (response.getResult() != ResultType.SUCCESS) {
			// This header belongs to the request being sent, so changing its service id below
			// changes what the next send carries.
			MessageHeader messageHeader = request.getSaleToPOIRequest().getMessageHeader();

			// Only the ABORTED error condition is retried; any other non-success result, or an
			// abort once the retry count reaches four, falls to the FAILURE branch.
			if (retryCount <= MAX_ON_ABORTED_RETRY_COUNT &&
					response.getErrorCondition() == ErrorConditionType.ABORTED) {
				// Extract output format type from request.
				PrintOutput printOutput = request.getSaleToPOIRequest().getPrintRequest().getPrintOutput();
				OutputFormatType outputFormat = printOutput.getOutputContent().getOutputFormat();

				errorMessageSb.append("Print request was aborted. POID: " + messageHeader.getPOIID() + ", Service ID: " +
						messageHeader.getServiceID() + ", OutputFormatType: " + outputFormat +
						". Trying to resend request with different service ID...\n");

				// Replaces the service id in place, e.g. an aborted send with retryCount 0 is
				// resent as retryCount 1 under a new id, and a success there returns OK.
				messageHeader.setServiceID(getNewServiceId());

				return sendPrintRequest(errorMessageSb, request, retryCount+1);
			} else {
				errorMessageSb.append("Error condition: " + response.getErrorCondition() +
						", Additional response: " + response.getAdditionalResponse() +
						", POID: " + messageHeader.getPOIID() +
						", Service ID: " + messageHeader.getServiceID() +
						", Result: " + response.getResult() + "\n");

				// Failure is returned, not thrown, so the caller can continue printing the
				// remaining outputs.
				return Status.FAILURE;
			}
		} else {
			return Status.OK;
		}
	}

	// -- Transaction - Payment
	@Override
	public PaymentResult processPayment(String serviceId, Payment payment) throws AdyenApiException {
		// The caller's serviceId is used for the request header, so the same id can later be given
		// to checkPaymentStatus or cancelInProgressPayment to refer to this payment.
		try {
			PaymentRequest paymentRequest = new PaymentRequest();
			SaleData saleData = new SaleData();

			TransactionIdentification saleTransactionID = new TransactionIdentification();
			// The sale transaction id is derived from the cash register id, service id and payment
			// rather than generated randomly.
			String merchantReference = MerchantReferenceGenerator.generate(cashRegisterId, serviceId, payment);
			saleTransactionID.setTransactionID(merchantReference);
			// Timestamped with the current time in the default time zone.
			saleTransactionID.setTimeStamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
			saleData.setSaleTransactionID(saleTransactionID);
			// Operator language is only sent when the payment has one set.
			if (payment.isLanguageSet()) {
				saleData.setOperatorLanguage(payment.getLanguage());
			}

			SaleToAcquirerData saleToAcquirerData = new SaleToAcquirerData();
			setApplicationInfo(saleToAcquirerData);

			// Both flags set gives "AskGratuity,ReceiptHandler"; with neither set no tender option
			// is sent at all.
			List<String> tenderOptions = getTenderOptions(payment);
			if (!tenderOptions.isEmpty()) {
				saleToAcquirerData.setTenderOption(String.join(",", tenderOptions));
			}
			saleData.setSaleToAcquirerData(saleToAcquirerData);
			paymentRequest.setSaleData(saleData);

			PaymentTransaction paymentTransaction = new PaymentTransaction();
			AmountsReq amountsReq = new AmountsReq();
			amountsReq.setCurrency(payment.getCurrency());
			amountsReq.setRequestedAmount(payment.getAmount());
			paymentTransaction.setAmountsReq(amountsReq);
			paymentRequest.setPaymentTransaction(paymentTransaction);

			// Unlike the other operations, the payment uses the caller's service id instead of a
			// freshly generated one.
			TerminalAPIRequest request = getRequestBuilder(serviceId).withPaymentRequest(paymentRequest).build();

			TerminalAPIResponse response = executeRequest(request);
			SaleToPOIResponse saleToPOIResponse = response.getSaleToPOIResponse();
			if(saleToPOIResponse == null)
				throw getNoSaleToPOIResponseException(response);

			MessageHeader messageHeader = saleToPOIResponse.getMessageHeader();
			PaymentResponse paymentResponse = saleToPOIResponse.getPaymentResponse();

			// The converter needs the service id, so a response without a header fails here
			// instead of producing a result.
			if (messageHeader == null)
				throw new MissingMessageHeaderException(saleToPOIResponse);

			// The service id comes from the terminal's response header, not from the serviceId
			// argument.
			PaymentResponseToPaymentResultConverter converter = new PaymentResponseToPaymentResultConverter(messageHeader.getServiceID());
			return converter.convert(paymentResponse);
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	/**
	 * When the terminal sends an event notification in place of a response, its event details are
	 * surfaced in a TerminalApiException; otherwise a generic missing-response exception is built.
	 */
	private Exception getNoSaleToPOIResponseException(TerminalAPIResponse response) {
		SaleToPOIRequest saleToPOIRequest = response.getSaleToPOIRequest();

		if(saleToPOIRequest != null && saleToPOIRequest.getEventNotification() != null) {
			return new TerminalApiException(saleToPOIRequest.getEventNotification().getEventDetails());
		}

		// fallback
		return new MissingSaleToPOIResponseException(response);

	}

	/**
	 * Resolves current payment status. Payment status is also returned by the
	 * {@link AbstractAdyenApi#processPayment(String, Payment)} operation.
	 *
	 * @param serviceId
	 * @return payment status
	 * @throws AdyenApiException
	 */
	@Override
	public PaymentResult checkPaymentStatus(String serviceId) throws AdyenApiException {
		// The message reference points at the earlier payment by SaleID, POIID and the given
		// serviceId, while the status request itself is sent under a new service id.
		try {
			TransactionStatusRequest transactionStatusRequest = new TransactionStatusRequest();
			MessageReference messageReference = new MessageReference();
			messageReference.setSaleID(cashRegisterId);
			messageReference.setPOIID(terminalId);
			messageReference.setServiceID(serviceId);
			transactionStatusRequest.setMessageReference(messageReference);

			TerminalAPIRequest request = getRequestBuilder().withTransactionStatusRequest(transactionStatusRequest).build();

			TerminalAPIResponse response = executeRequest(request);

			SaleToPOIResponse saleToPOIResponse = response.getSaleToPOIResponse();
			if(saleToPOIResponse == null)
				throw getNoSaleToPOIResponseException(response);

			TransactionStatusResponseToPaymentResultConverter converter = new TransactionStatusResponseToPaymentResultConverter();
			return converter.convert(saleToPOIResponse.getTransactionStatusResponse());
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	// -- Transaction - Refund
	@Override
	public RefundResult processRefund(Refund refund) throws AdyenApiException {
		// Refunds are sent as reversals that reference the original transaction by POI transaction
		// id and its original date.
		try {
			ReversalRequest reversalRequest = new ReversalRequest();

			OriginalPOITransaction originalPoiTransaction = new OriginalPOITransaction();
			TransactionIdentification poiTransactionId = new TransactionIdentification();
			poiTransactionId.setTransactionID(refund.getPoiTransactionId());
			// TransactionTimeStamp
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			// The original transaction date, not the current time, becomes the timestamp the
			// terminal uses to identify the transaction.
			gregorianCalendar.setTime(refund.getPoiTransactionDate());
			poiTransactionId.setTimeStamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar));

			originalPoiTransaction.setPOITransactionID(poiTransactionId);

			// The reversal reason is always MERCHANT_CANCEL, whatever the refund holds.
			reversalRequest.setReversalReason(ReversalReasonType.MERCHANT_CANCEL);
			reversalRequest.setOriginalPOITransaction(originalPoiTransaction);

			TerminalAPIRequest request = getRequestBuilder().withReversalRequest(reversalRequest).build();

			TerminalAPIResponse response = executeRequest(request);

			SaleToPOIResponse saleToPOIResponse = response.getSaleToPOIResponse();
			if(saleToPOIResponse == null)
				throw getNoSaleToPOIResponseException(response);

			ReversalResponseToRefundResultConverter converter = new ReversalResponseToRefundResultConverter();
			return converter.convert((response.getSaleToPOIResponse().getReversalResponse()));
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	// -- Transaction
	@Override
	public void cancelInProgressPayment(String serviceId) throws AdyenApiException {
		// The abort references the in-progress payment by category PAYMENT, SaleID, POIID and the
		// given serviceId; the terminal's reply is ignored, so only exceptions signal a problem.
		try {
			AbortRequest abortRequest = new AbortRequest();
			MessageReference messageReference = new MessageReference();
			messageReference.setMessageCategory(MessageCategoryType.PAYMENT);
			messageReference.setSaleID(cashRegisterId);
			messageReference.setPOIID(terminalId);
			messageReference.setServiceID(serviceId);
			abortRequest.setAbortReason("MerchantAbort");
			abortRequest.setMessageReference(messageReference);
			TerminalAPIRequest request = getRequestBuilder().withAbortRequest(abortRequest).build();

			executeRequest(request);
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	@Override
	public CardAcquisitionResult cardAcquisition() throws AdyenApiException {
		// Requests card details with a random UUID as sale transaction id and asks for a CUSTOMER
		// token, with no amount attached.
		try {
			CardAcquisitionRequest cardAcquisitionRequest = new CardAcquisitionRequest();
			SaleData saleData = new SaleData();

			TransactionIdentification saleTransactionID = new TransactionIdentification();
			saleTransactionID.setTransactionID(UUID.randomUUID().toString());
			saleTransactionID.setTimeStamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
			saleData.setSaleTransactionID(saleTransactionID);
			saleData.setTokenRequestedType(TokenRequestedType.CUSTOMER);
			cardAcquisitionRequest.setSaleData(saleData);

			CardAcquisitionTransaction cardAcquisitionTransaction = new CardAcquisitionTransaction();
			cardAcquisitionRequest.setCardAcquisitionTransaction(cardAcquisitionTransaction);

			TerminalAPIRequest request = getRequestBuilder().withCardAcquisitionRequest(cardAcquisitionRequest).build();

			// The acquisition response is kept aside while a second request is sent, and converted
			// only afterwards.
			TerminalAPIResponse response = executeRequest(request);

			// This EnableServiceRequest with ABORT_TRANSACTION closes the acquisition on the
			// terminal and shows the predefined "AcceptedAnimated" message on the customer
			// display.
			EnableServiceRequest enableServiceRequest = new EnableServiceRequest();
			enableServiceRequest.setTransactionAction(TransactionActionType.ABORT_TRANSACTION);
			DisplayOutput displayOutput = new DisplayOutput();
			displayOutput.setDevice(DeviceType.CUSTOMER_DISPLAY);
			displayOutput.setInfoQualify(InfoQualifyType.DISPLAY);
			OutputContent outputContent = new OutputContent();
			PredefinedContent predefinedContent = new PredefinedContent();
			predefinedContent.setReferenceID("AcceptedAnimated");
			outputContent.setPredefinedContent(predefinedContent);
			outputContent.setOutputFormat(OutputFormatType.MESSAGE_REF);
			displayOutput.setOutputContent(outputContent);
			enableServiceRequest.setDisplayOutput(displayOutput);

			TerminalAPIRequest finishRequest = getRequestBuilder().withEnableServiceRequest(enableServiceRequest).build();
			// The finishing request's response is discarded; only an exception from it changes the
			// outcome, and that exception replaces the acquisition result.
			executeRequest(finishRequest);

			CardAcquisitionResponseToCardAcquisitionResultConverter converter = new CardAcquisitionResponseToCardAcquisitionResultConverter();
			return converter.convert(response.getSaleToPOIResponse().getCardAcquisitionResponse());
		} catch (Exception e) {
			throw new AdyenApiException(e);
		}
	}

	@Override
	public String getNewServiceId() {
		// Every service id in this class not supplied by a caller comes from this shared generator
		// instance.
		return ServiceIdGenerator.getInstance().generate();
	}

	/**
	 * Subclasses provide the transport; any exception they throw is wrapped in AdyenApiException
	 * by the calling operation.
	 */
	protected abstract TerminalAPIResponse executeRequest(TerminalAPIRequest request) throws Exception;

	/**
	 * Attaches whichever of applicationName and integratorName is non-null; with both null the
	 * acquirer data carries no application info.
	 */
	private void setApplicationInfo(SaleToAcquirerData saleToAcquirerData) {
		if (applicationName == null && integratorName == null) {
			return;
		}

		ApplicationInfo applicationInfo = new ApplicationInfo();
		if (applicationName != null) {
			CommonField commonField = new CommonField();
			commonField.setName(applicationName);
			applicationInfo.setMerchantApplication(commonField);
		}

		if (integratorName != null) {
			ExternalPlatform externalPlatform = new ExternalPlatform();
			externalPlatform.setIntegrator(integratorName);
			applicationInfo.setExternalPlatform(externalPlatform);
		}

		saleToAcquirerData.setApplicationInfo(applicationInfo);
	}

	/**
	 * Maps payment flags to tender option names in a fixed order: tipping first, then receipt
	 * handling by the cash register.
	 */
	private List<String> getTenderOptions(Payment payment) {
		ArrayList<String> options = new ArrayList<>();

		if (payment.isEnableTipping()) {
			options.add("AskGratuity");
		}
		if (payment.isSlipPrintedByEcr()) {
			options.add("ReceiptHandler");
		}

		return options;
	}

	/**
	 * Convenience overload used by every operation except payments, so each such request carries a
	 * fresh service id.
	 */
	private TerminalAPIRequestBuilder getRequestBuilder() {
		return getRequestBuilder(getNewServiceId());
	}

	private TerminalAPIRequestBuilder getRequestBuilder(String serviceId) {
		return new TerminalAPIRequestBuilder(cashRegisterId, serviceId, terminalId);
	}

}
