/*
 * Maps the statement status values Open and Posted to OPEN and POSTED for JAXB in both directions.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Status")
@XmlEnum
public enum Status {

    @XmlEnumValue("Open")
    OPEN,

    @XmlEnumValue("Posted")
    POSTED;
}
