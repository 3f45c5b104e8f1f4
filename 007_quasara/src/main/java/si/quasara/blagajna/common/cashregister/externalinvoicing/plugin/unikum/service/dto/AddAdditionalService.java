/*
 * Holds the parameters of an AddAdditionalService SOAP request, which JAXB marshals by reading the
 * fields directly. Six wrapper objects carry the user code, task token, guest registration code,
 * selling point, document number and document time. The service list is written only as
 * references. ObjectFactory fills the object through its setters, and AddAdditionalServiceBody
 * then hands it the body's own service list.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder sets the order of the child elements, so any new mapped field must also be listed here
 * or JAXB rejects the mapping. The empty name makes the type anonymous.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"userCode", "taskToken", "guestRegistrationCode", "sellingPoint", "documentNr", "documentDateTime", "additionalServiceList"})
@XmlRootElement
public class AddAdditionalService {

    @XmlElement(name = "UserCode")
    private UserCode userCode;

    @XmlElement(name = "TaskToken")
    private TaskToken taskToken;

    @XmlElement(name = "GuestRegistrationCode")
    private GuestRegistrationCode guestRegistrationCode;

    @XmlElement(name = "SellingPoint")
    private SellingPoint sellingPoint;

    @XmlElement(name = "DocumentNr")
    private DocumentNr documentNr;

    @XmlElement(name = "DocumentDateTime")
    private DocumentDateTime documentDateTime;

    // Marshals as an AdditionalServiceList wrapper with one item element per service.
    // AdditionalServiceAdapter replaces each service with an href of "#" plus its id, so id "1"
    // gives href="#1" and ids must be set before marshalling.
    @XmlElementWrapper(name = "AdditionalServiceList")
    @XmlElement(name = "item")
    @XmlJavaTypeAdapter(AdditionalServiceAdapter.class)
    private List<AdditionalService> additionalServiceList;

    public UserCode getUserCode() {
        return userCode;
    }

    public void setUserCode(UserCode userCode) {
        this.userCode = userCode;
    }

    public TaskToken getTaskToken() {
        return taskToken;
    }

    public void setTaskToken(TaskToken taskToken) {
        this.taskToken = taskToken;
    }

    public GuestRegistrationCode getGuestRegistrationCode() {
        return guestRegistrationCode;
    }

    public void setGuestRegistrationCode(GuestRegistrationCode guestRegistrationCode) {
        this.guestRegistrationCode = guestRegistrationCode;
    }

    public SellingPoint getSellingPoint() {
        return sellingPoint;
    }

    public void setSellingPoint(SellingPoint sellingPoint) {
        this.sellingPoint = sellingPoint;
    }

    public DocumentNr getDocumentNr() {
        return documentNr;
    }

    public void setDocumentNr(DocumentNr documentNr) {
        this.documentNr = documentNr;
    }

    public DocumentDateTime getDocumentDateTime() {
        return documentDateTime;
    }

    public void setDocumentDateTime(DocumentDateTime documentDateTime) {
        this.documentDateTime = documentDateTime;
    }

    public List<AdditionalService> getAdditionalServiceList() {
        return additionalServiceList;
    }

    // Stores the given list itself, not a copy, so services added to that list later are still
    // marshalled.
    public void setAdditionalServiceList(List<AdditionalService> additionalServiceList) {
        this.additionalServiceList = additionalServiceList;
    }
}
