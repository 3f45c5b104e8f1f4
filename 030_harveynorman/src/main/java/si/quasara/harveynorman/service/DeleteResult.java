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
 *         &lt;element name="Delete_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteResult"
})
@XmlRootElement(name = "Delete_Result")
public class DeleteResult {

    // This is a primitive boolean. When the element is missing from the reply it stays false, so a
    // missing answer cannot be told apart from an explicit false.
    @XmlElement(name = "Delete_Result")
    protected boolean deleteResult;

    /**
     * Gets the value of the deleteResult property.
     * 
     */
    public boolean isDeleteResult() {
        // Also false on a fresh instance that was never filled.
        return deleteResult;
    }

    /**
     * Sets the value of the deleteResult property.
     * 
     */
    public void setDeleteResult(boolean value) {
        this.deleteResult = value;
    }

}
