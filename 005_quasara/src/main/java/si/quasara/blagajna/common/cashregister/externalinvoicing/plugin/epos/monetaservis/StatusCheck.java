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
		"transactionReferenceID",
		"returnStatus",
		"exceptionMsg"
})
@XmlRootElement(name = "StatusCheck")
public class StatusCheck {

	// Required in the schema sense only. A null reference ID is omitted from the request instead
	// of raising an error.
	@XmlElement(name = "Transaction_ReferenceID", required = true)
	protected String transactionReferenceID;
	// Sent with the request because ReturnStatus is INOUT on statusCheck, and leaving it null
	// omits the element. The value sent back arrives in StatusCheckResponse, not here.
	@XmlElement(name = "ReturnStatus")
	protected StatusObject returnStatus;
	// A null value leaves the element out of the request.
	@XmlElement(name = "ExceptionMsg")
	protected String exceptionMsg;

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
	 * Gets the value of the returnStatus property.
	 *
	 * @return
	 *     possible object is
	 *     {@link StatusObject }
	 *
	 */
	public StatusObject getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Sets the value of the returnStatus property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link StatusObject }
	 *
	 */
	public void setReturnStatus(StatusObject value) {
		this.returnStatus = value;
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
