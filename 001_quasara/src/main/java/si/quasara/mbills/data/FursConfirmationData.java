package si.quasara.mbills.data;

import java.util.Date;

/**
 * The tax authority's confirmation of a bill paid with mBills: its number, time, ZOI and EOR.
 */
public class FursConfirmationData {
	private String billNumber;
	private Date documentTimestamp;
	private String zoi;
	private String eor;

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public Date getDocumentTimestamp() {
		return documentTimestamp;
	}

	public void setDocumentTimestamp(Date documentTimestamp) {
		this.documentTimestamp = documentTimestamp;
	}

	public String getZoi() {
		return zoi;
	}

	public void setZoi(String zoi) {
		this.zoi = zoi;
	}

	public String getEor() {
		return eor;
	}

	public void setEor(String eor) {
		this.eor = eor;
	}
}
