/*
 * Base for elements that carry a number marked with xsi:type xsd:double. The value is a primitive
 * double, so an instance made by the no-argument constructor holds 0.0 rather than nothing. The
 * type attribute is initialised for every instance and is therefore always written.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * An element holding a number, written with its xsi:type as the service's encoded style expects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class NumericField {

    @XmlAttribute(name = "type", namespace = SoapNamespaces.XSI)
    private QName type = new QName(SoapNamespaces.XSD, "double");

    @XmlValue
    private double data;

    public NumericField() {
    }

    public NumericField(double data) {
        this.data = data;
    }

    public double getData() {
        return data;
    }
}
