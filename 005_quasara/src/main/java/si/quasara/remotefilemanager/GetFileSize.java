package si.quasara.remotefilemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getFileSize complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getFileSize"&gt;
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
@XmlType(name = "getFileSize", propOrder = {
    "fileWithPath"
})
public class GetFileSize {

    // This is null when the element is absent (minOccurs 0), and a null value is not marshalled.
    // JAXB binds the field by name, so renaming it renames the XML element.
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
