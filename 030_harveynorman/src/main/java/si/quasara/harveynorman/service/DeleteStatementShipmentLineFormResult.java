package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Delete_StatementShipmentLineForm_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteStatementShipmentLineFormResult"
})
@XmlRootElement(name = "Delete_StatementShipmentLineForm_Result")
public class DeleteStatementShipmentLineFormResult {

    // This is a primitive boolean. A reply without this element leaves it false, indistinguishable
    // from an explicit false from the service.
    @XmlElement(name = "Delete_StatementShipmentLineForm_Result")
    protected boolean deleteStatementShipmentLineFormResult;

    /**
     * Gets the value of the deleteStatementShipmentLineFormResult property.
     * 
     */
    public boolean isDeleteStatementShipmentLineFormResult() {
        // A fresh instance that was never unmarshalled reports false as well.
        return deleteStatementShipmentLineFormResult;
    }

    /**
     * Sets the value of the deleteStatementShipmentLineFormResult property.
     * 
     */
    public void setDeleteStatementShipmentLineFormResult(boolean value) {
        this.deleteStatementShipmentLineFormResult = value;
    }

}
