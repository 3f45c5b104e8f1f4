/*
 * Builds a PaymentResult from a nexo payment response: common status and POI transaction data
 * through the inherited helpers, then card brand, masked card number, authorized and tip amounts
 * and approval code from the payment result block when present, and last the service ID passed to
 * the constructor.
 */
package si.quasara.adyen.terminal.transaction.converters;

import com.adyen.model.nexo.AmountsResp;
import com.adyen.model.nexo.PaymentInstrumentData;
import com.adyen.model.nexo.PaymentResponse;

import si.quasara.adyen.terminal.transaction.PaymentResult;

public class PaymentResponseToPaymentResultConverter
		extends AbstractResponseToResultConverter
		implements ResponseToResultConverter<PaymentResponse, PaymentResult> {

	private final String serviceId;

	public PaymentResponseToPaymentResultConverter(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public PaymentResult convert(PaymentResponse response) {
		PaymentResult result = new PaymentResult();

		setResultStatusAndAdditionalResponse(response.getResponse(), result);

		setPoiTransaction(response.getPOIData(), result);

		com.adyen.model.nexo.PaymentResult paymentResult = response.getPaymentResult();
		// Without a payment result block the result keeps only status, transaction data and
		// service ID.
		if (paymentResult != null) {
			setPaymentInstrumentData(paymentResult.getPaymentInstrumentData(), result);
			setAmountData(paymentResult.getAmountsResp(), result);
			if (paymentResult.getPaymentAcquirerData() != null) {
				result.setAuthorizationCode(paymentResult.getPaymentAcquirerData().getApprovalCode());
			}
		}
		result.setServiceId(serviceId);

		return result;
	}

	private void setAmountData(AmountsResp amountsResp, PaymentResult result) {
		if (amountsResp == null) {
			return;
		}

		result.setAuthorizedAmount(amountsResp.getAuthorizedAmount());
		result.setTipAmount(amountsResp.getTipAmount());
	}

	/**
	 * The instrument block is dereferenced without a check, so it must be non-null; card brand and
	 * masked number are set only when card data exists.
	 */
	private void setPaymentInstrumentData(PaymentInstrumentData paymentInstrumentData, PaymentResult result) {
		if (paymentInstrumentData.getCardData() != null) {
			result.setCardCompanyName(paymentInstrumentData.getCardData().getPaymentBrand());
			result.setMaskedCardNumber(paymentInstrumentData.getCardData().getMaskedPAN());
		}
	}
}
