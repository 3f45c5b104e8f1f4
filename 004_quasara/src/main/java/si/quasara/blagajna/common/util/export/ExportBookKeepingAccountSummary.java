/*
 * Collects the amounts one invoice books to a single bookkeeping account, kept as one TaxLine per
 * pair of tax type and VAT-deductibility flag. The constructor stores the invoice id and the
 * account, then records the first amount through addAmounts. Further amounts for the same account
 * also go through addAmounts. getAmountInInvoiceCurrency totals the lines, taking net for
 * deductible ones and gross for the rest.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.util.ObjectUtils;

public class ExportBookKeepingAccountSummary {

	private Long invoiceId;
	private String bookKeepingAccount;
	/**
	 * Keyed by tax type plus deductible flag, so the same tax type booked both ways gives two
	 * separate lines.
	 */
	private Map<MyKey, TaxLine> amountsByTaxType = new HashMap<MyKey, TaxLine>();
	
	public ExportBookKeepingAccountSummary(Long invoiceId, String bookKeppingAccount, TaxType taxType, BigDecimal grossAmountInInvoiceCurrency, boolean vatDeductible) {
		this.invoiceId = invoiceId;
		this.bookKeepingAccount = bookKeppingAccount;
		addAmounts(grossAmountInInvoiceCurrency, taxType, vatDeductible);
	}
	
	public Long getInvoiceId() {
		return invoiceId;
	}
	
	public String getBookKeepingAccount() {
		return bookKeepingAccount;
	}

	public BigDecimal getAmountInInvoiceCurrency() {
		Money total = new Money(BigDecimal.ZERO); 
		for (Map.Entry<MyKey, TaxLine> entry : amountsByTaxType.entrySet()) {
			TaxLine taxLine = entry.getValue();
			MyKey key = entry.getKey();
						
			// Deductible lines count net and the others count gross: a deductible line with net
			// 100 and gross 122, plus a non-deductible line with gross 50, totals 150.
			total = total.add(key.isVatDeductible() ? taxLine.getNetTotal() : taxLine.getGrossTotal());
		}
		
		return total.getAmount();
	}
	
	public void addAmounts(BigDecimal grossAmount, TaxType taxType, boolean vatDeductible) {
		MyKey key = new MyKey(taxType, vatDeductible);
		// The first amount for a key creates a new TaxLine; later amounts are passed to that
		// line's add.
		if (!amountsByTaxType.containsKey(key)) {
			amountsByTaxType.put(key, new TaxLine(taxType, new Money(grossAmount)));						
		} else {
			amountsByTaxType.get(key).add(new Money(grossAmount));
		}
	}
	
	public Map<MyKey, TaxLine> getAmountsByTaxType() {
		return amountsByTaxType;
	}
	
	public class MyKey {
		TaxType taxType;
		boolean vatDeductible;
		
		public MyKey(TaxType taxType, boolean vatDeductible) {
			this.taxType = taxType;
			this.vatDeductible = vatDeductible;
		}
		
		public boolean isVatDeductible() {
			return vatDeductible;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

			MyKey myKey = (MyKey) o;
	
	        if (vatDeductible != myKey.vatDeductible) return false;
	        return ObjectUtils.equalOrBothNull(taxType, myKey.taxType);
		}

		@Override
		public int hashCode() {
			int result = taxType == null ? 0 : taxType.hashCode();
	        result = 31 * result + (vatDeductible ? 1 : 0);
	        return result;
		}
		
	}
}
