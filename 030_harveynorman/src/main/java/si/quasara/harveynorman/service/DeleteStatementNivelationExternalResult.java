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
 *         &lt;element name="Delete_StatementNivelationExternal_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteStatementNivelationExternalResult"
})
@XmlRootElement(name = "Delete_StatementNivelationExternal_Result")
public class DeleteStatementNivelationExternalResult {

    // This is a primitive boolean. An absent element in the reply leaves it false, which looks the
    // same as the service answering false.
    @XmlElement(name = "Delete_StatementNivelationExternal_Result")
    protected boolean deleteStatementNivelationExternalResult;

    /**
     * Gets the value of the deleteStatementNivelationExternalResult property.
     * 
     */
    public boolean isDeleteStatementNivelationExternalResult() {
        // Also false on an instance that was never filled from a reply.
        return deleteStatementNivelationExternalResult;
    }

    /**
     * Sets the value of the deleteStatementNivelationExternalResult property.
     * 
     */
    public void setDeleteStatementNivelationExternalResult(boolean value) {
        this.deleteStatementNivelationExternalResult = value;
    }

}
