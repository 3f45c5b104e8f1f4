/*
 * Root wrapper that LargoExporter marshals into one XML document, with one record child per add
 * call, in call order.
 */
package si.quasara.blagajna.common.util.export.largo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "records")
@XmlAccessorType(XmlAccessType.FIELD)
public class LargoBookKeepingRecords {

    /**
     * Has no setter, so every export writes this same attribute value.
     */
    @XmlAttribute(name = "name")
    private String name = "KnjizbeIzmenjava";

    /**
     * Starts empty, so an export with no data still yields a root element with no record children.
     */
    @XmlElement(name = "record")
    private List<LargoBookKeepingRecord> records = new ArrayList<>();

    public void add(LargoBookKeepingRecord record) {
        records.add(record);
    }


}
