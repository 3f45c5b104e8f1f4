/*
 * Identifies the terminal transaction to refund by its POI transaction ID and timestamp, the same
 * pair the converters copy into results.
 */
package si.quasara.adyen.terminal.transaction;

import java.util.Date;

public class Refund {

	private final String poiTransactionId;

	private final Date poiTransactionDate;

	public Refund(String poiTransactionId, Date poiTransactionDate) {
		this.poiTransactionId = poiTransactionId;
		this.poiTransactionDate = poiTransactionDate;
	}

	public String getPoiTransactionId() {
		return poiTransactionId;
	}

	public Date getPoiTransactionDate() {
		return poiTransactionDate;
	}
}
