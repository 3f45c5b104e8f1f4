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
 *         &lt;element name="Delete_StatementIncExpExternalForm_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteStatementIncExpExternalFormResult"
})
@XmlRootElement(name = "Delete_StatementIncExpExternalForm_Result")
public class DeleteStatementIncExpExternalFormResult {

    // This is a primitive boolean. When the reply omits this element it remains false, the same
    // value as an explicit false from the service.
    @XmlElement(name = "Delete_StatementIncExpExternalForm_Result")
    protected boolean deleteStatementIncExpExternalFormResult;

    /**
     * Gets the value of the deleteStatementIncExpExternalFormResult property.
     * 
     */
    public boolean isDeleteStatementIncExpExternalFormResult() {
        // A fresh, never-filled instance reports false too.
        return deleteStatementIncExpExternalFormResult;
    }

    /**
     * Sets the value of the deleteStatementIncExpExternalFormResult property.
     * 
     */
    public void setDeleteStatementIncExpExternalFormResult(boolean value) {
        this.deleteStatementIncExpExternalFormResult = value;
    }

}
