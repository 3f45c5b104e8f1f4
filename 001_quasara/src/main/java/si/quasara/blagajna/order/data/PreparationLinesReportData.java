/*
 * Builds the header parameters and the line data for a Jasper preparation report from an order and
 * the lines chosen for printing. The constructor fills the parameter map from the order, the
 * current user, workstation and organization settings and, when present, a related Wolt order. It
 * also collects each course's lines through getSortedAndMergedPreparationLines, where they are
 * sorted, cancelled against storno lines and optionally merged. getDataSource exposes the
 * resulting lines as report fields, and log prints the same lines by reading through that data
 * source. addReceivedLine, hideOrderedBy and hideDescription change the shared parameter map, so
 * they only take effect if called before the report reads getParameters.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.cashregister.wolt.WoltRelatedOrderHelper;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.CourseAndPreparationLines;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.ObjectUtils;

public class PreparationLinesReportData extends AbstractReportData {

    public static final Logger LOG = Logger.getLogger(PreparationLinesReportData.class);

    /**
     * Shared by the constructor, the add and hide methods and the report, which receives this same
     * map instance from getParameters.
     */
    private Map<String, Object> parameters = new HashMap<>();

    /**
     * Lines from all courses are appended in the order of printLines, so each course's lines stay
     * together in the sorted order of their own group.
     */
    private List<PreparationLine> preparationLines = new ArrayList<>();

    private boolean showPriceOnLines;

    /**
     * The locale is read once, when the instance is created, and is used for dates, quantities and
     * prices.
     */
    private I18nBundle i18n = I18n.getI18nBundle(OrganizationUnitSettings.getInstance().getLocale());

    public PreparationLinesReportData(Order order, OrderPreparationPoint orderPreparationPoint, boolean showPriceOnLines, List<CourseAndPreparationLines> printLines) {
        super("/si/quasara/blagajna/sale/report/PreparationLinesReport.jasper");
        if (orderPreparationPoint != null) {
            parameters.put("orderPreparationPoint", orderPreparationPoint.getName());
        }
        parameters.put("isMicroPos", Branding.isMicroPos());

        parameters.put("stornoLabel",
                I18n.i18n("PreparationLinesReport.storno", "STORNO"));

        // Both the time and the date come from the moment of construction, not from the order.
        parameters.put("orderTime", i18n.i18n(new Date(), DateFormatKey.SHORT_TIME_SECONDS));
        parameters.put("orderDate", i18n.i18n(new Date(), DateFormatKey.SHORT_DATE));
        parameters.put("orderedBy", User.currentUser().getParty().getName());
        if (!order.getServicePoints().isEmpty()) {
            // Each name is prefixed with ", ", and substring(2) then drops the first separator;
            // for example, points A and B give ", A, B", which becomes "A, B".
            StringBuilder servicePoints = new StringBuilder();
            for (ServicePoint servicePoint : order.getServicePoints()) {
                servicePoints.append(", ").append(servicePoint.getName());
            }
            parameters.put("servicePoints", servicePoints.length() > 0 ? servicePoints.substring(2) : null);
        }
        parameters.put("description", order.getComment());

        // Each course is sorted and netted on its own, so a storno line can only cancel a positive
        // line from the same course.
        for (CourseAndPreparationLines courseAndPreparationLines : printLines) {
            preparationLines.addAll(getSortedAndMergedPreparationLines(courseAndPreparationLines.getPreparationLines()));
        }

        this.showPriceOnLines = showPriceOnLines;
        // Defaults to false; addReceivedLine can switch it on later.
        parameters.put("showReceivedLine", false);

        PartySummary customer = order.getPurchaser();
        // Customer details are printed only when the order has a purchaser and the organization
        // setting asks for them on receipts.
        boolean showCustomer = customer != null && OrganizationUnitSettings.getInstance().isAlwaysShowCustomerInfoOnPosReceipt();
        parameters.put("showCustomer", showCustomer);
        if (showCustomer) {
            parameters.put("customerName", customer.getFormattedName());

            GeographicAddressFields geographicAddressFields = customer.getGeographicAddress();

            if (geographicAddressFields != null) {
                parameters.put("customerAddress1", geographicAddressFields.getAddressLine());
                parameters.put("customerAddress2", geographicAddressFields.getAdditionalAddressLine());
            }

            if (geographicAddressFields != null && geographicAddressFields.getPost() != null) {
                parameters.put("customerPost", geographicAddressFields.getPost().getFullPost());
            }

            if (!customer.getParty().getPhoneNumbers().isEmpty()) {
                // Only the first number in the collection's iteration order is printed.
                PhoneNumber phoneNumber = customer.getParty().getPhoneNumbers().iterator().next();

                parameters.put("customerPhone", phoneNumber.getNumber());
            }
        }
        if (Workstation.currentWorkstation().isPrintNumbersOnPreparations()) {
            int cashRegisterCount = WorkstationDAO.getInstance(getSession()).numberOfCashRegisters();

            // Short number 1..99, prefixed with the cash register prefix when there are several registers
            String number = "" + (cashRegisterCount > 1 ? Integer.valueOf(order.getNumber().getNumberPrefix()) : "") + (order.getNumber().getNumber() % 99 + 1);
            parameters.put("number", Long.parseLong(number));
        }
        if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
            // The guest count goes under one of two keys, chosen by the foreign-guests flag, so
            // the report gets exactly one of them.
            parameters.put(order.isForeignGuests() ? "numberOfForeignGuests" : "numberOfDomesticGuests", order.getNumberOfGuests());
        }

        // The instanceof test guards the cast below, because isSalesOrder alone does not prove the
        // runtime type.
        if (order.isSalesOrder() && OrganizationUnitSettings.getInstance().isWoltIntegrated() && order instanceof SalesOrder) {
            si.quasara.ordering.wolt.order.v2.dto.Order woltOrder = WoltRelatedOrderHelper.getInstance().getRelatedOrder((SalesOrder)order);
            if (woltOrder != null) {
                parameters.put("woltOrderNumber", woltOrder.getOrderNumber());
                // A pickup time that falls today is shown as hour and minute only; any other day
                // gets the full short date and time.
                parameters.put("woltOrderPickupEta", DateUtils.isToday(woltOrder.getPickupEta()) ?
                    I18n.i18n(woltOrder.getPickupEta(), DateFormatKey.HOUR_MINUTE) : I18n.i18n(woltOrder.getPickupEta(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
                parameters.put("woltOrderConsumerComment", woltOrder.getConsumerComment());
            }
        }
    }

    /**
     * Order matters: the lines are sorted first so netting walks them in report order, then netted
     * in place. When same-line merging is enabled, they are merged and sorted again, because the
     * merge returns an unordered set.
     */
    public List<PreparationLine> getSortedAndMergedPreparationLines(Set<PreparationLine> preparationLines) {
        List<PreparationLine> sortedLines = sortLines(preparationLines);
        mergeLines(sortedLines);
        if (OrganizationUnitSettings.getInstance().isPreparationLinesReportMergeSameLines()) {
            sortedLines = sortLines(mergeSameLines(sortedLines));
        }
        return sortedLines;
    }

    private static void mergeLines(List<PreparationLine> lines) {
        // Exact cancellations run first, so a storno line is not partly taken from another
        // positive line when an equal one exists. The subtraction then handles partial amounts,
        // and the lines it reduces to zero are dropped last.
        removeMatchingNegativeAndPositiveLines(lines);
        subtractNegativeLinesFromMatchingPositiveLines(lines);
        removeEmptyLines(lines);
    }

    /**
     * Lines with equal keys are summed into the first line seen for that key, which changes that
     * line's amount in place. For example, two lines of 2 and 3 become one line of 5.
     */
    private Set<PreparationLine> mergeSameLines(List<PreparationLine> lines) {
        Map<PreparationLineMapKey, PreparationLine> mergedLinesMap = new HashMap<>();
        for (PreparationLine line : lines) {
            PreparationLineMapKey key = new PreparationLineMapKey(line);
            if (!mergedLinesMap.containsKey(key)) {
                mergedLinesMap.put(key, line);
            } else {
                PreparationLine preparationLine = mergedLinesMap.get(key);
                preparationLine.setAmount(preparationLine.getAmount().add(line.getAmount()));
            }
        }
        return new HashSet<>(mergedLinesMap.values());
    }

    /**
     * Removes each storno line together with a positive line for the same product and comment with
     * the same absolute amount; for example, -2 and +2 both disappear.
     */
    private static void removeMatchingNegativeAndPositiveLines(List<PreparationLine> lines) {
        int i = 0;
        while (i < lines.size()) {
            PreparationLine line = lines.get(i);
            if (line.hasNegativeQuantity()) {
                int matchingIndex = indexOfMatchingPositiveLineWithNegatedQuantity(line, lines);
                if (matchingIndex != -1) {
                    // Removing the higher index first keeps the lower index valid for the second
                    // removal.
                    if (matchingIndex > i) {
                        lines.remove(matchingIndex);
                        lines.remove(i);
                    } else {
                        lines.remove(i);
                        lines.remove(matchingIndex);
                        // Both removed elements were at or before i, so the next unvisited line
                        // has moved to i - 1.
                        i--;
                    }
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Returns the list position of the first match, or -1 when none matches.
     */
    private static int indexOfMatchingPositiveLineWithNegatedQuantity(PreparationLine line, List<PreparationLine> lines) {
        int i = 0;
        for (PreparationLine candidate : lines) {
            if (candidate.hasPositiveQuantity() && candidate.productAndCommentEqualAsIn(line)
                    && line.getAmount().abs().equals(candidate.getAmount().abs())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Each storno line is offset against every matching positive line in list order until its
     * amount is used up.
     */
    private static void subtractNegativeLinesFromMatchingPositiveLines(List<PreparationLine> lines) {
        for (PreparationLine negativeLine : lines) {
            if (negativeLine.hasNegativeQuantity()) {
                subtractFromMatchingPositiveLines(lines, negativeLine);
            }
        }
    }

    private static void subtractFromMatchingPositiveLines(List<PreparationLine> lines, PreparationLine negativeLine) {
        for (PreparationLine positiveLine : lines) {
            if (positiveLine.hasPositiveQuantity() && negativeLine.productAndCommentEqualAsIn(positiveLine)) {
                // The remainder stays on whichever side it belongs to. For example, -3 and +5 give
                // 0 and +2, while -5 and +3 give -2 and 0, and the -2 then moves on to the next
                // matching positive line.
                BigDecimal sum = negativeLine.getAmount().add(positiveLine.getAmount());
                negativeLine.setAmount(sum.signum() == -1 ? sum : BigDecimal.ZERO);
                positiveLine.setAmount(sum.signum() == 1 ? sum : BigDecimal.ZERO);
            }
        }
    }

    /**
     * Uses compareTo rather than equals so that a zero with any scale, such as 0.00, is also
     * removed.
     */
    private static void removeEmptyLines(List<PreparationLine> lines) {
        Iterator<PreparationLine> it = lines.iterator();
        while (it.hasNext()) {
            PreparationLine printLine = it.next();
            if (printLine.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                it.remove();
            }
        }
    }

    private static List<PreparationLine> sortLines(Set<PreparationLine> printLines) {
        // A new comparator is built for each sort, so the catalog comparator's cache of keys lasts
        // for one sort only.
        Comparator<PreparationLine> comparator = OrganizationUnitSettings.getInstance().isSortPreparationLinesByPositionInCatalog() ?
                new CatalogSortingComparator() : new OrderSortingComparator();

        List<PreparationLine> sortedLines = new ArrayList<>(printLines);
        Collections.sort(sortedLines, comparator);

        return sortedLines;
    }

    /**
     * Can be called after construction to override the false default set in the constructor.
     */
    public void addReceivedLine() {
        parameters.put("showReceivedLine", true);
    }

    /**
     * Keeps the key with a null value, while hideDescription removes its key entirely.
     */
    public void hideOrderedBy() {
        parameters.put("orderedBy", null);
    }

    public void hideDescription() {
        parameters.remove("description");
    }

    /**
     * True when there were no lines to print or when every line was cancelled by storno lines.
     */
    public boolean isEmpty() {
        return preparationLines.isEmpty();
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    private String getParameterAsString(Map<String, Object> parameters, String parameterName) {
        return parameters.get(parameterName) == null ? "" : parameters.get(parameterName).toString();
    }

    /**
     * Reads the lines through a fresh data source, so logging does not use up the iterator that
     * the report itself gets. A course header is logged each time the course value changes between
     * consecutive lines.
     */
    public void log(boolean isUsingCourses) {
        Map<String, Object> parameters = getParameters();
        LOG.info("");
        LOG.info("Number: " + getParameterAsString(parameters, "number"));
        LOG.info("Preparation point: " + getParameterAsString(parameters, "orderPreparationPoint"));
        String course = null;
        try {
            DraftDataSource source = new DraftDataSource(getDataSource());
            while (source.next()) {
                if (isUsingCourses && ObjectUtils.isDifferent(source.getFieldValue("course"), course)) {
                    course = source.getFieldValue("course").toString();
                    LOG.info("Course: " + course);
                }
                LOG.info(source.getFieldValue("productName").toString() + " x " + source.getFieldValue("quantity").toString());
            }
        } catch (JRException e) {
            LOG.info("Exception: ", e);
        }
    }

    @Override
    public JRDataSource getDataSource() {

        // Each call returns a new source with its own iterator over the current lines;
        // getFieldValue reads the line most recently returned by next.
        return new JRDataSource() {

            private Iterator<PreparationLine> iterator = preparationLines.iterator();

            private PreparationLine preparationLine;

            @Override
            public boolean next() throws JRException {
                if (iterator.hasNext()) {
                    preparationLine = iterator.next();
                    return true;
                }
                return false;
            }

            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                if ("productName".equals(jrField.getName())) {
                    return preparationLine.getPreparationName();
                }

                if ("grossUnitPriceLabel".equals(jrField.getName())) {
                    // Gives a formatted price in parentheses after the name when prices are
                    // enabled, otherwise an empty string.
                    return showPriceOnLines ? " (" + i18n.i18n(preparationLine.getGrossUnitPrice()) + ")" : "";
                }

                if ("grossUnitPrice".equals(jrField.getName())) {
                    return showPriceOnLines ? preparationLine.getGrossUnitPrice() : null;
                }

                if ("comment".equals(jrField.getName())) {
                    return preparationLine.getComment();
                }

                if ("catalogProductDescription".equals(jrField.getName())) {
                    return preparationLine.getDescription();
                }

                if ("quantity".equals(jrField.getName())) {
                    return i18n.i18n(preparationLine.getAmount());
                }

                if ("isQuantityPositive".equals(jrField.getName())) {
                    // Zero counts as positive here, although netting has already removed zero
                    // lines.
                    return preparationLine.getAmount().compareTo(BigDecimal.ZERO) >= 0;
                }

                if ("course".equals(jrField.getName())) {
                    if (RestaurantUtils.isUsingCourses()) {
                        return GlobalSettings.getInstance().getCourse(preparationLine.getCourse());
                    } else {
                        return null;
                    }
                }

                // A field name that is not handled above yields null.
                return null;
            }
        };
    }

    /**
     * Orders lines by their product's place in the catalog tree, comparing positions level by
     * level from the top category down to the product. When one path is a prefix of the other, the
     * shorter one sorts first.
     */
    private static class CatalogSortingComparator implements Comparator<PreparationLine> {

        private final Map<PreparationLine, List<OrderLineCatalogSortingKey>> preparationLinePositionMap = new HashMap<>();

        @Override
        public int compare(PreparationLine o1, PreparationLine o2) {
            List<OrderLineCatalogSortingKey> keys1 = findCatalogPositionSortingEntry(o1);
            List<OrderLineCatalogSortingKey> keys2 = findCatalogPositionSortingEntry(o2);

            for (int i = 0; i < Math.min(keys1.size(), keys2.size()); i++) {
                int cmp = keys1.get(i).compareTo(keys2.get(i));
                if (cmp != 0) {
                    return cmp;
                }
            }

            return keys1.size() == keys2.size() ? 0 : keys1.size() < keys2.size() ? -1 : 1;
        }

        /**
         * Keys are cached per line because the sort calls the comparator many times for the same
         * line.
         */
        private List<OrderLineCatalogSortingKey> findCatalogPositionSortingEntry(PreparationLine preparationLine) {
            if (preparationLinePositionMap.containsKey(preparationLine)) {
                return preparationLinePositionMap.get(preparationLine);
            }

            List<OrderLineCatalogSortingKey> orderLineCatalogSortingKeys = new ArrayList<>();

            CatalogEntry catalogEntry = preparationLine.getCatalogProduct();
            // A line with no catalog product or no parent category gets an empty path, so it sorts
            // before every line that has one.
            if (catalogEntry == null) {
                return orderLineCatalogSortingKeys;
            }

            CatalogCategory catalogCategory = catalogEntry.getParentCategory();
            if (catalogCategory == null) {
                return orderLineCatalogSortingKeys;
            }

            // The product's own position comes first and each ancestor's position is added after
            // it, and reversing the list afterwards puts the top category first. For example, a
            // product at index 2 in a category at index 1 of a root category gives [category 1,
            // product 2].
            orderLineCatalogSortingKeys.add(new OrderLineCatalogSortingKey(catalogCategory.getProducts().indexOf(catalogEntry), false));
            catalogEntry = catalogCategory;
            catalogCategory = catalogCategory.getParentCategory();

            while (catalogCategory != null) {
                orderLineCatalogSortingKeys.add(new OrderLineCatalogSortingKey(catalogCategory.getChildCategories().indexOf(catalogEntry), true));
                catalogEntry = catalogCategory;
                catalogCategory = catalogCategory.getParentCategory();
            }
            Collections.reverse(orderLineCatalogSortingKeys);

            preparationLinePositionMap.put(preparationLine, orderLineCatalogSortingKeys);

            return orderLineCatalogSortingKeys;
        }

        private static class OrderLineCatalogSortingKey implements Comparable<OrderLineCatalogSortingKey> {

            private int pos;

            private boolean isCategory;

            public OrderLineCatalogSortingKey(int pos, boolean isCategory) {
                this.pos = pos;
                this.isCategory = isCategory;
            }

            @Override
            public int compareTo(OrderLineCatalogSortingKey o) {
                if (isCategory == o.isCategory) {
                    return pos == o.pos ? 0 : pos < o.pos ? -1 : 1;
                } else {
                    // At the same depth, a product sorts before a category.
                    return isCategory ? 1 : -1;
                }
            }

        }

    }

    private static class OrderSortingComparator implements Comparator<PreparationLine> {

        public OrderSortingComparator() {
        }

        /**
         * Follows the lines' positions in the order. A line with no position, where the index is
         * -1, is mapped to MAX_VALUE so that it sorts last, and two such lines are ordered by
         * preparation name.
         */
        @Override
        public int compare(PreparationLine o1, PreparationLine o2) {
            Integer index1 = getIndex(o1);
            Integer index2 = getIndex(o2);
            if (index1 == Integer.MAX_VALUE && index2 == Integer.MAX_VALUE) {
                return o1.getPreparationName().compareTo(o2.getPreparationName());
            } else {
                return index1.compareTo(index2);
            }
        }

        private Integer getIndex(PreparationLine preparationLine) {
            Integer integer = preparationLine.getIndexOfOrderLineInOrder();
            return integer == -1 ? Integer.MAX_VALUE : integer;
        }
    }
}
