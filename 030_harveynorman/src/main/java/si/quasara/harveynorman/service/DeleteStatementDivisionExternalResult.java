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
 *         &lt;element name="Delete_StatementDivisionExternal_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteStatementDivisionExternalResult"
})
@XmlRootElement(name = "Delete_StatementDivisionExternal_Result")
public class DeleteStatementDivisionExternalResult {

    // This is a primitive boolean, so a missing element in the reply leaves it false. That is
    // indistinguishable from an explicit false answer.
    @XmlElement(name = "Delete_StatementDivisionExternal_Result")
    protected boolean deleteStatementDivisionExternalResult;

    /**
     * Gets the value of the deleteStatementDivisionExternalResult property.
     * 
     */
    public boolean isDeleteStatementDivisionExternalResult() {
        // Also false on an instance that was created but never unmarshalled.
        return deleteStatementDivisionExternalResult;
    }

    /**
     * Sets the value of the deleteStatementDivisionExternalResult property.
     * 
     */
    public void setDeleteStatementDivisionExternalResult(boolean value) {
        this.deleteStatementDivisionExternalResult = value;
    }

}
