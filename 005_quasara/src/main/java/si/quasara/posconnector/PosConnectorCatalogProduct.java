/*
 * The leaf entry of the catalog copy: one product's identity fields plus its active gross price
 * and a sale flag. priceAmount and priceCurrencyCode are null together when no gross price was
 * found. The class offers getters but no setters for these three fields.
 */
package si.quasara.posconnector;

import java.math.BigDecimal;

public class PosConnectorCatalogProduct extends PosConnectorCatalogEntry {

	private BigDecimal priceAmount;
	private String priceCurrencyCode;
	private boolean isAvailableForSale;

	public PosConnectorCatalogProduct() {
		super();
	}

	public PosConnectorCatalogProduct(Long id, String name, String code,
			String description, BigDecimal priceAmount,
			String priceCurrencyCode, boolean availableForSale) {
		super(id, name, code, description);
		this.priceAmount = priceAmount;
		this.priceCurrencyCode = priceCurrencyCode;
		this.isAvailableForSale = availableForSale;
	}

	public BigDecimal getPriceAmount() {
		return priceAmount;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public boolean isAvailableForSale() {
		return isAvailableForSale;
	}

}
