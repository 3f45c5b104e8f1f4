package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReceivedID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Operation" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="ExceptionMsg" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "receivedID",
    "operation",
    "exceptionMsg"
})
@XmlRootElement(name = "GetPos")
public class GetPos {

    // Optional in the schema; a null value omits the element from the request.
    @XmlElement(name = "ReceivedID")
    protected String receivedID;
    // No minOccurs, and an int cannot be null, so this is always written. Left unset it goes out
    // as 0.
    @XmlElement(name = "Operation")
    protected int operation;
    // Optional; a null value leaves the element out.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the receivedID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReceivedID() {
        return receivedID;
    }

    /**
     * Sets the value of the receivedID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReceivedID(String value) {
        this.receivedID = value;
    }

    /**
     * Gets the value of the operation property.
     * 
     */
    public int getOperation() {
        // Returns 0 both when never set and when the element was absent.
        return operation;
    }

    /**
     * Sets the value of the operation property.
     * 
     */
    public void setOperation(int value) {
        this.operation = value;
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
