/*
 * Request for the Read operation. It carries a location code and a document number as the
 * Location_Code and Document_No child elements.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes Location_Code before Document_No. If a field is renamed, it must be renamed
 * here as well, or JAXB rejects the class when the context is created.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "locationCode",
        "documentNo"
})
@XmlRootElement(name = "Read")
public class Read {

    @XmlElement(name = "Location_Code", required = true)
    protected String locationCode;
    @XmlElement(name = "Document_No", required = true)
    protected String documentNo;

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

}
