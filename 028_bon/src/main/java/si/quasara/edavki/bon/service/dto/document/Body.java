/*
 * Carries the voucher Data element inside the document body. JAXB binds the field directly, next
 * to whatever the AbstractBody base maps, and the accessors let callers fill or read it.
 */
package si.quasara.edavki.bon.service.dto.document;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import si.quasara.edavki.bon.service.dto.common.AbstractBody;

@XmlAccessorType(XmlAccessType.FIELD)
public class Body extends AbstractBody {

    @XmlElement(name = "Data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
