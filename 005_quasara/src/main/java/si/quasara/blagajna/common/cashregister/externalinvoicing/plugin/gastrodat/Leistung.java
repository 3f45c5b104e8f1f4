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

import si.quasara.blagajna.common.Configuration;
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

/**
 * One transfer record built from a dispatch document's order lines. Lines are merged under a
 * grouping key and kept in a TreeMap, so output order is by key text: "10_1" sorts before "2_1".
 */
public abstract class Leistung {

    Date timestamp;
    DocumentNumber dispatchDocumentNumber;
    Integer terminId;
    private SortedMap<String, LeistungLine> lines = new TreeMap<String, LeistungLine>();
    DateFormat dateFormat = GastrodatPlugin.getDateFormat();

    protected Leistung(List<OrderLine> orderLines, DocumentNumber dispatchDocumentNumber, Integer terminId,
                       boolean isCancellation) {
        // The timestamp is taken at construction, not from the dispatch document.
        this.timestamp = new Date();
        this.dispatchDocumentNumber = dispatchDocumentNumber;
        this.terminId = terminId;
        for (OrderLine orderLine : orderLines) {
            GroupingData groupingData = new GroupingData(orderLine);
            // For an existing key only the gross grows. Quantity, description, tax data and sales
            // agent stay as taken from the first order line with that key.
            if (lines.containsKey(groupingData.getMapKey())) {
                lines.get(groupingData.getMapKey()).addToGross(orderLine.getGrossTotalWithBothDiscounts());
            } else {
                ProductTypeGroup productTypeGroup = orderLine.getProductType().getProductTypeGroup();
                String productTypeGroupCode = productTypeGroup == null ? null : productTypeGroup.getCode();
                // For a cancellation only the quantity is negated; the gross keeps the sign of the
                // order lines.
                BigDecimal quantityAmount = isCancellation ? groupingData.getQuantityAmount().negate() : groupingData.getQuantityAmount();
                String taxTypeCode = orderLine.getTaxOnLine().getTaxType().getCode();
                BigDecimal taxTypePercentage = orderLine.getTaxOnLine().getPercentage();
                // The first argument is the unit price under NONE and the whole line total under
                // the grouped methods. Under NONE every key is an order line id, so lines are not
                // merged there.
                LeistungLine line = new LeistungLine(groupingData.getPrice(), groupingData.getDescription(),
                        quantityAmount, productTypeGroupCode, taxTypePercentage, taxTypeCode, null,
                        orderLine.getUser().getParty());
                lines.put(groupingData.getMapKey(), line);
            }
        }
    }

    Collection<LeistungLine> getLines() {
        return lines.values();
    }

    /**
     * Returns zero-padded HH:mm:ss, for example 9:05:07 gives "09:05:07". A null date gives null.
     */
    protected String formatTime(Date date) {
        if (date != null) {
            int hour = DateUtils.getHourOfDay(date);
            int min = DateUtils.getMinute(date);
            int sec = DateUtils.getSecond(date);
            return (hour < 10 ? "0" : "") + String.valueOf(hour) +
                    ":" +
                    (min < 10 ? "0" : "") + String.valueOf(min) +
                    ":" +
                    (sec < 10 ? "0" : "") + String.valueOf(sec);
        }
        return null;
    }

    public abstract String toStringLine();

    /**
     * Derives description, key, quantity and price for one order line according to the configured
     * grouping method.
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
                    if (productTypeGroup != null) {
                        description = workstationCodePrefix() + productTypeGroup.getName()
                                + decorateWithTaxTypePercentage(orderLine);
                        // The tax type is part of the key, so one group with two tax rates
                        // produces two lines.
                        mapKey = productTypeGroup.getId() + "_" + orderLine.getTaxOnLine().getTaxType().getId();
                        quantityAmount = BigDecimal.ONE;
                        price = grossTotalWithBothDiscounts;
                    } else {
                        // Under group grouping every product type must have a group. Protel format
                        // always uses this grouping.
                        throw new BusinessException(
                                I18n.i18n("Leistung.InvalidProductTypeGroupCode",
                                        "Please set group to product type {0}",
                                        productType.getName()));
                    }
                    break;
                case NONE:
                    description = workstationCodePrefix() + orderLine.getProductName();
                    mapKey = orderLine.getId().toString();
                    quantityAmount = orderLine.getQuantity().getAmount();
                    // A zero quantity would make the division fail, so the total is used as the
                    // price instead. Example: quantity 3 with total 7.50 gives price 2.50.
                    price = quantityAmount.compareTo(BigDecimal.ZERO) != 0 ?
                            grossTotalWithBothDiscounts.divide(quantityAmount) : grossTotalWithBothDiscounts;
                    break;
                case BY_CATALOG_CATEGORIES:
                    // The catalog product must have a parent category.
                    CatalogCategory parentCategory = orderLine.getCatalogProduct().getParentCategory();
                    description = workstationCodePrefix() + parentCategory.getName()
                            + decorateWithTaxTypePercentage(orderLine);
                    mapKey = parentCategory.getId() + "_" + orderLine.getTaxOnLine().getTaxType().getId();
                    quantityAmount = BigDecimal.ONE;
                    price = grossTotalWithBothDiscounts;
                    break;
                default:
                    throw new IllegalStateException("Unknown LeistungManager.GroupingMethod");
            }
        }

        private String workstationCodePrefix() {
            // This is read again for every order line. When it is set, "K1-" is prepended for
            // workstation code K1.
            if (Configuration.getBooleanProperty("GastrodatLeistungWorkstationPrefix")) {
                return workstationCode + "-";
            } else {
                return "";
            }
        }

        private String decorateWithTaxTypePercentage(OrderLine orderLine) {
            // Uses the percentage's BigDecimal text, for example 9.5 gives "(9.5)".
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

    private enum GroupingMethod {

        NONE,
        BY_CATALOG_CATEGORIES,
        BY_PRODUCT_TYPE_GROUPS;

        static Map<String, GroupingMethod> propertyToGroupingMethod;

        static {
            propertyToGroupingMethod = new HashMap<String, GroupingMethod>();
            propertyToGroupingMethod.put("none", NONE);
            propertyToGroupingMethod.put("catalog", BY_CATALOG_CATEGORIES);
            propertyToGroupingMethod.put("groups", BY_PRODUCT_TYPE_GROUPS);
        }

        /**
         * Evaluated for every order line. Only "none", "catalog" and "groups" are accepted,
         * matching case exactly. A missing or other value throws UserException unless Protel
         * format forces groups.
         */
        private static GroupingMethod getGroupingMethod() {
            if (GastrodatPlugin.isProtelFormat()) {
                return BY_PRODUCT_TYPE_GROUPS;
            }
            if (!propertyToGroupingMethod.containsKey(OrganizationUnitSettings.getInstance().getPmsServiceGastrodatLeistungGrouping())) {
                throw new UserException("Unsupported GastrodatLeistungGrouping property value" +
                        " in PMS service settings. Please contact support.");
            }
            return propertyToGroupingMethod.get(OrganizationUnitSettings.getInstance().getPmsServiceGastrodatLeistungGrouping());
        }
    }
}
