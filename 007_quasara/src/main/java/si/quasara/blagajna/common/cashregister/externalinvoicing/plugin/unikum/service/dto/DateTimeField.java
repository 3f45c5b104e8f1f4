/*
 * Base for elements that carry a timestamp marked with xsi:type xsd:dateTime. The Date constructor
 * formats in the JVM's default time zone, to whole seconds and with no offset, so 14:05:30.999
 * local time becomes ...T14:05:30. The no-argument constructor, used by JAXB, leaves the value
 * null.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * An element holding a timestamp as xsd:dateTime in local time, for example 2024-03-01T14:05:00.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class DateTimeField {

    @XmlAttribute(name = "type", namespace = SoapNamespaces.XSI)
    private QName type = new QName(SoapNamespaces.XSD, "dateTime");

    @XmlValue
    private String data;

    public DateTimeField() {
    }

    public DateTimeField(Date data) {
        this.data = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(data);
    }

    public String getData() {
        return data;
    }
}
