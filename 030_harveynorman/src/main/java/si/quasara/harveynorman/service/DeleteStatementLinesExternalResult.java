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
 *         &lt;element name="Delete_StatementLinesExternal_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteStatementLinesExternalResult"
})
@XmlRootElement(name = "Delete_StatementLinesExternal_Result")
public class DeleteStatementLinesExternalResult {

    // This is a primitive boolean, so a reply missing this element leaves it false. That cannot be
    // told apart from the service returning false.
    @XmlElement(name = "Delete_StatementLinesExternal_Result")
    protected boolean deleteStatementLinesExternalResult;

    /**
     * Gets the value of the deleteStatementLinesExternalResult property.
     * 
     */
    public boolean isDeleteStatementLinesExternalResult() {
        // Also false for an instance that was never filled.
        return deleteStatementLinesExternalResult;
    }

    /**
     * Sets the value of the deleteStatementLinesExternalResult property.
     * 
     */
    public void setDeleteStatementLinesExternalResult(boolean value) {
        this.deleteStatementLinesExternalResult = value;
    }

}
