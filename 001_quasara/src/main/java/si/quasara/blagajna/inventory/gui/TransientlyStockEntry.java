/*
 * Pairs a product type with a quantity; both are set only in the constructor and read through
 * getters, with no setters to change them afterwards.
 */
package si.quasara.blagajna.inventory.gui;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductType;

public class TransientlyStockEntry {
	private ProductType productType;
	private Quantity quantity;

	public TransientlyStockEntry(ProductType productType, Quantity quantity) {
		super();
		this.productType = productType;
		this.quantity = quantity;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Quantity getQuantity() {
		return quantity;
	}

}
