package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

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
		"initiateTransactionResult",
		"transactionToken",
		"exceptionMsg"
})
@XmlRootElement(name = "InitiateTransactionResponse")
public class InitiateTransactionResponse {

	// Marked required, but JAXB does not check this when reading. A reply without this element
	// leaves the field null, so test for null before using it.
	@XmlElement(name = "InitiateTransactionResult", required = true)
	protected FunctionResult initiateTransactionResult;
	// Null when the reply omits the token. A misnamed element is ignored and also leaves this
	// null.
	@XmlElement(name = "Transaction_Token")
	protected String transactionToken;
	// Null when the reply carries no ExceptionMsg element.
	@XmlElement(name = "ExceptionMsg")
	protected String exceptionMsg;

	/**
	 * Gets the value of the initiateTransactionResult property.
	 *
	 * @return
	 *     possible object is
	 *     {@link FunctionResult }
	 *
	 */
	public FunctionResult getInitiateTransactionResult() {
		return initiateTransactionResult;
	}

	/**
	 * Sets the value of the initiateTransactionResult property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link FunctionResult }
	 *
	 */
	public void setInitiateTransactionResult(FunctionResult value) {
		this.initiateTransactionResult = value;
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
