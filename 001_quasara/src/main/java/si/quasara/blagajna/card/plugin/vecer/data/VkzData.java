package si.quasara.blagajna.card.plugin.vecer.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML document sent to the loyalty service for one sale.
 */
@XmlRootElement(name = "VkzData")
@XmlAccessorType(XmlAccessType.FIELD)
public class VkzData {
    @XmlElement(name = "Zapis")
    private VkzRecord record;

    public VkzData() {
    }

    public VkzData(VkzRecord record) {
        this.record = record;
    }
}
