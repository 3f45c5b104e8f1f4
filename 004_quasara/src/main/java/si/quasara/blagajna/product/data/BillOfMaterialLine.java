/*
 * Holds one component of a bill of materials: a non-null product type and a non-null amount. The
 * amount can be set as a plain BigDecimal or as a Quantity whose metric must match the product's.
 * The line's value is the product's unit value times the amount. The unit value is loaded lazily
 * through its own short-lived Hibernate session and cached on the instance.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.Assert;
import si.quasara.common.hibernate.HibernateUtils;

public class BillOfMaterialLine {

	private ProductType productType;
	private BigDecimal quantity;


	public BillOfMaterialLine(ProductType productType, BigDecimal quantity) {
		// Product type is set first because the Quantity overload of setQuantity reads its metric.
		setProductType(productType);
		setQuantity(quantity);
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		Assert.notNull(productType, "productType");
		this.productType = productType;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		Assert.notNull(quantity, "quantity");
		this.quantity = quantity;
	}

	public void setQuantity(Quantity quantity) {
		Assert.notNull(quantity, "quantity");
		// Rejects a quantity in a different metric than the product, so only the amount needs
		// storing.
		Assert.equal(quantity.getMetric(), productType.getMetric());
		setQuantity(quantity.getAmount());
	}

	public Money getValue() {
		Money unitValue = getUnitValue();
		// Null when the product has no unit value at the current time.
		return unitValue != null ? unitValue.multiply(quantity) : null;
	}

	/**
	 * Transient cache; the flag lets a null unit value be cached too, not reloaded on every call.
	 */
	private transient Money unitValue;
	private transient boolean unitValueAlreadyLoaded;

	private Money getUnitValue() {
		if (!unitValueAlreadyLoaded) {
			Session session = HibernateUtils.createSession();
			try {
				unitValue = productType.getUnitValue(new Date(), session);
				// Set only after a successful load, so if loading throws, the next call tries
				// again; the finally closes the session either way.
				unitValueAlreadyLoaded = true;
			} finally {
				session.close();
			}
		}
		return unitValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BillOfMaterialLine component = (BillOfMaterialLine) o;

		// BigDecimal.equals compares scale too, so a line with 1.0 and another with 1.00 of the
		// same product are not equal.
		return productType.equals(component.productType) && quantity.equals(component.quantity);
	}

	@Override
	public int hashCode() {
		int result = productType.hashCode();
		result = 31 * result + quantity.hashCode();
		return result;
	}
}
