/*
 * Builds the body of a Protel close request from an order. getFunctionXml joins header elements
 * (timestamp, outlet, user, document number and an optional MPE hotel) with the item list that
 * each subclass returns from getItems. Subclasses pick which order lines and payments become items
 * and build them with the shared helpers getRevenueItems, getGratuityItems and getPaymentItems.
 * The cancellation flag must be set before the XML is built: it negates every amount and quantity
 * and stops the request reference from being written back to the order. Outlet, user, product, tax
 * and payment method codes all go through ProtelValidator, which returns the Integer written to
 * the XML.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

abstract class Close<DATA extends Guest> extends ProtelRequest {

    /**
     * When true, amounts and quantities are sent negated and the order keeps the request reference
     * it already has; it defaults to false.
     */
    private boolean cancellation;
    /**
     * Read once from the organization unit settings in the constructor, so a later change to the
     * setting only affects requests created afterwards.
     */
    private final boolean transferProductTypes;

    public Close() {
        transferProductTypes = OrganizationUnitSettings.getInstance().isPmsServiceProductTransfer();
    }

    boolean isTransferProductTypes() {
        return transferProductTypes;
    }

    @Override
    protected String getFunctionName() {
        return "CloseInvoice";
    }

    @Override
    String getFunctionXml() {
        // Elements are written in the order of these calls; when no MPE is set, MPEHotel is left
        // out entirely rather than sent empty.
        return createElement("Creation", getCreationTimestamp()) +
                createElement("Outlet", getOutlet()) +
                createElement("User", getUser()) +
                createElement("Invoice", getDocumentNumber()) +
                (isMpeSet() ? createElement("MPEHotel", getMpe()) : "") +
                getItems();
    }

    @Override
    void performBeforeSend() {
        // Only a normal close links the request reference to the order, so a cancellation does not
        // overwrite the reference from the original close.
        if (!isCancellation()) {
            Order order = getOrder();
            // The cast below needs a SalesOrder; this assert checks that only when the JVM runs
            // with assertions enabled.
            assert order instanceof SalesOrder;
            ProtelRequestReference requestReference = getReference();
            ((SalesOrder) order).setProtelRequestReference(requestReference);
        }
    }

    Integer getProductType(OrderLine orderLine) {
        ProductType productType = orderLine.getProductType();
        return ProtelValidator.getAndValidateProductTypeCode(productType.getCode(), productType.getName());
    }

    Integer getProductGroup(OrderLine orderLine) {
        ProductTypeGroup productTypeGroup = getProductTypeGroup(orderLine);
        return ProtelValidator.getAndValidateProductGroupCode(productTypeGroup.getCode(), productTypeGroup.getName());
    }

    private ProductTypeGroup getProductTypeGroup(OrderLine orderLine) {
        ProductTypeGroup productTypeGroup = orderLine.getProductType().getProductTypeGroup();
        ExternalInvoicingValidator.validateProductTypeGroup(productTypeGroup, orderLine.getProductName());
        return productTypeGroup;
    }

    Integer getTaxClassification(OrderLine orderLine) {
        TaxOnLine taxOnLine = orderLine.getTaxOnLine();
        // A line without tax cannot be given a tax classification, so the whole request fails with
        // a translated message that names the catalog product.
        if (taxOnLine == null) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.NoTaxTypeOnOrderline",
                    "Orderline with product {0} does not have any tax specified. Please check product in manager menu. ",
                    new Object[]{orderLine.getCatalogProduct().getName()}));
        }
        TaxType taxType = taxOnLine.getTaxType();
        return ProtelValidator.getAndValidateTaxCode(taxType.getCode(), taxType.getName());
    }

    Integer getPaymentCode(PaymentMethod paymentMethod) {
        return ProtelValidator.getAndValidatePaymentMethodCode(paymentMethod.getCode(),
                paymentMethod.getName());
    }

    /**
     * The sign flips for a cancellation, so a payment of 25.00 is sent as -25.00; line totals and
     * quantities below follow the same rule.
     */
    Money getTotalPaidAmount(Payment payment) {
        return isCancellation() ? payment.getMoneyPaidInOrderCurrency().negate() :
                payment.getMoneyPaidInOrderCurrency();
    }

    Money getTotalDocumentAmount(OrderLine orderLine) {
        return isCancellation() ? orderLine.getGrossTotalWithBothDiscounts().negate() :
                orderLine.getGrossTotalWithBothDiscounts();
    }

    BigDecimal getQuantity(OrderLine orderLine) {
        return isCancellation() ? orderLine.getQuantity().getAmount().negate() :
                orderLine.getQuantity().getAmount();
    }

    /**
     * The outlet code comes from the workstation stored on the order, not from the station that
     * sends the request.
     */
    private Integer getOutlet() {
        Workstation workstation = getWorkstation();
        return ProtelValidator.getAndValidateWorkstationCode(workstation.getCode(), workstation.getName());
    }

    @Override
    protected Workstation getWorkstation() {
        return getOrder().getWorkstation();
    }

    /**
     * The user code is the sales agent party's code, and the username is passed to the validator
     * with it.
     */
    private Integer getUser() {
        Party salesAgent = getOrder().getSalesAgent().getParty();
        return ProtelValidator.getAndValidateUserCode(salesAgent.getCode(), salesAgent.getUser().getUsername());
    }

    private boolean isCancellation() {
        return cancellation;
    }

    public void setCancellation(boolean cancellation) {
        this.cancellation = cancellation;
    }

    abstract Order getOrder();
    abstract Date getCreationTimestamp();
    abstract String getDocumentNumber();
    abstract String getItems();
    abstract Guest getGuest();

    String getRevenueItems(Collection<OrderLine> orderLines) {
        return getOrderLineItems(orderLines, Type.REVENUE);
    }

    String getGratuityItems(Collection<OrderLine> orderLines) {
        return getOrderLineItems(orderLines, Type.GRATUITY);
    }

    /**
     * Writes one Item per order line, in iteration order, and returns an empty string for an empty
     * collection. Gratuity items carry only total, type and text. Revenue items add product group
     * and tax classification, plus article and quantity when product transfer is enabled. A
     * revenue line without tax throws, so no partial string is returned.
     */
    private String getOrderLineItems(Collection<OrderLine> orderLines, Type type) {
        StringBuilder sb = new StringBuilder();
        for (OrderLine orderLine : orderLines) {
            sb.append("<Item>");
            sb.append(createElement("TotalAmount", getTotalDocumentAmount(orderLine)));
            sb.append(createElement("Type", type.toXmlValue()));
            sb.append(createElement("Text", orderLine.getProductName()));
            if (type == Type.REVENUE) {
                sb.append(createElement("Productgroup", getProductGroup(orderLine)));
                sb.append(createElement("TaxClassification", getTaxClassification(orderLine)));
                if (isTransferProductTypes()) {
                    sb.append(createElement("Article", getProductType(orderLine)));
                    sb.append(createElement("Quantity", getQuantity(orderLine)));
                }
            }
            sb.append("</Item>");
        }
        return sb.toString();
    }

    String getPaymentItems(Collection<Payment> payments) {
        // The validator is given the full payment list and the cancellation flag, so whether one
        // payment is written can depend on the others; rejected payments produce no Item.
        PaymentValidator validator = new PaymentValidator(payments, isCancellation());
        StringBuilder sb = new StringBuilder();
        for (Payment payment : payments) {
            if (validator.isValidPayment(payment)) {
                sb.append("<Item>");
                sb.append(createElement("TotalAmount", getTotalPaidAmount(payment)));
                sb.append(createElement("Type", Type.PAYMENT.toXmlValue()));
                PaymentMethod paymentMethod = payment.getPaymentMethod();
                // A payment made with the room-transfer plugin's own payment method is identified
                // by the reservation number from getGuest(); every other payment is identified by
                // its payment method code.
                if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()
                        && ExternalInvoicingPluginFactory.getRoomTransferPlugin().isPluginPaymentMethod(paymentMethod)) {
                    sb.append(createElement("ResNo", getGuest().getReservationNumber()));
                } else {
                    sb.append(createElement("Payment", getPaymentCode(paymentMethod)));
                }
                sb.append("</Item>");
            }
        }
        return sb.toString();
    }

    /**
     * Item kinds. toXmlValue lowercases the constant name and passes it through the title-case
     * helper before it is written to the Type element.
     */
    enum Type {

        REVENUE,
        GRATUITY,
        EXPENSE,
        PAYMENT;

        String toXmlValue() {
            return StringUtils.toTitleCase(this.toString().toLowerCase());
        }
    }
}
