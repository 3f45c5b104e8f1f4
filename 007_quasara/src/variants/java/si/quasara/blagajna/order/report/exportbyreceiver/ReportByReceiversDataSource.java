/*
 * Groups the lines of every sub order of a group sales order by that sub order's delivery
 * receiver, keyed by the receiver's registration number. All collection happens in the
 * constructor, so a report reads the finished map through getData and the original order through
 * getOrder. Each ReportByReceiversData entry keeps the receiver's names, every merged order line
 * and per-product quantity totals. It works out sums, totals and per-group figures from those
 * lines when asked.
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
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.Pair;
import si.quasara.common.UserException;

public class ReportByReceiversDataSource {

    private SalesOrder order;

    private Map<String, ReportByReceiversData> data = new HashMap<String, ReportByReceiversData>();

    public ReportByReceiversDataSource(SalesOrder order) {
        this.order = order;
        collectData(order);
    }

    private void collectData(SalesOrder salesOrder) {
        Set<Order> orders = salesOrder.getSubOrders();
        for(Order order: orders) {
            OrderLineList orderLines = order.getOrderLines();
            for(OrderLine orderLine: orderLines) {
                // The receiver belongs to the sub order, so all lines of one sub order land under
                // the same key.
                Party receiverParty = order.getDeliveryReceiverParty();
                addData(receiverParty, orderLine);
            }
        }
    }

    private void addData(Party receiver, OrderLine orderLine) {
        // Validation comes first, so a sub order with no receiver, or whose receiver is not a
        // person, stops the whole collection with a UserException.
        validateReceiver(receiver);
        // All receivers without a registration number share the key "Ni vnešeno". Two such persons
        // are therefore merged into one entry, which keeps the first person's names.
        String registrationNumber = (receiver == null || receiver.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER)==null) ?
                "Ni vnešeno" : receiver.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER).getIdentifier();
        ReportByReceiversData reportByReceiversData;
        // An existing entry takes in the line; otherwise a new entry is created that already holds
        // this line, so no entry is ever empty.
        if(data.containsKey(registrationNumber)) {
            reportByReceiversData = data.get(registrationNumber);
            reportByReceiversData.addLine(orderLine);
        }
        else {
            reportByReceiversData = new ReportByReceiversData(registrationNumber, receiver, orderLine);
        }
        data.put(registrationNumber, reportByReceiversData);
    }

    private void validateReceiver(Party receiver) {
        if(receiver == null) {
            throw new UserException("Za izdelavo tega poročila mora biti na naročilu določen prejemnik, ki je OSEBA " +
                    "z vnešeno matično številko.\n");
        }
        if(!receiver.isPerson()) {
            throw new UserException("Za izdelavo tega poročila morajo biti prejemniki na naročilu OSEBE, ki imajo " +
                    "vnešeno matično številko.\nPrejemnik " + receiver.getName() + " ni oseba.");
        }
    }

    public Map<String, ReportByReceiversData> getData() {
        return data;
    }

    public SalesOrder getOrder() {
        return order;
    }

    public class ReportByReceiversData {

        private String registrationNumber;
        private String firstName;
        private String lastName;
        private List<OrderLine> orderLines = new ArrayList<>();
        private Map<CatalogProduct, BigDecimal> productQuantities = new HashMap<CatalogProduct, BigDecimal>();


        /**
         * A null receiver gives the first name "Prejemnik ni bil vnešen" and an empty last name.
         */
        public ReportByReceiversData(String registrationNumber, Party receiver,
                                     OrderLine orderLine) {
            this(registrationNumber,
                    receiver == null ? "Prejemnik ni bil vnešen" : receiver.getFirstName(),
                    receiver == null ? "" : receiver.getLastName(),
                    orderLine);
        }

        public ReportByReceiversData(String registrationNumber, String firstName, String lastName,
                                     OrderLine orderLine) {
            this.registrationNumber = registrationNumber;
            this.firstName = firstName;
            this.lastName = lastName;
            addLine(orderLine);
        }

        /**
         * Quantities are summed per product in productQuantities, and the line itself is kept in
         * orderLines; lines of 2 and 3 of the same product give 5. Whether two lines count as the
         * same product depends on how CatalogProduct defines equality, since it is a HashMap key.
         */
        public void addLine(OrderLine orderLine) {
            CatalogProduct product = orderLine.getCatalogProduct();
            BigDecimal qty = orderLine.getQuantity().getAmount();
            BigDecimal newQty = contains(product)?
                    productQuantities.get(product).add(qty) :
                    qty;
            productQuantities.put(product, newQty);
            orderLines.add(orderLine);
        }

        private boolean contains(CatalogProduct product) {
            return productQuantities.containsKey(product);
        }

        /**
         * Starts from Money.ZERO and adds each line's gross total with both discounts.
         */
        public Money getSumGrossTotal() {
            Money total = Money.ZERO;
            for(OrderLine orderLine: orderLines) {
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
         * Sums the quantities across all products, so 2 of one product and 3 of another give 5.
         */
        public BigDecimal getQuantity() {
            BigDecimal qty = BigDecimal.ZERO;
            for(OrderLine orderLine: orderLines) {
                qty = qty.add(orderLine.getQuantity().getAmount());
            }
            return qty;
        }

        public Pair<Money, BigDecimal> getGroupValueAndQuantity(String groupName) {
            Money total = Money.ZERO;
            BigDecimal qty = BigDecimal.ZERO;
            for(OrderLine orderLine: orderLines) {
                // Lines whose product type has no group are skipped, and the name must match
                // exactly. A name that no line matches returns a zero value and a zero quantity.
                ProductTypeGroup group = orderLine.getProductType().getProductTypeGroup();
                if(group != null) {
                    if(groupName.equals(group.getName())) {
                        total = total.add(orderLine.getGrossTotalWithBothDiscounts());
                        qty = qty.add(orderLine.getQuantity().getAmount());
                    }
                }
            }
            return new Pair<>(total, qty);
        }

    }
}
