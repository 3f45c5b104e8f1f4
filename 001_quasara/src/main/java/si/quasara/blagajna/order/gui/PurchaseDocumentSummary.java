/*
 * Holds one row of a purchase document list: ids, document and incoming document numbers, dates,
 * vendor and people names, totals and order text. Rows are built either by the constructors or
 * from a ReceiptDocument through create. The payment difference comes from the gross total and
 * amountPaid, which only a setter fills. Static helpers check whether a list of rows shares one
 * vendor and collect their order ids.
 */
package si.quasara.blagajna.order.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;

public class PurchaseDocumentSummary {

	private long orderId;
	private long documentId;
    private DocumentType documentType;
	private PurchaseOrderType purchaseOrderType;
	private DocumentNumber documentNumber;
    private boolean cancelled; 
    private Date documentTimestamp; 
    private String salesAgentName;
    private String purchaserName;
    private String vendorName;
    private Long vendorPartyId;
    private Money grossTotal;
    private Money netTotal;
    private Money amountPaid;
    /**
     * Assigned nowhere in this class, so it stays null unless set elsewhere.
     */
    protected Discount orderDiscount; 
    protected String orderComment;
    protected String orderDescription;
    private Date orderCreatedTimestamp;
    private Date dateReceived;
    private Date incomingDocumentDate;
    private String incomingDocumentNumber;
    private String relatedIncomingDocumentNumber;
    private String relatedIncomingDocumentInternalNumber;
    
    /**
     * Passes null for both related incoming document numbers.
     */
    public PurchaseDocumentSummary(long orderId, long documentId,
    		PurchaseOrderType purchaseOrderType, 
            DocumentNumber number, boolean cancelled, 
            Date documentTimestamp, 
            Date dateReceived, Date incomingDocumentDate,
            String incomingDocumentNumber,
            Long vendorPartyId,
            String vendorName,
            String salesAgentName, String purchaserName,
            String orderComment, String orderDescription, 
            Money grossTotal, Money netTotal,
            Date orderCreatedTimestamp) {
    	this(orderId, documentId, purchaseOrderType, number, cancelled, documentTimestamp, 
    			dateReceived, incomingDocumentDate, incomingDocumentNumber, 
    			vendorPartyId, vendorName, salesAgentName, purchaserName, orderComment, 
    			orderDescription, grossTotal, netTotal, null, orderCreatedTimestamp, null);
    }

    /**
     * The amount paid and the document type are not parameters and start null. The number must be
     * non-null because it is dereferenced.
     */
    public PurchaseDocumentSummary(long orderId, long documentId, PurchaseOrderType purchaseOrderType, 
            DocumentNumber number, boolean cancelled, 
            Date documentTimestamp, 
            Date dateReceived, Date incomingDocumentDate,
            String incomingDocumentNumber,
            Long vendorPartyId,
            String vendorName,
            String salesAgentName, String purchaserName,
            String orderComment, String orderDescription, 
            Money grossTotal, Money netTotal,
            String incomingRelatedDocumentNumber,
            Date orderCreatedTimestamp,
            String incomingRelatedDocumentInternalNumber) {
		this.orderId = orderId;
		this.documentId = documentId;
        this.purchaseOrderType = purchaseOrderType;
    	this.documentNumber = number;
    	this.cancelled = cancelled;
    	// This marks the passed DocumentNumber object itself, so anything else holding it sees the
    	// flag. The later setCancelled on this row does not update it.
    	number.setCancelled(cancelled);
    	this.documentTimestamp = documentTimestamp;
    	this.dateReceived = dateReceived;
    	this.incomingDocumentDate = incomingDocumentDate;
    	this.incomingDocumentNumber = incomingDocumentNumber;
    	this.relatedIncomingDocumentNumber = incomingRelatedDocumentNumber;
    	this.relatedIncomingDocumentInternalNumber = incomingRelatedDocumentInternalNumber;
    	this.vendorPartyId = vendorPartyId;
    	this.vendorName = vendorName;
        this.salesAgentName = salesAgentName;
        this.purchaserName = purchaserName;
        this.orderComment = orderComment;
        this.orderDescription = orderDescription;
        this.grossTotal = grossTotal;
        this.netTotal = netTotal;
        this.orderCreatedTimestamp = orderCreatedTimestamp;
    }
	
	/**
	 * Cancelled is always false, and the document timestamp fills both documentTimestamp and
	 * dateReceived. The receipt's dispatch document date and number fill the incoming document
	 * fields. Vendor id, vendor name and purchaser name are null when the order has none. The
	 * gross total includes both discounts.
	 */
	public static PurchaseDocumentSummary create(ReceiptDocument receiptDocument) {
		Order purchaseOrder = receiptDocument.getOrder();
		PartySummary vendorPartySummary = purchaseOrder.getVendor();
		return new PurchaseDocumentSummary(
				purchaseOrder.getId(),
				receiptDocument.getId(),
				purchaseOrder.getPurchaseOrderType(), 
				receiptDocument.getNumber(),
				false, 
				receiptDocument.getDocumentTimestamp(), 
				receiptDocument.getDocumentTimestamp(), 
				receiptDocument.getDispatchDocumentDate(), 
				receiptDocument.getDispatchDocumentNumber(),
				vendorPartySummary == null ? null : vendorPartySummary.getParty().getId(), 
				vendorPartySummary == null ? null : vendorPartySummary.getName(), 
				purchaseOrder.getSalesAgentPublicName(), 
				purchaseOrder.getPurchaser() == null ? null : purchaseOrder.getPurchaser().getName(), 
				purchaseOrder.getComment(),
				purchaseOrder.getDescription(), 
				purchaseOrder.getGrossTotalWithBothDiscounts(),
				purchaseOrder.getNetTotal(),
				purchaseOrder.getCreatedTimestamp());
	}

	public long getOrderId() {
		return orderId;
	}
	
	public long getDocumentId() {
		return documentId;
	}
	
    public PurchaseOrderType getPurchaseOrderType() {
		return purchaseOrderType;
	}
    
    public DocumentNumber getDocumentNumber() {
		return documentNumber;
	}
    
    public String getSalesAgentName() {
		return salesAgentName;
	}
    
    public Money getGrossTotal() {
		return grossTotal;
	}
    
    public Date getDocumentTimestamp() {
		return documentTimestamp;
	}

    public Date getDateReceived() {
		return dateReceived;
	}

    public Date getIncomingDocumentDate() {
		return incomingDocumentDate;
	}

    public String getIncomingDocumentNumber() {
		return incomingDocumentNumber;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
    
    public String getPurchaserName() {
		return purchaserName;
	}
    
    public Money getAmountPaid() {
		return amountPaid;
	}
    
    /**
     * Returns null when there is no gross total; otherwise it is the rounded gross minus
     * amountPaid. For example, a rounded 50.00 with 30.00 paid gives 20.00. The constructors leave
     * amountPaid null, so setAmountPaid should come first.
     */
    public Money getPaymentDifference() {
    	return grossTotal == null ? null : grossTotal.round().subtract(amountPaid);
    }
    
	public void setDocumentNumber(DocumentNumber documentNumber) {
		this.documentNumber = documentNumber;
	}
	
	public void setSalesAgentName(String salesAgentName) {
		this.salesAgentName = salesAgentName;
	}
	
	public void setGrossTotal(Money grossTotal) {
		this.grossTotal = grossTotal;
	}
	
	public void setDocumentTimestamp(Date documentTimestamp) {
		this.documentTimestamp = documentTimestamp;
	}
	
	/**
	 * Changes only this flag, not the cancelled state held by the DocumentNumber.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setPurchaserName(String purchaserName) {
		this.purchaserName = purchaserName;
	}

	public void setAmountPaid(Money amountPaid) {
		this.amountPaid = amountPaid;
	}
	
	public Discount getOrderDiscount() {
		return orderDiscount;
	}
	
	public String getVendorName() {
		return vendorName;
	}
	
    public DocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	public String getOrderComment() {
		return orderComment;
	}
	
	public String getOrderDescription() {
		return orderDescription;
	}
	
	public void setNetTotal(Money netTotal) {
		this.netTotal = netTotal;
	}
	
	public Money getNetTotal() {
		return netTotal;
	}

	public String getRelatedIncomingDocumentNumber() {
		return relatedIncomingDocumentNumber;
	}

	public String getRelatedIncomingDocumentInternalNumber() {
		return relatedIncomingDocumentInternalNumber;
	}
	
	/**
	 * The first non-null vendor id becomes the reference, and nulls before it are skipped. After
	 * that, any different id, null included, returns false. For example, [null, 5, 5] gives true,
	 * [5, null] gives false and [5, 7] gives false. An empty or all-null list gives true.
	 */
	public static boolean isSameVendorOnAllDocumentSummaries(
			List<PurchaseDocumentSummary> documentSummaries) {
		Long vendorPartyId = null;
		for(PurchaseDocumentSummary documentSummary : documentSummaries){
			if(vendorPartyId == null){
				vendorPartyId = documentSummary.vendorPartyId;
			}else if(!vendorPartyId.equals(documentSummary.vendorPartyId)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gives one id per row in iteration order, keeping duplicates.
	 */
	protected static List<Long> getOrderIds(Collection<PurchaseDocumentSummary> documentSummaries) {
		List<Long> ids = new ArrayList<>();
		for (PurchaseDocumentSummary documentSummary : documentSummaries) {
			ids.add(documentSummary.getOrderId());
		}
		return ids;
	}

	public Date getOrderCreatedTimestamp() {
		return orderCreatedTimestamp;
	}

	public void setOrderCreatedTimestamp(Date orderCreatedTimestamp) {
		this.orderCreatedTimestamp = orderCreatedTimestamp;
	}
}
