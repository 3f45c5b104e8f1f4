/*
 * Lets callers push product values into a form that implements it, one setter each for name, EAN
 * code, code, tax type, metric, sales gross price and a separate sales tax type.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;

public interface CreateProductDialogEditForm {
	public void setProductName(String productName);
	public void setEanCode(String eanCode);
	public void setCode(String code);
	public void setTaxType(TaxType taxType);
	public void setMetric(Metric metric);
	public void setSalesGrossPrice(Money salesGrossPrice);
	public void setSalesTaxType(TaxType salesTaxType);
}
