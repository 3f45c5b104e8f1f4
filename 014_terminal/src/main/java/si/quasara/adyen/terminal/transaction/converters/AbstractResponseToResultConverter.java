/*
 * Shared helpers that copy what every terminal response has in common into an AbstractResult:
 * status, raw additional response, error condition, and POI transaction ID and time.
 */
package si.quasara.adyen.terminal.transaction.converters;

import com.adyen.model.nexo.POIData;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResultType;
import com.adyen.model.nexo.TransactionIdentification;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.transaction.AbstractResult;
import si.quasara.adyen.terminal.transaction.ErrorCondition;

public class AbstractResponseToResultConverter {

	/**
	 * A missing POI block leaves the transaction ID and date unset; the nexo timestamp becomes a
	 * java.util.Date through a GregorianCalendar.
	 */
	protected void setPoiTransaction(POIData poiData, AbstractResult result) {
		if (poiData == null) {
			return;
		}

		TransactionIdentification transactionIdentification =
				poiData.getPOITransactionID();
		result.setPoiTransactionId(transactionIdentification.getTransactionID());
		result.setPoiTransactionDate(transactionIdentification.getTimeStamp()
				.toGregorianCalendar().getTime());
	}

	protected void setResultStatusAndAdditionalResponse(Response response,
														AbstractResult result) {
		result.setRawAdditionalResponse(response.getAdditionalResponse());
		// Only FAILURE maps to Status.FAILURE and any other result counts as OK; the error
		// condition is looked up by its nexo value only on failure.
		result.setStatus(response.getResult().equals(ResultType.FAILURE) ?
				Status.FAILURE : Status.OK);

		if (result.getStatus().equals(Status.FAILURE)) {
			result.setErrorCondition(ErrorCondition.get(response.getErrorCondition().value()));
		}
	}
}
