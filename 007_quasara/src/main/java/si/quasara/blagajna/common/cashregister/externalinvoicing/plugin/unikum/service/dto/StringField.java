/*
 * Base for elements that carry text marked with xsi:type xsd:string; the text becomes the element
 * content as given. The no-argument constructor, used by JAXB, leaves the text null, while the
 * type attribute is initialised for every instance.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * An element holding text, written with its xsi:type as the service's encoded style expects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class StringField {

    @XmlAttribute(name = "type", namespace = SoapNamespaces.XSI)
    private QName type = new QName(SoapNamespaces.XSD, "string");

    @XmlValue
    private String data;

    public StringField() {
    }

    public StringField(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
