package si.quasara.blagajna.card.plugin.vecer.data;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One product of a sale reported for loyalty points: its id and name, quantity, unit price after
 * the line discount and the loyalty discount percentage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VkzProduct {
    @XmlElement(name = "Sifra")
    private String id;
    @XmlElement(name = "Naziv")
    private String name;
    @XmlElement(name = "Kolicina")
    private BigDecimal quantity;
    @XmlElement(name = "Cena")
    private BigDecimal price;
    @XmlElement(name = "Popust")
    private BigDecimal discount;

    public VkzProduct() {
    }

    public VkzProduct(String id, String name, BigDecimal quantity, BigDecimal price, BigDecimal discount) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.discount = discount;
    }
}
