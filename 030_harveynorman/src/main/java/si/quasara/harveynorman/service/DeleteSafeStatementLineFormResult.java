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
 *         &lt;element name="Delete_SafeStatementLineForm_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteSafeStatementLineFormResult"
})
@XmlRootElement(name = "Delete_SafeStatementLineForm_Result")
public class DeleteSafeStatementLineFormResult {

    // This is a primitive boolean. A reply lacking this element leaves it false, which reads the
    // same as the service answering false.
    @XmlElement(name = "Delete_SafeStatementLineForm_Result")
    protected boolean deleteSafeStatementLineFormResult;

    /**
     * Gets the value of the deleteSafeStatementLineFormResult property.
     * 
     */
    public boolean isDeleteSafeStatementLineFormResult() {
        // A never-filled instance also reports false, so false alone does not prove a reply
        // arrived.
        return deleteSafeStatementLineFormResult;
    }

    /**
     * Sets the value of the deleteSafeStatementLineFormResult property.
     * 
     */
    public void setDeleteSafeStatementLineFormResult(boolean value) {
        this.deleteSafeStatementLineFormResult = value;
    }

}
