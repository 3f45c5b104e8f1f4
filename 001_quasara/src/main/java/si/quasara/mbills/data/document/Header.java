/*
 * The bill's header block, which JAXB marshals straight from its fields, so the field names become
 * the XML element names. It offers setters only, and by JAXB's default any field left null is left
 * out of the XML.
 */
package si.quasara.mbills.data.document;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Header {
	private String number;
	private Date timestamp;
	private BigDecimal totalAmount;
	private String taxNumber;
	private String receiptHeaderText;
	private String receiptFooterText;
	/**
	 * These two fields mirror the zoi and eor fields of FursConfirmationData.
	 */
	private String zoi;
	private String eor;

	public void setNumber(String number) {
		this.number = number;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public void setReceiptHeaderText(String receiptHeaderText) {
		this.receiptHeaderText = receiptHeaderText;
	}

	public void setReceiptFooterText(String receiptFooterText) {
		this.receiptFooterText = receiptFooterText;
	}

	public void setZoi(String zoi) {
		this.zoi = zoi;
	}

	public void setEor(String eor) {
		this.eor = eor;
	}
}
