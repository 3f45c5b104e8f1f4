/*
 * Groups the order lines of a sales order's sub-orders by the delivery receiver's registration
 * number, for a per-receiver export report. The constructor collects all data eagerly, so once it
 * returns, getData is complete and nothing needs to be called first. Each receiver is checked
 * before its lines are grouped, and a failed check aborts construction with a UserException. Each
 * ReportByReceiversData entry keeps its lines in insertion order plus per-product quantity totals,
 * which its getters sum by product group, by quantity or by gross value.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class ReportByReceiversDataSource {

    /**
     * Kept only so that report callers can reach the source order through getOrder; the grouping
     * reads sub-orders from the constructor argument.
     */
    private SalesOrder order;
    /** Key is receivers' registration number. */
    private Map<String, ReportByReceiversData> dataByRegistrationNumber;

    public ReportByReceiversDataSource(SalesOrder order) {
        this.dataByRegistrationNumber = new HashMap<>();
        this.order = order;
        collectData(order);
    }

    private void collectData(SalesOrder salesOrder) {
        Set<Order> orders = salesOrder.getSubOrders();
        // Every line of a sub-order is attributed to that sub-order's delivery receiver, so lines
        // from several sub-orders with the same receiver end up in one entry.
        for (Order order : orders) {
            OrderLineList orderLines = order.getOrderLines();
            for (OrderLine orderLine : orderLines) {
                Party receiverParty = order.getDeliveryReceiverParty();
                addData(receiverParty, orderLine);
            }
        }
    }

    private void addData(Party receiver, OrderLine orderLine) {
        // Runs before any grouping, so a null or non-person receiver stops the whole report with a
        // UserException and no partial map is used.
        validateReceiver(receiver);
        // A null or empty registration number is replaced by one fixed placeholder key, so all
        // such receivers share a single entry that keeps the first receiver's names.
        String registrationNumber = StringUtils.isEmptyOrNull(receiver.getRegistrationNumber())
                ? "Ni vne\u0161eno"
                : receiver.getRegistrationNumber();
        ReportByReceiversData reportByReceiversData;
        if (dataByRegistrationNumber.containsKey(registrationNumber)) {
            reportByReceiversData = dataByRegistrationNumber.get(registrationNumber);
            reportByReceiversData.addLine(orderLine);
        }
        else {
            reportByReceiversData = new ReportByReceiversData(registrationNumber, receiver, orderLine);
        }
        // For an existing key this stores the same object again; for a new key it adds the entry
        // built from the first line.
        dataByRegistrationNumber.put(registrationNumber, reportByReceiversData);
    }

    private void validateReceiver(Party receiver) {
        if (receiver == null) {
            throw new UserException("Za izdelavo tega poro\u010dila mora biti na vseh vklju\u010denih dobavnicah dolo\u010den prejemnik,\n" +
                    "ki mora biti OSEBA z vne\u0161eno mati\u010dno \u0161tevilko.\n" +
                    "Dobavnico, kjer ni prejemnika, najdete v zavihku Vklju\u010dene dobavnice.\n" +
                    "Za popravek greste v Prodaja-Dobavnice, odprete dobavnico brez prejemnika, " +
                    "popravite status na odprto in dolo\u010dite prejemnika."
            );
        }
        if (!receiver.isPerson()) {
            throw new UserException("Za izdelavo tega poro\u010dila mora biti prejemnik na vseh vklju\u010denih dobavnicah OSEBA, " +
                    "ki ima vne\u0161eno mati\u010dno \u0161tevilko.\n" +
                    "Prejemnik " + receiver.getName() + " ni oseba.\n" +
                    "Posamezne vklju\u010dene dobavnice preglejte v zavihku Vklju\u010dene dobavnice.\n" +
                    "Za popravek greste v Prodaja-Dobavnice, odprete dobavnico, kjer prejemnik ni oseba, " +
                    "popravite status na odprto in dolo\u010dite prejemnika."
            );
        }
    }

    /**
     * Returns the internal map itself, not a copy, so callers see and can change the report's
     * state.
     */
    public Map<String, ReportByReceiversData> getData() {
        return dataByRegistrationNumber;
    }

    public SalesOrder getOrder() {
        return order;
    }

    /**
     * Inner (non-static) class, so it can only be created through an enclosing data source
     * instance.
     */
    public class ReportByReceiversData {
        private String registrationNumber;
        private String firstName;
        private String lastName;
        private List<OrderLine> orderLines;
        private Map<CatalogProduct, BigDecimal> productQuantities;

        /**
         * Falls back to a placeholder first name and an empty last name when the receiver is null.
         */
        public ReportByReceiversData(String registrationNumber, Party receiver, OrderLine orderLine) {
            this(registrationNumber,
                    receiver == null ? "Prejemnik ni bil vne\u0161en" : receiver.getFirstName(),
                    receiver == null ? "" : receiver.getLastName(),
                    orderLine);
        }

        /**
         * Calls addLine at once, so every entry holds at least one line and one product quantity.
         */
        public ReportByReceiversData(String registrationNumber, String firstName, String lastName, OrderLine orderLine) {
            this.orderLines = new ArrayList<>();
            this.productQuantities = new HashMap<>();
            this.registrationNumber = registrationNumber;
            this.firstName = firstName;
            this.lastName = lastName;
            addLine(orderLine);
        }

        /**
         * Adds the orderLine and updates product quantities.
         */
        public void addLine(OrderLine orderLine) {
            CatalogProduct product = orderLine.getCatalogProduct();
            BigDecimal qty = orderLine.getQuantity().getAmount();
            BigDecimal newQty = contains(product)
                    ? productQuantities.get(product).add(qty)
                    : qty;
            productQuantities.put(product, newQty);
            orderLines.add(orderLine);
        }

        private boolean contains(CatalogProduct product) {
            return productQuantities.containsKey(product);
        }

        public Money getSumGrossTotal() {
            // Starts from Money.ZERO and adds each line's gross total after both discounts, so the
            // result covers all lines of this receiver.
            Money total = Money.ZERO;
            for (OrderLine orderLine : orderLines) {
                total = total.add(orderLine.getGrossTotalWithBothDiscounts());
            }
            return total;
        }

        public String getRegistrationNumber() {
            return registrationNumber;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getFullName() {
            return firstName + " " + lastName;
        }

        public Map<CatalogProduct, BigDecimal> getProductQuantities() {
            return productQuantities;
        }

        public List<OrderLine> getOrderLines() {
            return orderLines;
        }

        /**
         * Adds the amounts across all products regardless of product, e.g. 5 of one product and 2
         * of another give 7.
         */
        public BigDecimal getQuantity() {
            BigDecimal qty = BigDecimal.ZERO;
            for (OrderLine orderLine : orderLines) {
                qty = qty.add(orderLine.getQuantity().getAmount());
            }
            return qty;
        }

        /**
         * Sums only lines whose product type group has exactly this name. Lines without a group
         * are skipped, and if none match, the result is (Money.ZERO, BigDecimal.ZERO). For
         * example, matching lines with gross 10 and 4 and amounts 1 and 2 give (14, 3).
         */
        public Pair<Money, BigDecimal> getGroupValueAndQuantity(String groupName) {
            Money total = Money.ZERO;
            BigDecimal qty = BigDecimal.ZERO;
            for (OrderLine orderLine : orderLines) {
                ProductTypeGroup group = orderLine.getProductType().getProductTypeGroup();
                if (group != null && groupName.equals(group.getName())) {
                    total = total.add(orderLine.getGrossTotalWithBothDiscounts());
                    qty = qty.add(orderLine.getQuantity().getAmount());
                }
            }
            return new Pair<>(total, qty);
        }
    }
}
