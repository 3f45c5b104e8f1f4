package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.IdNameSummary;

/**
 * Id and name of a product type, for document line summaries that need not load the product.
 * Two are equal when their ids are equal.
 */
public class ProductTypeIdAndNameAndMetric extends IdNameSummary {

	public ProductTypeIdAndNameAndMetric(long id, String name) {
		super(id, name);
	}

	public ProductTypeIdAndNameAndMetric(ProductType productType) {
		super(productType.getId(), productType.getName());
	}
}
