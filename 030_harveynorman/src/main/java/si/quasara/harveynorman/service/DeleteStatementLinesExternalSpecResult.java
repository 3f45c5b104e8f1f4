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
 *         &lt;element name="Delete_StatementLinesExternalSpec_Result" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "deleteStatementLinesExternalSpecResult"
})
@XmlRootElement(name = "Delete_StatementLinesExternalSpec_Result")
public class DeleteStatementLinesExternalSpecResult {

    // This is a primitive boolean. If the reply lacks this element the value stays false,
    // identical to an explicit false answer.
    @XmlElement(name = "Delete_StatementLinesExternalSpec_Result")
    protected boolean deleteStatementLinesExternalSpecResult;

    /**
     * Gets the value of the deleteStatementLinesExternalSpecResult property.
     * 
     */
    public boolean isDeleteStatementLinesExternalSpecResult() {
        // A newly created, never-filled instance returns false too.
        return deleteStatementLinesExternalSpecResult;
    }

    /**
     * Sets the value of the deleteStatementLinesExternalSpecResult property.
     * 
     */
    public void setDeleteStatementLinesExternalSpecResult(boolean value) {
        this.deleteStatementLinesExternalSpecResult = value;
    }

}
