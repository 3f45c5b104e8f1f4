/*
 * Read-only snapshot of a product type's id, name, code, barcode, metric code and sales value,
 * which can be turned back into the entity by loading it by id.
 */
package si.quasara.blagajna.product.data;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;

public class ProductTypeSummary {

	private long id;

	private String name;

	private String code;

	private String barcode;

	private String metricCode;

	private Money salesValue;

	/**
	 * A name-only summary has id 0 and null for every other field, so getDataObject looks up id 0.
	 */
	public ProductTypeSummary(String name) {
		this(0L, name, null, null, null, null);
	}

	/**
	 * The metric code is null when the product has no metric.
	 */
	public ProductTypeSummary(ProductType product) {
		this(product.getId(),
			product.getName(), product.getCode(),
			product.getBarcode(),
			(product.getMetric() != null? product.getMetric().getCode(): null),
			product.getSalesValue());
	}

	public ProductTypeSummary(long id, String name, String code, String barcode, String metricCode, Money salesValue) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.barcode = barcode;
		this.metricCode = metricCode;
		this.salesValue = salesValue;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getMetricCode() {
		return metricCode;
	}

	public Money getSalesValue() {
		return salesValue;
	}

	/**
	 * Session.get returns null when no ProductType row has this id.
	 */
	public ProductType getDataObject(Session session) {
		assert session != null : "session should not be null";

		return (ProductType) session.get(ProductType.class, id);
	}


}
