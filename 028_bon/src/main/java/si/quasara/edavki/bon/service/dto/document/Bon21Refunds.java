/*
 * Wraps the refund details so that each entry marshals as a repeated Bon21RefundDetails element
 * inside one Bon21Refunds element.
 */
package si.quasara.edavki.bon.service.dto.document;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Bon21Refunds")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bon21Refunds {
    @XmlElement(name = "Bon21RefundDetails")
    private List<Bon21RefundDetails> bon21Refunds = new ArrayList<>();

    /**
     * Returns the live list, not a copy; Data.addBon21Refund appends through it so that its
     * running sum stays in step.
     */
    public List<Bon21RefundDetails> getBon21Refunds() {
        return bon21Refunds;
    }
}
