/*
 * Mutable holder that pairs a catalog product code with a BigDecimal amount. Both are null after
 * the no-argument constructor and are set only through the setters.
 */
package si.quasara.posconnector;

import java.math.BigDecimal;

public class PosConnectorOrderLine {

	private String catalogProductCode;
	private BigDecimal amount;

	public PosConnectorOrderLine() {
	}

	public String getCatalogProductCode() {
		return catalogProductCode;
	}

	public void setCatalogProductCode(String catalogProductCode) {
		this.catalogProductCode = catalogProductCode;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

}
