package si.quasara.blagajna.card.plugin.vecer.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One sale reported for loyalty points: the receipt's protected tax reference, its time, the
 * member's card and the products that earn points.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VkzRecord {
    @XmlElement(name = "Racun")
    private String receipt;
    @XmlElement(name = "Datum")
    private Date timestamp;
    @XmlElement(name = "Kartica")
    private String memberCode;
    @XmlElement(name = "Izdelek")
    private List<VkzProduct> products = new ArrayList<VkzProduct>();

    public VkzRecord() {
    }

    public VkzRecord(String receipt, Date timestamp, String memberCode) {
        this.receipt = receipt;
        this.timestamp = timestamp;
        this.memberCode = memberCode;
    }

    public void addProduct(VkzProduct product) {
        products.add(product);
    }
}
