/*
 * Holds one row of a product-type sale report: fields that identify and group the row
 * (organization, product type, workstation, agents, owner, group, date) plus a quantity and money
 * totals. merge adds another row's quantity and money amounts into this one. getKey returns a Key
 * holding the identifying ids and strings, with value-based equals and hashCode, so it can serve
 * as a hash map key. compareTo sorts by organization name, then date, then the joined grouping
 * names, and finally by the field chosen through setOrderBy, which defaults to the product type
 * name.
 */
package si.quasara.blagajna.sale.gui;

import java.text.Collator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class ProductTypeSaleReportRow implements Comparable<ProductTypeSaleReportRow> {

    private String orgUnitName;
    private Long productTypeId;
    private String productTypeName;
    private String code;
    private String barCode;
    /**
     * Must be non-null for merge and for BY_AMOUNT ordering, which call methods on it without a
     * null check.
     */
    private Quantity quantity;

    private Money price;
    private Money grossPrice;

    /**
     * Like price, grossPrice and priceDelta, this is summed by merge, where a null on the
     * receiving row counts as zero.
     */
    private Money VATOnLine;
    private Money priceDelta;

    /*
     * Kratek opis izpolne se pri tisti vrsti, kjer je to potrebno ...
     *
     */
    private Long workstationId;
    private String workstationName;
    private String workstationGroup;

    private Long salesAgentId;
    private String salesAgentName;

    private Long orderInitiatorId;
    private String orderInitiatorName;

    private Long productTypeOwnerId;
    private String productTypeOwner;

    private Long serviceAgentId;
    private String serviceAgent;

    private Long productTypeGroup;
    private String productTypeGroupName;

    // Takrat ko je vključen razpon datumov ...

    private Date date;

    // Način urejanja seznama ...

    private ProductTypeSaleReportOrder orderBy = ProductTypeSaleReportOrder.BY_NAME;

    /**
     * Stores every argument as given; price is the only value that is changed, and only when it is
     * non-null.
     */
    public ProductTypeSaleReportRow(String orgUnitName, Long productTypeId, String productTypeName, String code, String barCode, Quantity quantity, Money price, Money grossPrice, Money VATOnLine,
                                    Money priceDelta, Long workstationId, String workstationName, String workstationGroup, Long salesAgentId, String salesAgentName,
                                    Long orderInitiatorId, String orderInitiatorName, Long productTypeOwnerId, String productTypeOwner, Long serviceAgentId, String serviceAgent,
                                    Long productTypeGroup, String productTypeGroupName, Date date) {

        this.orgUnitName = orgUnitName;
        this.productTypeId = productTypeId;
        this.productTypeName = productTypeName;
        this.code = code;
        this.barCode = barCode;
        this.quantity = quantity;
        this.price = price;
        this.grossPrice = grossPrice;
        this.VATOnLine = VATOnLine;
        this.priceDelta = priceDelta;
        this.workstationId = workstationId;
        this.workstationName = workstationName;
        this.workstationGroup = workstationGroup;
        this.salesAgentId = salesAgentId;
        this.salesAgentName = salesAgentName;
        this.orderInitiatorId = orderInitiatorId;
        this.orderInitiatorName = orderInitiatorName;
        this.productTypeOwnerId = productTypeOwnerId;
        this.productTypeOwner = productTypeOwner;
        this.serviceAgentId = serviceAgentId;
        this.serviceAgent = serviceAgent;
        this.productTypeGroup = productTypeGroup;
        this.productTypeGroupName = productTypeGroupName;
        this.date = date;

        // Only price is rounded, so grossPrice, VATOnLine and priceDelta keep their full
        // precision. A null price stays null, and merge and BY_MONEY_AMOUNT ordering treat it as
        // zero.
        if (this.price != null) {

            this.price = this.price.round();
        }
    }

    /**
     * Affects only the last tie-break in compareTo, which reads the receiver's orderBy alone, so a
     * consistent sort needs the same value set on every row.
     */
    public void setOrderBy(ProductTypeSaleReportOrder orderBy) {

        this.orderBy = orderBy;
    }

    public Long getProductTypeId() {

        return productTypeId;
    }

    public void setProductTypeId(Long productTypeId) {

        this.productTypeId = productTypeId;
    }

    public void setQuantity(Quantity quantity) {

        this.quantity = quantity;
    }

    public Money getPrice() {

        return price;
    }

    public Money getGrossPrice() {

        return grossPrice;
    }

    public String getOrgUnitName() {

        return orgUnitName;
    }

    public String getProductTypeName() {

        return productTypeName;
    }

    public Quantity getQuantity() {

        return quantity;
    }

    public String getWorkstationName() {
        return workstationName;
    }

    public String getSalesAgentName() {

        return salesAgentName;
    }

    public String getProductTypeGroupName() {

        return productTypeGroupName;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns an empty string when there is no date, so an undated row shows a blank cell instead
     * of failing.
     */
    public String getDayOfWeek() {

        if (date == null) {

            return "";
        }

        return DateUtils.getDayOfWeekShortName(date);
    }

    public String getCode() {

        return code;
    }

    public String getBarCode() {

        return barCode;
    }

    public Money getVATOnLine() {

        return VATOnLine;
    }

    public Money getPriceDelta() {

        return priceDelta;
    }

    public Long getWorkstationId() {

        return workstationId;
    }

    public String getWorkstationGroup() {

        return workstationGroup;
    }

    public Long getSalesAgentId() {

        return salesAgentId;
    }

    public Long getOrderInitiatorId() {

        return orderInitiatorId;
    }

    public String getOrderInitiatorName() {

        return orderInitiatorName;
    }

    public Long getProductTypeOwnerId() {

        return productTypeOwnerId;
    }

    public String getProductTypeOwner() {

        return productTypeOwner;
    }

    public Long getServiceAgentId() {

        return serviceAgentId;
    }

    public String getServiceAgent() {

        return serviceAgent;
    }

    public Long getProductTypeGroup() {

        return productTypeGroup;
    }

    /**
     * Builds a new Key on each call from the ids, orgUnitName, workstationGroup and date only. Two
     * rows that differ only in name, code, barcode, quantity or money therefore get equal keys.
     */
    public Key getKey() {

        return new Key(orgUnitName, productTypeId, workstationId, workstationGroup, salesAgentId, orderInitiatorId, productTypeOwnerId, serviceAgentId, productTypeGroup, date);
    }

    /**
     * Adds the other row's quantity and all four money amounts to this row and leaves the
     * identifying fields unchanged. Example: quantities 2 and 3 with prices 10 and 5 become
     * quantity 5 and price 15.
     */
    public void merge(ProductTypeSaleReportRow additionalRow) {

        // This row's quantity must be non-null, as it is not guarded like the money fields.
        quantity = quantity.add(additionalRow.getQuantity());
        // Only this row's field is replaced by zero when null; the other row's value goes straight
        // to Money.add.
        price = zeroIfNull(price).add(additionalRow.getPrice());
        grossPrice = zeroIfNull(grossPrice).add(additionalRow.getGrossPrice());
        priceDelta = zeroIfNull(priceDelta).add(additionalRow.getPriceDelta());
        VATOnLine = zeroIfNull(VATOnLine).add(additionalRow.getVATOnLine());
    }

    /**
     * Treats a missing amount as Money.ZERO for adding and comparing; the parameter name is shared
     * by all four money fields.
     */
    private Money zeroIfNull(Money price) {

        return price == null ? Money.ZERO : price;
    }

    /**
     * Sort order: organization name, then date, then the joined grouping names, then the orderBy
     * field. Each step is used only when the earlier steps tie.
     */
    @Override
    public int compareTo(@NotNull ProductTypeSaleReportRow other) {

        // PRIMARY strength compares base letters only, so names that differ only in case, such as
        // "ana" and "Ana", compare equal.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        // Null names are compared as empty strings, so a row with no organization sorts with rows
        // named "".
        final int orgUnitNameResult = collator.compare(StringUtils.emptyIfNull(orgUnitName), StringUtils.emptyIfNull(other.orgUnitName));

        if (orgUnitNameResult != 0) {

            return orgUnitNameResult;

        } else {

            // When either row has no date, the date step counts as a tie and the comparison moves
            // on to the grouping names.
            int dateResult = 0;

            if (date != null && other.date != null) {

                dateResult = date.compareTo(other.date);
            }

            if (dateResult != 0) {

                return dateResult;
            }

            // Joins the seven grouping names, with null as empty, into one string per row and
            // compares the two strings. Example: group "A" with workstation "Till" gives "ATill",
            // which sorts before "BTill".
            final int byReportGroupsResult = collator.compare(
                    StringUtils.emptyIfNull(getWorkstationGroup()) + StringUtils.emptyIfNull(getWorkstationName()) + StringUtils.emptyIfNull(getSalesAgentName())
                            + StringUtils.emptyIfNull(getOrderInitiatorName()) + StringUtils.emptyIfNull(getProductTypeGroupName()) + StringUtils.emptyIfNull(getProductTypeOwner())
                            + StringUtils.emptyIfNull(getServiceAgent()),
                    StringUtils.emptyIfNull(other.getWorkstationGroup()) + StringUtils.emptyIfNull(other.getWorkstationName()) + StringUtils.emptyIfNull(other.getSalesAgentName())
                            + StringUtils.emptyIfNull(other.getOrderInitiatorName()) + StringUtils.emptyIfNull(other.getProductTypeGroupName()) + StringUtils.emptyIfNull(other.getProductTypeOwner())
                            + StringUtils.emptyIfNull(other.getServiceAgent())
            );

            if (byReportGroupsResult != 0) {

                return byReportGroupsResult;
            }

            // Final tie-break by orderBy. BY_AMOUNT compares quantities, which must be non-null,
            // and BY_MONEY_AMOUNT compares prices with null as zero. Any other value sorts by
            // name, as BY_NAME does.
            switch (orderBy) {

                case BY_CODE: return collator.compare(StringUtils.emptyIfNull(code), StringUtils.emptyIfNull(other.code));
                case BY_NAME: return collator.compare(productTypeName, other.productTypeName);
                case BY_AMOUNT: return quantity.compareTo(other.quantity);
                case BY_BARCODE: return collator.compare(StringUtils.emptyIfNull(barCode), StringUtils.emptyIfNull(other.barCode));
                case BY_MONEY_AMOUNT: return zeroIfNull(price).compareTo(zeroIfNull(other.price));

                default: return collator.compare(productTypeName, other.productTypeName);
            }
        }
    }

    /**
     * Identity of a row for grouping. As a non-static inner class, each Key also holds a reference
     * to the row that created it. Its fields are read only by equals and hashCode, hence the
     * warning suppression.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class Key {

        private String orgUnitName;
        private Long productTypeId;
        private Long workstationId;
        private String workstationGroup;
        private Long salesAgentId;
        private Long orderInitiatorId;
        private Long productTypeOwnerId;
        private Long serviceAgentId;
        private Long productTypeGroup;
        private Date date;

        public Key(String orgUnitName, Long productTypeId, Long workstationId, String workstationGroup, Long salesAgentId, Long orderInitiatorId, Long productTypeOwnerId, Long serviceAgentId, Long productTypeGroup, Date date) {
            this.orgUnitName = orgUnitName;
            this.productTypeId = productTypeId;
            this.workstationId = workstationId;
            this.workstationGroup = workstationGroup;
            this.salesAgentId = salesAgentId;
            this.orderInitiatorId = orderInitiatorId;
            this.productTypeOwnerId = productTypeOwnerId;
            this.serviceAgentId = serviceAgentId;
            this.productTypeGroup = productTypeGroup;
            this.date = date;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            // Comparing getClass means a Key equals only another instance of exactly this class.
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            if (orgUnitName != null ? !orgUnitName.equals(key.orgUnitName) : key.orgUnitName != null) return false;
            // productTypeId is compared without a null check, so both keys need a non-null id.
            // Every other field counts two nulls as equal.
            if (!productTypeId.equals(key.productTypeId)) return false;
            if (workstationId != null ? !workstationId.equals(key.workstationId) : key.workstationId != null) return false;
            if (workstationGroup != null ? !workstationGroup.equals(key.workstationGroup) : key.workstationGroup != null) return false;
            if (salesAgentId != null ? !salesAgentId.equals(key.salesAgentId) : key.salesAgentId != null) return false;
            if (orderInitiatorId != null ? !orderInitiatorId.equals(key.orderInitiatorId) : key.orderInitiatorId != null) return false;
            if (productTypeOwnerId != null ? !productTypeOwnerId.equals(key.productTypeOwnerId) : key.productTypeOwnerId != null) return false;
            if (serviceAgentId != null ? !serviceAgentId.equals(key.serviceAgentId) : key.serviceAgentId != null) return false;
            if (productTypeGroup != null ? !productTypeGroup.equals(key.productTypeGroup) : key.productTypeGroup != null) return false;

            // Date.equals compares exact instants, so two dates on the same day but at different
            // times give different keys.
            return date != null ? date.equals(key.date) : key.date == null;

        }

        @Override
        public int hashCode() {

            // Combines the same ten fields as equals, with a null contributing 0, so keys that are
            // equal always have equal hashes. productTypeId must be non-null here as well.
            int result = orgUnitName != null ? orgUnitName.hashCode() : 0;
            result = 31 * result + productTypeId.hashCode();
            result = 31 * result + (workstationId != null ? workstationId.hashCode() : 0);
            result = 31 * result + (workstationGroup != null ? workstationGroup.hashCode() : 0);
            result = 31 * result + (salesAgentId != null ? salesAgentId.hashCode() : 0);
            result = 31 * result + (orderInitiatorId != null ? orderInitiatorId.hashCode() : 0);
            result = 31 * result + (productTypeOwnerId != null ? productTypeOwnerId.hashCode() : 0);
            result = 31 * result + (serviceAgentId != null ? serviceAgentId.hashCode() : 0);
            result = 31 * result + (productTypeGroup != null ? productTypeGroup.hashCode() : 0);
            result = 31 * result + (date != null ? date.hashCode() : 0);
            return result;
        }
    }
}
