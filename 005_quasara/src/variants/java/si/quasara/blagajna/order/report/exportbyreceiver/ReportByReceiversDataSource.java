/*
 * Groups a group order's lines by receiver, keyed by the receiver's registration number. The
 * constructor walks every sub-order and every line at once, so the map is complete before getData
 * is called and later changes to the order are not seen. Each key maps to a ReportByReceiversData
 * holding that receiver's lines and per-product quantity totals, which the export classes read to
 * write their rows.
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
import si.quasara.common.UserException;

public class ReportByReceiversDataSource {

    private SalesOrder order;
    private Map<String, ReportByReceiversData> data;

    public ReportByReceiversDataSource(SalesOrder order) {
        data = new HashMap<String, ReportByReceiversData>();
        this.order = order;
        collectData(order);
    }

    private void collectData(SalesOrder salesOrder) {
        Set<Order> orders = salesOrder.getSubOrders();
        // The receiver belongs to the sub-order, so every line of one sub-order lands under the
        // same key; a sub-order without lines adds no entry, and its receiver is never validated.
        for (Order order : orders) {
            OrderLineList orderLines = order.getOrderLines();
            for (OrderLine orderLine : orderLines) {
                Party receiverParty = order.getDeliveryReceiverParty();
                addData(receiverParty, orderLine);
            }
        }
    }

    private void addData(Party receiver, OrderLine orderLine) {
        validateReceiver(receiver);
        // Receivers that are null or have no registration number all share the fallback key, so
        // they merge into one entry whose names come from the first such receiver seen. The same
        // receiver across several sub-orders also merges into one entry.
        String registrationNumber = (receiver == null || receiver.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER) == null) ?
                "Ni vne\u0161eno" :
                receiver.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER).getIdentifier();

        ReportByReceiversData reportByReceiversData;
        if (data.containsKey(registrationNumber)) {
            reportByReceiversData = data.get(registrationNumber);
            reportByReceiversData.addLine(orderLine);
        } else {
            reportByReceiversData = new ReportByReceiversData(registrationNumber, receiver, orderLine);
        }
        data.put(registrationNumber, reportByReceiversData);
    }

    private void validateReceiver(Party receiver) {
        // A null receiver passes this check; any receiver that is not a person throws and stops
        // the whole data source from being built.
        if (receiver != null && !receiver.isPerson())
            throw new UserException(
                    "Za izdelavo tega poro\u010dila morajo biti prejemniki na naro\u010dilu OSEBE," +
                            " ki imajo vne\u0161eno mati\u010dno \u0161tevilko.\n" +
                            "Prejemnik " + receiver.getName() + " ni oseba."
            );
    }

    public Map<String, ReportByReceiversData> getData() {
        return data;
    }

    public SalesOrder getOrder() {
        return order;
    }

    /**
     * Inner class holding one receiver's lines; its getters return the live list and map, not
     * copies.
     */
    public class ReportByReceiversData {
        private String registrationNumber;
        private String firstName;
        private String lastName;
        private List<OrderLine> orderLines;
        private Map<CatalogProduct, BigDecimal> productQuantities;

        public ReportByReceiversData(String registrationNumber, Party receiver, OrderLine orderLine) {
            // A null receiver gets a placeholder first name and an empty last name, so getFullName
            // ends with a trailing space.
            this(registrationNumber,
                    receiver == null ? "Prejemnik ni bil vne\u0161en" : receiver.getFirstName(),
                    receiver == null ? "" : receiver.getLastName(),
                    orderLine);
        }

        public ReportByReceiversData(String registrationNumber, String firstName, String lastName,
                                     OrderLine orderLine) {
            // Both collections must exist before addLine runs below, because it writes into both
            // of them.
            this.orderLines = new ArrayList<OrderLine>();
            this.productQuantities = new HashMap<CatalogProduct, BigDecimal>();
            this.registrationNumber = registrationNumber;
            this.firstName = firstName;
            this.lastName = lastName;
            addLine(orderLine);
        }

        /**
         * Quantities are summed per product using the map's equals and hashCode on CatalogProduct,
         * while every line is kept. For example, lines A×2, B×1 and A×3 give {A:5, B:1}, three
         * stored lines and a getQuantity of 6.
         */
        public void addLine(OrderLine orderLine) {
            CatalogProduct product = orderLine.getCatalogProduct();
            BigDecimal qty = orderLine.getQuantity().getAmount();
            BigDecimal newQty;
            if (contains(product)) {
                newQty = productQuantities.get(product).add(qty);
            } else {
                newQty = qty;
            }
            productQuantities.put(product, newQty);
            orderLines.add(orderLine);
        }

        private boolean contains(CatalogProduct product) {
            return productQuantities.containsKey(product);
        }

        /**
         * Recomputed on each call by adding every line's gross total after both discounts,
         * starting from Money.ZERO.
         */
        public Money getSumGrossTotal() {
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
         * Sums all stored lines, so the result equals the sum of the productQuantities values.
         */
        public BigDecimal getQuantity() {
            BigDecimal qty = BigDecimal.ZERO;
            for (OrderLine orderLine : orderLines) {
                qty = qty.add(orderLine.getQuantity().getAmount());
            }
            return qty;
        }
    }
}
