/*
 * Converts a nexo reversal response into a RefundResult using only the shared helpers: status,
 * error condition, raw additional response, and POI transaction ID and time.
 */
package si.quasara.adyen.terminal.transaction.converters;

import com.adyen.model.nexo.ReversalResponse;

import si.quasara.adyen.terminal.transaction.RefundResult;

public class ReversalResponseToRefundResultConverter extends AbstractResponseToResultConverter
		implements ResponseToResultConverter<ReversalResponse, RefundResult> {

	@Override
	public RefundResult convert(ReversalResponse terminalResponse) {
		RefundResult result = new RefundResult();

		setResultStatusAndAdditionalResponse(terminalResponse.getResponse(), result);

		setPoiTransaction(terminalResponse.getPOIData(), result);

		return result;
	}
}
