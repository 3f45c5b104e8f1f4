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
		"helloResult"
})
@XmlRootElement(name = "HelloResponse")
public class HelloResponse {

	// Fields are bound directly, so this element name, not the getter, decides what is read from
	// the reply. A reply without HelloResult leaves the field null.
	@XmlElement(name = "HelloResult")
	protected String helloResult;

	/**
	 * Gets the value of the helloResult property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getHelloResult() {
		return helloResult;
	}

	/**
	 * Sets the value of the helloResult property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setHelloResult(String value) {
		this.helloResult = value;
	}

}
