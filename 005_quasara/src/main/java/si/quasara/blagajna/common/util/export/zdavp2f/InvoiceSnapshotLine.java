/*
 * Holds one invoice line's figures after both discounts are applied, and splits them into the
 * amounts a tax report needs. Each VAT getter returns the whole tax total when the tax type
 * matches its rate, and a new zero Money otherwise. Each base getter returns the gross total when
 * the turnover type, or for the tax-free base the vendor's VAT status, matches. negate reverses
 * the signs of the line in place, and getCopy builds a new line from the current field values.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.product.data.TaxType;

public class InvoiceSnapshotLine {

    private Long id;

    private String productCode;

    private String productName;

    private Quantity quantity;

    private Money grossTotalWithBothDiscounts;

    private Money netTotalWithBothDiscounts;

    private Money taxTotal;

    private TaxType taxType;

    private SalesOrderTurnoverType turnoverType;

    private boolean vendorVatLiable;

    public InvoiceSnapshotLine(Long id, String productCode, String productName,
                               Quantity quantity, Money grossTotalWithBothDiscounts,
                               Money netTotalWithBothDiscounts, Money taxTotal, TaxType taxType,
                               SalesOrderTurnoverType turnoverType,
                               boolean vendorVatLiable) {

        this.id = id;
        this.productCode = productCode;
        this.productName = productName;
        this.quantity = quantity;
        this.grossTotalWithBothDiscounts = grossTotalWithBothDiscounts;
        this.netTotalWithBothDiscounts = netTotalWithBothDiscounts;
        this.taxTotal = taxTotal;
        this.taxType = taxType;
        this.turnoverType = turnoverType;
        this.vendorVatLiable = vendorVatLiable;
    }

    public Long getId() {
        return id;
    }

    public Money getGrossUnitPrice() {
        // The unit price is the discounted total divided by the quantity, so a gross total of
        // 12.00 over a quantity of 3 gives 4.00.
        return grossTotalWithBothDiscounts.divide(quantity.getAmount());
    }

    public Money getNetUnitPrice() {
        return getNetTotalWithBothDiscounts().divide(quantity.getAmount());
    }

    public Money getLoVat() {
        if (hasLoVat())
            return taxTotal;
        // A new zero value is built on each call, so callers never share one instance.
        return new Money(BigDecimal.ZERO);
    }

    public boolean hasLoVat() {
        return taxType!= null && taxType.isSloLowVat();
    }

    public Money getHiVat() {
        if (hasHiVat())
            return taxTotal;
        return  new Money(BigDecimal.ZERO);
    }
    
    public boolean isZeroVat() {
        // A null tax type counts as zero VAT here, while the has* checks return false for null.
        return taxType == null || taxType.isZeroVat();
    }

    public boolean hasHiVat() {
        return taxType != null && taxType.isSloHiVat();
    }

    public Money getSloFlatRateCompensationVat() {
        if (hasSloFlatRateCompansationVat()) {
            return taxTotal;
        }
        return new Money(BigDecimal.ZERO);
    }

    public boolean hasSloFlatRateCompansationVat() {
        return taxType != null && taxType.isSloFlatRateCompensation();
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public Money getGrossTotalWithBothDiscounts() {
        return grossTotalWithBothDiscounts;
    }

    public Money getNetTotalWithBothDiscounts() {
        return netTotalWithBothDiscounts;
    }

    public Money getTaxTotal() {
        return taxTotal;
    }

    public TaxType getTaxType() {
        return taxType;
    }

    /**
     * Only the quantity and the three totals change sign, and the id, codes and types stay as they
     * are. Unit prices keep their sign, since -12.00 divided by -3 still gives 4.00.
     */
    public void negate() {
        quantity = quantity.negate();
        grossTotalWithBothDiscounts = grossTotalWithBothDiscounts.negate();
        netTotalWithBothDiscounts = netTotalWithBothDiscounts.negate();
        taxTotal = taxTotal.negate();
    }

    public InvoiceSnapshotLine getCopy() {
        // The new line is built from the current fields, so copying a line that was already
        // negated yields negative figures.
        return new InvoiceSnapshotLine(
            id, productCode, productName, quantity, grossTotalWithBothDiscounts,
            netTotalWithBothDiscounts, taxTotal, taxType, turnoverType, vendorVatLiable);
    }

    public Money getTaxFreeBase() {
        // A vendor that is not VAT liable puts the full gross total here, whatever the line's
        // turnover type is.
        if ((turnoverType == SalesOrderTurnoverType.TAX_FREE) || !isVendorVatLiable()) {
            return getGrossTotalWithBothDiscounts();
        }
        return new Money(BigDecimal.ZERO);
    }

    public Money getNonTaxableBase() {
        if (turnoverType == SalesOrderTurnoverType.NONTAXABLE) {
            return getGrossTotalWithBothDiscounts();
        }
        return new Money(BigDecimal.ZERO);
    }

    public Money getReverseChargeTaxBase() {
        if (turnoverType == SalesOrderTurnoverType.REVERSE_CHARGE_VAT) {
            return getGrossTotalWithBothDiscounts();
        }
        return new Money(BigDecimal.ZERO);
    }

    private boolean isVendorVatLiable() {
        return vendorVatLiable;
    }
}
