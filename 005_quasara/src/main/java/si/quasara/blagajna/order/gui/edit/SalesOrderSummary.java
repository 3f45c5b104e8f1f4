/*
 * Holds a flattened, display-ready summary of a sales order: party names, totals, dates, document
 * numbers and joined text such as payment-method names, copied out of an Order entity. A summary
 * is built either from an Order, whose getters are read with null checks on optional parties, or
 * from raw values through constructors that all funnel into the widest one. That constructor hands
 * the shared fields to OrderSummary and keeps the sales-specific rest. update refreshes an
 * existing summary from a changed order, and the static helpers turn a set of orders into
 * summaries or reload the entities behind summaries through a Hibernate session.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.DateUtils;

public class SalesOrderSummary extends OrderSummary {

	protected String customerPurchaseOrderReference;
	private DocumentNumber invoiceNumber;
    /**
     * Filled only by update and addOtherInvoiceNumber, never by a constructor; being a set, a
     * repeated number is kept once.
     */
    private Set<DocumentNumber> otherInvoiceNumbers = new HashSet<DocumentNumber>();
    private DocumentNumber dispatchDocumentNumber;
    private DocumentNumber groupOrderNumber;
    private String servicePoints;
    /**
     * Comma-separated payment-method names; update sets it to an empty string when there are no
     * payments, while constructors leave whatever was passed, possibly null.
     */
    private String paymentMethods;    
	private String purchaserDescription;
	private Date oldestPaymentDueDate;
	private Date lastPaymentDate;
	private SalesOrderType type;
	/**
	 * Combined with type in getNewType; the Order constructor reads it from the order, the
	 * raw-value constructors take it as a flag or default it to false.
	 */
	private boolean isDispatchFromConsigneesInventory;
	private String quasaraCustomerInitiator;
	private Date quasaraCustomerInitiatorTo;
	private Date quasaraCustomerInstallationDate;
    private String workstationName;

    private String salesCodeName;

    /**
     * getVendor() is dereferenced without a check, so the order must have a vendor. Last payment
     * date is copied only when a valid invoice exists, and oldest payment due date is passed as
     * null.
     */
    public SalesOrderSummary(final Order order) {

        this(
            order.getId(),
            order.getNumber(),
            order.getSalesOrderType(),
            order.getStatus(),
            order.getTermsAndConditions(),
            order.getVendor().getParty().getName(),
            order.getSalesAgentPublicName(),
            order.getPaymentReceiver() == null ? null : order.getPaymentReceiver().getParty().getName(),
            order.getOrderInitiator() == null ? null : order.getOrderInitiator().getParty().getName(),
            order.getPurchaser() == null ? null : order.getPurchaser().getParty().getName(),
            order.getPurchaser() == null ? null : order.getPurchaser().getParty().getDescription(),
            null,
            order.getDeliveryReceiver() == null ? null : order.getDeliveryReceiver().getParty().getName(),
            order.getCreatedTimestamp(),
            order.getSalesChannelName(),
            order.getComment(),
            order.getDescription(),
            order.getGrossTotal(),
            order.getNetTotal(),
            order.getPaidTotalAmount(),
            order.getDiscount(),
            order.getDateReceived(),
            order.getCustomerPurchaseOrderReference(),
            order.getValidInvoice() == null ? null : order.getValidInvoice().getPaymentDueDate(),
            order.getValidInvoice() == null ? null : order.getLastPaymentDate(),
            order.getWorkstation() == null ? null : order.getWorkstation().getName(),
            order.getSalesChannel() == null ? null : order.getSalesChannel().getName()
        );

        // The delegated constructor passed a null dispatch number and false for the consignee
        // flag, so both are filled from the order here, after it returns.
        setDispatchDocumentNumber(order);        
        isDispatchFromConsigneesInventory = order.isDispatchFromConsigneesInventory();
    }
	
	/**
	 * Leaves the field unchanged when the order has no dispatch document, so during update a
	 * number set earlier stays in place.
	 */
	private void setDispatchDocumentNumber(Order order) {
		DispatchDocument dd = order.getDispatchDocument();
		if (dd != null) {
			dispatchDocumentNumber = dd.getNumber();
		}
	}

    public SalesOrderSummary(Long id, DocumentNumber number, SalesOrderType type, OrderStatus status, String termsAndConditions,
    		String vendorName, String salesAgentName, String paymentReceiverName, String orderInitiatorName, String purchaserName, String purchaserDescription,
            Date oldestPaymentDueDate, String deliveryReceiverName, Date createdTimestamp, 
            String salesChannel, String comment, String description,
            Money grossTotal, Money netTotal, BigDecimal paidTotalAmount, Discount discount,
            Date dateReceived, String customerPurchaseOrderReference, Date paymentDueDate, Date lastPaymentDate,
            String workstationName, String salesCodeName) {
		// Fills the fields this signature lacks with defaults: null dispatch and group numbers,
		// service points and payment methods, and false for the consignee flag.
		this(id, number, type, status, termsAndConditions, vendorName, salesAgentName, paymentReceiverName, orderInitiatorName, purchaserName, deliveryReceiverName,
				createdTimestamp, salesChannel, comment, description, grossTotal, netTotal,
				paidTotalAmount, discount, dateReceived, customerPurchaseOrderReference, 
				null, null, null, null, paymentDueDate, false, purchaserDescription, oldestPaymentDueDate, lastPaymentDate, workstationName, salesCodeName);
	}
	
	public SalesOrderSummary(Long id, DocumentNumber number, SalesOrderType type, OrderStatus status, String termsAndConditions,
    		String vendorName, String salesAgentName, String paymentReceiverName, String orderInitiatorName, String purchaserName,
    		String deliveryReceiverName, Date createdTimestamp,                                             
    		String salesChannel, String comment, String description, 
            Money grossTotal, Money netTotal, BigDecimal paidTotalAmount, Discount discount, 
            Date dateReceived, String customerPurchaseOrderReference, DocumentNumber dispatchDocumentNumber, 
            DocumentNumber groupOrderNumber, String servicePoints, String paymentMethods,
            Date paymentDueDate, boolean isDispatchFromConsigneesInventory, String purchaserDescription, Date oldestPaymentDueDate, Date lastPaymentDate) {
		// Same as the widest constructor with workstation name and sales code name set to null.
		this(id, number, type, status, termsAndConditions, vendorName, salesAgentName, paymentReceiverName, orderInitiatorName, purchaserName, deliveryReceiverName,
				createdTimestamp, salesChannel, comment, description, grossTotal, netTotal,
				paidTotalAmount, discount, dateReceived, customerPurchaseOrderReference, 
				dispatchDocumentNumber, groupOrderNumber, servicePoints, paymentMethods, paymentDueDate, isDispatchFromConsigneesInventory, purchaserDescription, oldestPaymentDueDate, lastPaymentDate, null, null);
	}

	public SalesOrderSummary(Long id, DocumentNumber number, SalesOrderType type, OrderStatus status, String termsAndConditions,
    		String vendorName, String salesAgentName, String paymentReceiverName, String orderInitiatorName, String purchaserName,
    		String deliveryReceiverName, Date createdTimestamp,                                             
    		String salesChannel, String comment, String description, 
            Money grossTotal, Money netTotal, BigDecimal paidTotalAmount, Discount discount, 
            Date dateReceived, String customerPurchaseOrderReference, DocumentNumber dispatchDocumentNumber, 
            DocumentNumber groupOrderNumber, String servicePoints, String paymentMethods,
            Date paymentDueDate, boolean isDispatchFromConsigneesInventory, String purchaserDescription, Date oldestPaymentDueDate, Date lastPaymentDate, String workstationName, String salesCodeName) {
		
		// Only the fields OrderSummary shares go to the superclass; type, purchaser description,
		// the document numbers and the payment dates are kept in this class below.
		super(id, number, status, termsAndConditions, vendorName, salesAgentName, paymentReceiverName, orderInitiatorName,
				purchaserName, deliveryReceiverName, createdTimestamp,                                             
				salesChannel, comment, description, 
				grossTotal, netTotal, paidTotalAmount, discount, 
				dateReceived, paymentDueDate);		
		this.setCustomerPurchaseOrderReference(customerPurchaseOrderReference);
		this.type = type;
		this.dispatchDocumentNumber = dispatchDocumentNumber;
		this.groupOrderNumber = groupOrderNumber;
		this.servicePoints = servicePoints;
		this.paymentMethods = paymentMethods;
		this.isDispatchFromConsigneesInventory = isDispatchFromConsigneesInventory;
		this.purchaserDescription = purchaserDescription;
		this.oldestPaymentDueDate = oldestPaymentDueDate;
		this.lastPaymentDate = lastPaymentDate;
		this.workstationName = workstationName;
		this.salesCodeName = salesCodeName;
	}
	
	/**
	 * Reloads the entity by this summary's id from the given session rather than holding the
	 * instance it was built from; getSalesOrders relies on this.
	 */
	@Override
	public SalesOrder getDataObject(final Session session) {
		return SalesOrderDAO.getInstance(session).findById(getId(), false);
	}

	public Class<Order> getDataClass() {
		return Order.class;
	}

	@Override
	public void update(final Order order) {

        // The cast throws ClassCastException if an Order that is not a SalesOrder is passed in.
        final SalesOrder salesOrder = (SalesOrder) order;
		// Runs first so the assignments below take effect after, and win over, any value the
		// superclass sets for the same field.
		super.update(salesOrder);

        setNumber(salesOrder.getNumber());
		setCustomerPurchaseOrderReference(salesOrder.getCustomerPurchaseOrderReference());
		setDateReceived(salesOrder.getDateReceived());

        final Invoice invoice = salesOrder.getValidInvoice();
		setInvoiceNumber(invoice == null ? null : invoice.getNumber());

        // Cleared before refilling so invoices no longer on the order drop out. The valid invoice
        // is skipped by equals; when there is none, every invoice is added, since equals(null) is
        // false.
        otherInvoiceNumbers.clear();
        for (final Invoice inv : salesOrder.getInvoices())
            if (!inv.equals(invoice))
                addOtherInvoiceNumber(inv.getNumber());
		
		// Uses the gross total with both discounts applied, not the plain gross total the Order
		// constructor reads.
		setGrossTotal(salesOrder.getGrossTotalWithBothDiscounts());
		setNetTotal(salesOrder.getNetTotal());
		
		// Set also new sales type.
		this.type = salesOrder.getSalesOrderType();
		
		setDispatchDocumentNumber(salesOrder);
		
		setDescription(salesOrder.getDescription());
		setPurchaserDescription(salesOrder.getPurchaser() == null ?
				null : salesOrder.getPurchaser().getParty().getDescription());
		
		// Each name is prefixed with ", " and the first two characters are cut off at the end:
		// payments Cash and Card give ", Cash, Card", stored as "Cash, Card"; no payments give "".
		StringBuilder paymentMethods = new StringBuilder();
		for (Payment payment : salesOrder.getPayments()) {
			paymentMethods.append(", ").append(payment.getPaymentMethod().getName());
		}
		this.paymentMethods = paymentMethods.length() > 0 ? paymentMethods.substring(2) : "";
	}
	
	/**
	 * Due date comes from the valid invoice only and is cleared to null when the order has none.
	 */
	protected void updatePaymentDueDate(final Order order) {
		final Invoice invoice = order.getValidInvoice();
		setPaymentDueDate(invoice == null ? null : invoice.getPaymentDueDate());
	}

	public String getCustomerPurchaseOrderReference() {
		return customerPurchaseOrderReference;
	}

	public void setCustomerPurchaseOrderReference(String customerPurchaseOrderReference) {
		this.customerPurchaseOrderReference = customerPurchaseOrderReference;
	}

	public DocumentNumber getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(DocumentNumber invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public SalesOrderType getType() {
		return type;
	}

	public String getPurchaserDescription() {
		return purchaserDescription;
	}

	public void setPurchaserDescription(String purchaserDescription) {
		this.purchaserDescription = purchaserDescription;
	}

	public Date getOldestPaymentDueDate() {
		return oldestPaymentDueDate;
	}

	public void setOldestPaymentDueDate(Date oldestPaymentDueDate) {
		this.oldestPaymentDueDate = oldestPaymentDueDate;
	}
	
	/**
	 * Null when there is no oldest due date; otherwise the day difference from that due date to
	 * today, as DateUtils computes it.
	 */
	public Integer getOldestPaymentOverdueDays() {
		return oldestPaymentDueDate == null ? null : DateUtils.getDaysDiff(oldestPaymentDueDate, DateUtils.today());
	}
	
	/**
	 * Derives the newer type from the stored type plus the consignee-inventory flag, so both must
	 * be current for the result to be.
	 */
	public NewSalesOrderType getNewType() {
		return NewSalesOrderType.valueOf(getType(), isDispatchFromConsigneesInventory);
	}

    /**
     * Joined the same way as payment methods, but an empty set yields null rather than an empty
     * string. With numbers A and B the result is "A, B" or "B, A", following the HashSet's
     * iteration order, not invoice order.
     */
    public String getOtherInvoiceNumbers() {

        final StringBuilder numbers = new StringBuilder();
        for (final DocumentNumber number : otherInvoiceNumbers) {
            numbers.append(", ").append(number.toString());
        }

        return (numbers.length() == 0 ? null : numbers.substring(2));
    }

    /**
     * Adding a number already present has no effect; update clears the set before it adds again.
     */
    public void addOtherInvoiceNumber(final DocumentNumber invoiceNumber) {
        otherInvoiceNumbers.add(invoiceNumber);
    }

	public DocumentNumber getDispatchDocumentNumber() {
		return dispatchDocumentNumber;
	}
	
	public DocumentNumber getGroupOrderNumber() {
		return groupOrderNumber;
	}
	
	public String getServicePoints() {
		return servicePoints;
	}

	public String getPaymentMethods() {
		return paymentMethods;
	}
    
    /**
     * Builds each summary with the Order constructor; the list follows the set's iteration order,
     * and an empty set gives an empty list.
     */
    public static Collection<SalesOrderSummary> createListOfSummaries(final Set<SalesOrder> salesOrders) {
    	List<SalesOrderSummary> list = new ArrayList<>();
    	for (SalesOrder so : salesOrders) {
    		list.add(new SalesOrderSummary(so));
    	}
    	return list;
    }
    
    /**
     * Makes one findById lookup per summary through getDataObject, so the list matches the input
     * order and size, and the session must be open for every call.
     */
    public static Collection<? extends SalesOrder> getSalesOrders(Collection<SalesOrderSummary> salesOrderSummaries, Session session) {
    	List<SalesOrder> list = new ArrayList<>();
    	for (SalesOrderSummary sos: salesOrderSummaries)
    		list.add(sos.getDataObject(session));
    	return list;
    }
	
	/**
	 * Leaves every field of this class at its default; otherInvoiceNumbers still starts as an
	 * empty set.
	 */
	protected SalesOrderSummary() {
		super();
	}

	public Date getLastPaymentDate() {
		return lastPaymentDate;
	}

	public String getWorkstationName() {
		return workstationName;
	}

	public void setWorkstationName(String workstationName) {
		this.workstationName = workstationName;
	}

	/**
	 * This value and the two dates below are set by no constructor and not by update; they stay
	 * null until their setters are called.
	 */
	public String getQuasaraCustomerInitiator() {
		return quasaraCustomerInitiator;
	}

	public void setQuasaraCustomerInitiator(String quasaraCustomerInitiator) {
		this.quasaraCustomerInitiator = quasaraCustomerInitiator;
	}

	public Date getQuasaraCustomerInitiatorTo() {
		return quasaraCustomerInitiatorTo;
	}

	public void setQuasaraCustomerInitiatorTo(Date quasaraCustomerInitiatorTo) {
		this.quasaraCustomerInitiatorTo = quasaraCustomerInitiatorTo;
	}

	public Date getQuasaraCustomerInstallationDate() {
		return quasaraCustomerInstallationDate;
	}

	public void setQuasaraCustomerInstallationDate(Date quasaraCustomerInstallationDate) {
		this.quasaraCustomerInstallationDate = quasaraCustomerInstallationDate;
	}

	public String getSalesCodeName() {
		return salesCodeName;
	}

	public void setSalesCodeName(String salesCodeName) {
		this.salesCodeName = salesCodeName;
	}

}
