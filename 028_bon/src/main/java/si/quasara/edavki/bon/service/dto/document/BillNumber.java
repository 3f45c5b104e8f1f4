/*
 * JAXB bean that identifies one bill by three strings: business premise, electronic device and
 * invoice number. Field access maps each one to an element in the FU imported-types namespace.
 */
package si.quasara.edavki.bon.service.dto.document;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Can be marshalled on its own as a BillNumber root, and Data also embeds it as a child element.
 */
@XmlRootElement(name = "BillNumber")
@XmlAccessorType(XmlAccessType.FIELD)
public class BillNumber {

    @XmlElement(name = "BusinessPremiseID", namespace = "http://edavki.durs.si/Documents/Schemas/FU_Imported_Types_1.xsd")
    private String businessPremiseID;
    @XmlElement(name = "ElectronicDeviceID", namespace = "http://edavki.durs.si/Documents/Schemas/FU_Imported_Types_1.xsd")
    private String electronicDeviceID;
    @XmlElement(name = "InvoiceNumber", namespace = "http://edavki.durs.si/Documents/Schemas/FU_Imported_Types_1.xsd")
    private String invoiceNumber;

    /**
     * No-argument constructor that JAXB needs to create instances when unmarshalling.
     */
    public BillNumber() {
    }

    /**
     * Stores the three parts as given without checking them, so null or empty values pass straight
     * into the XML.
     */
    public BillNumber(String businessPremiseID, String electronicDeviceID, String invoiceNumber) {
        this.businessPremiseID = businessPremiseID;
        this.electronicDeviceID = electronicDeviceID;
        this.invoiceNumber = invoiceNumber;
    }

    public String getBusinessPremiseID() {
        return businessPremiseID;
    }

    public void setBusinessPremiseID(String businessPremiseID) {
        this.businessPremiseID = businessPremiseID;
    }

    public String getElectronicDeviceID() {
        return electronicDeviceID;
    }

    public void setElectronicDeviceID(String electronicDeviceID) {
        this.electronicDeviceID = electronicDeviceID;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }
}
