package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PosDataObject complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PosDataObject", propOrder = {
		"extensionData",
		"customerName",
		"posPassword",
		"posUsername"
})
public class PosDataObject {

	// Elements are read and written in propOrder order. Renaming a field without updating
	// propOrder makes JAXB reject the class when the context is built.
	@XmlElement(name = "ExtensionData")
	protected ExtensionDataObject extensionData;
	@XmlElement(name = "CustomerName")
	protected String customerName;
	// Holds the password exactly as read from the reply. The class has no toString override, so
	// printing an instance shows only the default identity string.
	@XmlElement(name = "PosPassword")
	protected String posPassword;
	// Null when the reply omits PosUsername, and the same holds for each other field of this type.
	@XmlElement(name = "PosUsername")
	protected String posUsername;

	/**
	 * Gets the value of the extensionData property.
	 *
	 * @return
	 *     possible object is
	 *     {@link ExtensionDataObject }
	 *
	 */
	public ExtensionDataObject getExtensionData() {
		return extensionData;
	}

	/**
	 * Sets the value of the extensionData property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link ExtensionDataObject }
	 *
	 */
	public void setExtensionData(ExtensionDataObject value) {
		this.extensionData = value;
	}

	/**
	 * Gets the value of the customerName property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * Sets the value of the customerName property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setCustomerName(String value) {
		this.customerName = value;
	}

	/**
	 * Gets the value of the posPassword property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getPosPassword() {
		return posPassword;
	}

	/**
	 * Sets the value of the posPassword property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setPosPassword(String value) {
		this.posPassword = value;
	}

	/**
	 * Gets the value of the posUsername property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getPosUsername() {
		return posUsername;
	}

	/**
	 * Sets the value of the posUsername property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setPosUsername(String value) {
		this.posUsername = value;
	}

}
