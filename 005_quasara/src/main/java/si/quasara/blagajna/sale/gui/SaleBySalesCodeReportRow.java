/*
 * Holds one result row of the sales-code report. The HQL query in SaleBySalesCodeReport builds it
 * through a select-new expression.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;

public class SaleBySalesCodeReportRow {
	private Long salesCodeId;
	private String salesCodeName;
	private Money grossTotal;
	
	public SaleBySalesCodeReportRow(Long salesCodeId, String salesCodeName, BigDecimal grossTotal) {
		this.salesCodeId = salesCodeId;
		this.salesCodeName = salesCodeName;
		// A null sum is stored as zero, so getGrossTotal never wraps null.
		this.grossTotal = new Money(grossTotal==null ? BigDecimal.ZERO : grossTotal);
	}
	
	public Long getSalesCodeId() {
		return salesCodeId;
	}
	
	public String getSalesCodeName() {
		return salesCodeName;
	}
	
	public Money getGrossTotal() {
		return grossTotal;
	}
}
