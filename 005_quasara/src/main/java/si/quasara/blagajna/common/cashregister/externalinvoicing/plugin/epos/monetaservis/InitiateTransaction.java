package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"transactionAmount",
		"transactionReferenceID",
		"customersOwnID",
		"transactionDelaySale",
		"transactionDelaySaleSeconds",
		"transactionToken",
		"exceptionMsg"
})
@XmlRootElement(name = "InitiateTransaction")
public class InitiateTransaction {

	// JAXB does not check required when marshalling without a schema, so a null amount is left out
	// of the request instead of being rejected, and callers must set it. The scale is kept: 12.50
	// is written as 12.50.
	@XmlElement(name = "Transaction_Amount", required = true)
	protected BigDecimal transactionAmount;
	// Also required, with the same effect: a null value is omitted, not refused.
	@XmlElement(name = "Transaction_ReferenceID", required = true)
	protected String transactionReferenceID;
	@XmlElement(name = "CustomersOwnID")
	protected String customersOwnID;
	// This is a primitive, so it is always written, and false is sent even if it was never set.
	// When reading, an absent element and false look the same.
	@XmlElement(name = "Transaction_DelaySale")
	protected boolean transactionDelaySale;
	// Always written as well, so an unset value goes out as 0.
	@XmlElement(name = "Transaction_DelaySaleSeconds")
	protected int transactionDelaySaleSeconds;
	// Sent with the request and returned again in InitiateTransactionResponse. The two are
	// separate fields, so a value set here is not seen there.
	@XmlElement(name = "Transaction_Token")
	protected String transactionToken;
	@XmlElement(name = "ExceptionMsg")
	protected String exceptionMsg;

	/**
	 * Gets the value of the transactionAmount property.
	 *
	 * @return
	 *     possible object is
	 *     {@link BigDecimal }
	 *
	 */
	public BigDecimal getTransactionAmount() {
		return transactionAmount;
	}

	/**
	 * Sets the value of the transactionAmount property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link BigDecimal }
	 *
	 */
	public void setTransactionAmount(BigDecimal value) {
		this.transactionAmount = value;
	}

	/**
	 * Gets the value of the transactionReferenceID property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getTransactionReferenceID() {
		return transactionReferenceID;
	}

	/**
	 * Sets the value of the transactionReferenceID property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setTransactionReferenceID(String value) {
		this.transactionReferenceID = value;
	}

	/**
	 * Gets the value of the customersOwnID property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getCustomersOwnID() {
		return customersOwnID;
	}

	/**
	 * Sets the value of the customersOwnID property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setCustomersOwnID(String value) {
		this.customersOwnID = value;
	}

	/**
	 * Gets the value of the transactionDelaySale property.
	 *
	 */
	public boolean isTransactionDelaySale() {
		return transactionDelaySale;
	}

	/**
	 * Sets the value of the transactionDelaySale property.
	 *
	 */
	public void setTransactionDelaySale(boolean value) {
		this.transactionDelaySale = value;
	}

	/**
	 * Gets the value of the transactionDelaySaleSeconds property.
	 *
	 */
	public int getTransactionDelaySaleSeconds() {
		return transactionDelaySaleSeconds;
	}

	/**
	 * Sets the value of the transactionDelaySaleSeconds property.
	 *
	 */
	public void setTransactionDelaySaleSeconds(int value) {
		this.transactionDelaySaleSeconds = value;
	}

	/**
	 * Gets the value of the transactionToken property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getTransactionToken() {
		return transactionToken;
	}

	/**
	 * Sets the value of the transactionToken property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setTransactionToken(String value) {
		this.transactionToken = value;
	}

	/**
	 * Gets the value of the exceptionMsg property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getExceptionMsg() {
		return exceptionMsg;
	}

	/**
	 * Sets the value of the exceptionMsg property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setExceptionMsg(String value) {
		this.exceptionMsg = value;
	}

}
