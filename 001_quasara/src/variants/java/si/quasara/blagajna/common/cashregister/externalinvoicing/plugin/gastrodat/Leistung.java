/*
 * Turns a list of order lines into a sorted set of booking lines, merging order lines that share a
 * grouping key, and leaves the textual output to subclasses through toStringLine. For each order
 * line the constructor builds a GroupingData, which reads the grouping mode from the
 * organization-unit settings ("none", "catalog" or "groups") and derives a description, map key,
 * quantity and price. The first order line with a given key creates a LeistungLine, and later
 * lines with the same key only add their gross total to it. Lines are held in a TreeMap, so
 * getLines returns them ordered by key string, not in order-line order.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.util.DateUtils;

public abstract class Leistung {
    /**
     * Set to the moment of construction, not to any time taken from the order lines.
     */
    Date timestamp;
    DocumentNumber dispatchDocumentNumber;
    Integer terminId;

    /**
     * Keyed by GroupingData.getMapKey; TreeMap orders keys as strings, so "10_1" sorts before
     * "9_1".
     */
    private SortedMap<String, LeistungLine> lines = new TreeMap<>();

    /**
     * Taken from the plugin once for each new instance.
     */
    DateFormat dateFormat = GastrodatPlugin.getDateFormat();

    /**
     * isCancellation only negates the quantity of each newly created line; gross totals added to
     * an existing line are passed through unchanged.
     */
    protected Leistung(List<OrderLine> orderLines, DocumentNumber dispatchDocumentNumber, Integer terminId, boolean isCancellation) {
        this.timestamp = new Date();
        this.dispatchDocumentNumber = dispatchDocumentNumber;
        this.terminId = terminId;

        // Grouped product types on one line
        GroupingData groupingData;
        LeistungLine line;

        for (OrderLine orderLine : orderLines) {

            groupingData = new GroupingData(orderLine);

            // Example in "groups" mode: two order lines in group 5 with tax type 2 and gross
            // totals 3.00 and 4.50 both give key "5_2"; the first creates a line priced 3.00 with
            // quantity 1, and the second passes 4.50 to addToGross on that line.
            if (lines.containsKey(groupingData.getMapKey())) {
                lines.get(groupingData.getMapKey()).addToGross(orderLine.getGrossTotalWithBothDiscounts());
            } else {

                // The product type may have no group in the "none" and "catalog" modes, so the
                // code is null-checked here.
                ProductTypeGroup productTypeGroup = orderLine.getProductType().getProductTypeGroup();
                String productTypeGroupCode = productTypeGroup == null ? null : productTypeGroup.getCode();
                // Quantity is 1 in the grouped modes and the order-line amount in "none" mode, so
                // negating it for a cancellation gives -1 or the negative amount.
                BigDecimal quantityAmount = isCancellation ? groupingData.getQuantityAmount().negate() : groupingData.getQuantityAmount();
                String taxTypeCode = orderLine.getTaxOnLine().getTaxType().getCode();
                BigDecimal taxTypePercentage = orderLine.getTaxOnLine().getPercentage();

                // The product group, tax and party values come from the first order line with this
                // key; later merged lines do not change them.
                line = new LeistungLine(groupingData.getPrice(), groupingData.getDescription(), quantityAmount,
                        productTypeGroupCode, taxTypePercentage, taxTypeCode, null, orderLine.getUser().getParty());

                lines.put(groupingData.getMapKey(), line);
            }
        }
    }

    Collection<LeistungLine> getLines() {
        return lines.values();
    }

    /**
     * Pads each of hour, minute and second to two digits, so 9:05:07 becomes "09:05:07"; a null
     * date gives null.
     */
    protected String formatTime(Date date) {
        if (date != null) {
            int hour = DateUtils.getHourOfDay(date);
            int min = DateUtils.getMinute(date);
            int sec = DateUtils.getSecond(date);
            return (hour < 10 ? "0" : "") + String.valueOf(hour) + ":"
                    + (min < 10 ? "0" : "") + String.valueOf(min) + ":"
                    + (sec < 10 ? "0" : "") + String.valueOf(sec);
        } else {
            return null;
        }
    }

    public abstract String toStringLine();

    private enum GroupingMethod {
        NONE,
        BY_CATALOG_CATEGORIES,
        BY_PRODUCT_TYPE_GROUPS;

        /**
         * Maps the setting's text to a mode; any other value, null included, is not a key here.
         */
        static Map<String, GroupingMethod> propertyToGroupingMethod;
        static {
            propertyToGroupingMethod = new HashMap<>();
            propertyToGroupingMethod.put("none", NONE);
            propertyToGroupingMethod.put("catalog", BY_CATALOG_CATEGORIES);
            propertyToGroupingMethod.put("groups", BY_PRODUCT_TYPE_GROUPS);
        }

        /**
         * Unknown setting values end with a UserException. GroupingData calls this for every order
         * line, so the setting is read again for each line.
         */
        private static GroupingMethod getGroupingMethod() {
            if (!propertyToGroupingMethod.containsKey(OrganizationUnitSettings.getInstance().getPmsServiceGastrodatLeistungGrouping())) {
                throw new UserException("Unsupported GastrodatLeistungGrouping property value in PMS service settings. Please contact support.");
            }

            return propertyToGroupingMethod.get(OrganizationUnitSettings.getInstance().getPmsServiceGastrodatLeistungGrouping());
        }
    }

    /**
     * An inner class, so each instance is tied to the enclosing Leistung.
     */
    private class GroupingData {
        private String description;
        private String workstationCode;
        private String mapKey;
        private BigDecimal quantityAmount;
        private Money price;

        private GroupingData(OrderLine orderLine) {
            workstationCode = orderLine.getOrder().getWorkstation().getCode();
            Money grossTotalWithBothDiscounts = orderLine.getGrossTotalWithBothDiscounts();

            switch (GroupingMethod.getGroupingMethod()) {
                case BY_PRODUCT_TYPE_GROUPS:
                    ProductType productType = orderLine.getProductType();

                    ProductTypeGroup productTypeGroup = productType.getProductTypeGroup();
                    // Grouping by product-type groups needs a group on every product type; one
                    // missing group aborts the whole construction with a BusinessException naming
                    // the product type.
                    if (productTypeGroup == null) {
                        throw new BusinessException(I18n.i18n("Leistung.InvalidProductTypeGroupCode",
                                "Please set group to product type {0}", productType.getName()));
                    }

                    description = workstationCodePrefix() + productTypeGroup.getName() + decorateWithTaxTypePercentage(orderLine);
                    // Combining the group id with the tax-type id keeps one group with two tax
                    // rates on separate lines.
                    mapKey = productTypeGroup.getId() + "_" + orderLine.getTaxOnLine().getTaxType().getId();
                    quantityAmount = BigDecimal.ONE;
                    price = grossTotalWithBothDiscounts;
                    break;
                case BY_CATALOG_CATEGORIES:
                    // In "catalog" mode the order line's catalog product and its parent category
                    // are used without a null check.
                    CatalogCategory parentCategory = orderLine.getCatalogProduct().getParentCategory();

                    description = workstationCodePrefix() + parentCategory.getName() + decorateWithTaxTypePercentage(orderLine);
                    mapKey = parentCategory.getId() + "_" + orderLine.getTaxOnLine().getTaxType().getId();
                    quantityAmount = BigDecimal.ONE;
                    price = grossTotalWithBothDiscounts;
                    break;
                case NONE:
                    description = workstationCodePrefix() + orderLine.getProductName();
                    // Using the order-line id as key means lines are merged only when two order
                    // lines share an id.
                    mapKey = orderLine.getId().toString();
                    quantityAmount = orderLine.getQuantity().getAmount();
                    // Price becomes the unit price, for example a gross of 7.50 for quantity 3
                    // gives 2.50; a zero quantity keeps the gross total as price so no division by
                    // zero is attempted.
                    price = quantityAmount.compareTo(BigDecimal.ZERO) != 0 ? grossTotalWithBothDiscounts.divide(quantityAmount) : grossTotalWithBothDiscounts;
                    break;
                default:
                    // Not reachable with the three current modes; it only guards against a mode
                    // added later without a case.
                    throw new IllegalStateException("Unknown LeistungManager.GroupingMethod");
            }
        }

        // Workstation prefix is disabled
        private String workstationCodePrefix() {
            // Returns an empty string, so descriptions carry no workstation prefix.
            return "";
        }

        private String decorateWithTaxTypePercentage(OrderLine orderLine) {
            // Appends the tax percentage in parentheses, as BigDecimal.toString renders it.
            return "(" + orderLine.getTaxOnLine().getPercentage() + ")";
        }

        public String getDescription() {
            return description;
        }

        public String getMapKey() {
            return mapKey;
        }

        public BigDecimal getQuantityAmount() {
            return quantityAmount;
        }

        public Money getPrice() {
            return price;
        }
    }
}
