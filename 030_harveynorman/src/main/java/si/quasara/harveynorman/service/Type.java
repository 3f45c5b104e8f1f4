/*
 * Maps the XML values Sale and Return to SALE and RETURN for JAXB in both directions.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Type")
@XmlEnum
public enum Type {

    @XmlEnumValue("Sale")
    SALE,

    @XmlEnumValue("Return")
    RETURN;
}
