/*
 * Mutable JAXB bean for the taxpayer in the header. Each field maps by field access to a
 * same-named element in the EDP common namespace, and plain getters and setters are its only
 * behaviour.
 */
package si.quasara.edavki.bon.service.dto.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TaxPayer {
    /**
     * Primitive long, so a tax number that was never set marshals as 0 rather than being left out;
     * postNumber below behaves the same way.
     */
    @XmlElement(name = "taxNumber", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private long taxNumber;
    /**
     * JAXB writes enum constants by name, so this element's text is SP, PO or FO.
     */
    @XmlElement(name = "taxpayerType", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private TaxPayerType taxpayerType;
    @XmlElement(name = "name", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private String name;
    /**
     * Strings left null are left out of the output, unlike the primitive number fields.
     */
    @XmlElement(name = "address1", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private String address1;
    // TODO: address2
    @XmlElement(name = "postNumber", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private int postNumber;
    @XmlElement(name = "postName", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private String postName;

    /**
     * Returns 0 when no tax number was set or unmarshalled.
     */
    public long getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(long taxNumber) {
        this.taxNumber = taxNumber;
    }

    public TaxPayerType getTaxpayerType() {
        return taxpayerType;
    }

    public void setTaxpayerType(TaxPayerType taxpayerType) {
        this.taxpayerType = taxpayerType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public int getPostNumber() {
        return postNumber;
    }

    public void setPostNumber(int postNumber) {
        this.postNumber = postNumber;
    }

    public String getPostName() {
        return postName;
    }

    public void setPostName(String postName) {
        this.postName = postName;
    }
}
