package si.quasara.remotefilemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for exists complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="exists"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="fileWithPath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exists", propOrder = {
    "fileWithPath"
})
public class Exists {

    // This is null when the request omits the element (minOccurs 0), and a null value is not
    // marshalled. Because JAXB binds the field itself, renaming it changes the element name on the
    // wire.
    protected String fileWithPath;

    /**
     * Gets the value of the fileWithPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileWithPath() {
        return fileWithPath;
    }

    /**
     * Sets the value of the fileWithPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileWithPath(String value) {
        this.fileWithPath = value;
    }

}
