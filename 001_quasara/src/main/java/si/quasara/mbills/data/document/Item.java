/*
 * One bill line that JAXB marshals from its fields, with setters only; amount is stored as given,
 * and nothing here computes it from price, quantity and discount.
 */
package si.quasara.mbills.data.document;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Item {
	private String title;
	private BigDecimal price;
	private BigDecimal quantity;
	private BigDecimal discount;
	private BigDecimal amount;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
