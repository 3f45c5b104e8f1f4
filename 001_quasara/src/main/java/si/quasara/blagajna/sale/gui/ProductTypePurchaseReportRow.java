/*
 * Holds one purchase report line as an object: identifying names plus a quantity and money totals
 * that can be accumulated. getKey gives a value key over org unit, product type name, group and
 * vendor id for spotting rows to combine. merge adds another row's totals into this one, and
 * compareTo orders rows for display by org unit, then by group and vendor, then by product name.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.StringUtils;

public class ProductTypePurchaseReportRow implements Comparable<ProductTypePurchaseReportRow> {

    private final String orgUnitName;
    private final String productTypeGroupName;
    private final String productTypeName;
    private final String barCode;
    /**
     * Quantity and both prices are not final, because merge replaces them.
     */
    private BigDecimal quantity;
    private final String metric;
    private Money price;
    private Money priceWithoutVAT;
    private final Long vendorId;
    private final String vendorName;

    public ProductTypePurchaseReportRow(String orgUnitName, String productTypeName, String barCode, BigDecimal quantity,
                                        Money price, Money priceWithoutVAT, String metric, Long vendorId, String vendorName,
                                        String productTypeGroupName) {
        this.orgUnitName = orgUnitName;
        this.productTypeName = productTypeName;
        this.barCode = barCode;
        this.quantity = quantity;
        this.price = price;
        this.priceWithoutVAT = priceWithoutVAT;
        this.metric = metric;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.productTypeGroupName = productTypeGroupName;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public String getBarCode() {
        return barCode;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public Money getPrice() {
        return price;
    }

    public Money getPriceWithoutVAT() {
        return priceWithoutVAT;
    }

    public String getMetric() {
        return metric;
    }

    public Long getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getProductTypeGroupName() {
        return productTypeGroupName;
    }

    public Key getKey() {
        // Built afresh on each call from final fields, so a row's key never changes and can serve
        // as a map key.
        return new Key(orgUnitName, productTypeName, productTypeGroupName, vendorId);
    }

    public void merge(ProductTypePurchaseReportRow additionalRow) {
        // Adds in place. Quantity must be non-null on this row, while a null price here counts as
        // zero; for example, quantities 10 and 4 leave 14.
        quantity = quantity.add(additionalRow.getQuantity());
        price = zeroIfNull(price).add(additionalRow.getPrice());
        priceWithoutVAT = zeroIfNull(priceWithoutVAT).add(additionalRow.getPriceWithoutVAT());
    }

    private Money zeroIfNull(Money price) {
        return price == null ? Money.ZERO : price;
    }

    @Override
    public int compareTo(@NotNull ProductTypePurchaseReportRow other) {
        Collator collator = Collator.getInstance();
        // Primary strength makes the comparison ignore case and accent differences in the default
        // locale's collation.
        collator.setStrength(Collator.PRIMARY);

        int orgUnitNameResult = collator.compare(StringUtils.emptyIfNull(orgUnitName), StringUtils.emptyIfNull(other.orgUnitName));
        if (orgUnitNameResult != 0) {
            return orgUnitNameResult;
        }

        // Group and vendor names are joined before comparing, so group "A" with vendor "BC" ties
        // with group "AB" with vendor "C", and the product names decide.
        int byReportGroupsResult = collator
                .compare(StringUtils.emptyIfNull(getProductTypeGroupName()) + StringUtils.emptyIfNull(getVendorName()),
                        StringUtils.emptyIfNull(other.getProductTypeGroupName()) + StringUtils.emptyIfNull(other.getVendorName()));
        if (byReportGroupsResult != 0) {
            return byReportGroupsResult;
        }

        // Unlike the fields above, productTypeName is not defaulted to empty, so it must be
        // non-null.
        return collator.compare(productTypeName, other.productTypeName);
    }

    /**
     * Equal when all four fields are equal. productTypeName must be non-null, while the other
     * fields may be null and match when both are null.
     */
    public class Key {
        private final String orgUnitName;
        private final String productTypeName;
        private final String productTypeGroupName;
        private final Long vendorId;

        public Key(String orgUnitName, String productTypeName, String productTypeGroupName, Long vendorId) {
            this.orgUnitName = orgUnitName;
            this.productTypeName = productTypeName;
            this.productTypeGroupName = productTypeGroupName;
            this.vendorId = vendorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing getClass means a Key equals only another Key, never a subclass instance.
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            Key key = (Key) o;

            if (!productTypeName.equals(key.productTypeName)) {
                return false;
            }
            if (orgUnitName != null ? !orgUnitName.equals(key.orgUnitName) : key.orgUnitName != null) {
                return false;
            }
            if (productTypeGroupName != null ? !productTypeGroupName.equals(key.productTypeGroupName)
                    : key.productTypeGroupName != null) {
                return false;
            }
            return vendorId != null ? vendorId.equals(key.vendorId) : key.vendorId == null;

        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, with nulls hashing to 0, so equal keys get
            // equal hashes.
            int result = orgUnitName != null ? orgUnitName.hashCode() : 0;
            result = 31 * result + productTypeName.hashCode();
            result = 31 * result + (productTypeGroupName != null ? productTypeGroupName.hashCode() : 0);
            result = 31 * result + (vendorId != null ? vendorId.hashCode() : 0);
            return result;
        }
    }
}
