/*
 * Recovers the outcome of an earlier payment from a transaction status response.
 */
package si.quasara.adyen.terminal.transaction.converters;

import com.adyen.model.nexo.RepeatedMessageResponse;
import com.adyen.model.nexo.ResultType;
import com.adyen.model.nexo.TransactionStatusResponse;

import si.quasara.adyen.terminal.transaction.PaymentResult;

public class TransactionStatusResponseToPaymentResultConverter extends AbstractResponseToResultConverter
		implements ResponseToResultConverter<TransactionStatusResponse, PaymentResult> {

	@Override
	public PaymentResult convert(TransactionStatusResponse transactionStatusResponse) {

		// On SUCCESS the repeated payment response is converted as a normal payment with the
		// service ID from its own message header; any other result yields only status, error
		// condition and raw additional response.
		if (transactionStatusResponse.getResponse().getResult().equals(ResultType.SUCCESS)) {
			RepeatedMessageResponse response =
					transactionStatusResponse.getRepeatedMessageResponse();
			return new PaymentResponseToPaymentResultConverter(
					response.getMessageHeader().getServiceID()).convert(
					response.getRepeatedResponseMessageBody().getPaymentResponse());
		}

		PaymentResult result = new PaymentResult();

		setResultStatusAndAdditionalResponse(transactionStatusResponse.getResponse(), result);

		return result;
	}
}
