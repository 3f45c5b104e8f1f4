/*
 * Holds a flat snapshot of one purchase order together with one of its documents. It is built
 * either from explicit values or from a receipt document through create. Most fields are set once
 * in the constructor. Only the number, timestamps, cancelled flag, names, totals, amount paid and
 * document type have setters, so edit forms can refresh them. The static helpers work over groups
 * of summaries: one checks whether they share a vendor and the other collects their order ids.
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
    /**
     * Nullable; it is null when the order has no vendor, and it is compared across summaries by
     * isSameVendorOnAllDocumentSummaries.
     */
    private Long vendorPartyId;
    private Money grossTotal;
    private Money netTotal;
    /**
     * Neither constructor sets this, so it stays null until setAmountPaid is called.
     */
    private Money amountPaid;
    /**
     * Never assigned in this class, so it stays null unless a subclass or code in the same package
     * sets it.
     */
    protected Discount orderDiscount;
    protected String orderComment;
    private Date orderCreatedTimestamp;
    private Date dateReceived;
    private Date incomingDocumentDate;
    private String incomingDocumentNumber;
    private String relatedIncomingDocumentNumber;

    public PurchaseDocumentSummary(long orderId, long documentId, PurchaseOrderType purchaseOrderType, DocumentNumber number, boolean cancelled,
            Date documentTimestamp, Date dateReceived, Date incomingDocumentDate, String incomingDocumentNumber, Long vendorPartyId,
            String vendorName, String salesAgentName, String purchaserName, String orderComment, Money grossTotal, Money netTotal, Date orderCreatedTimestamp) {
            
        // Delegates with a null related incoming document number and passes every other argument
        // through in the same order.
        this(orderId, documentId, purchaseOrderType, number, cancelled, documentTimestamp,
                dateReceived, incomingDocumentDate, incomingDocumentNumber,
                vendorPartyId, vendorName, salesAgentName,
                purchaserName, orderComment, grossTotal, netTotal, null, orderCreatedTimestamp);
    }

    public PurchaseDocumentSummary(long orderId, long documentId, PurchaseOrderType purchaseOrderType,
            DocumentNumber number, boolean cancelled, Date documentTimestamp,
            Date dateReceived, Date incomingDocumentDate, String incomingDocumentNumber,
            Long vendorPartyId, String vendorName, String salesAgentName,
            String purchaserName, String orderComment, Money grossTotal, Money netTotal, String incomingRelatedDocumentNumber, 
            Date orderCreatedTimestamp) {

        this.orderId = orderId;
        this.documentId = documentId;
        this.purchaseOrderType = purchaseOrderType;
        this.documentNumber = number;
        this.cancelled = cancelled;
        // Pushes the cancelled flag into the DocumentNumber too, so number must not be null. Later
        // setCancelled calls change only this summary's flag, not the number's.
        documentNumber.setCancelled(cancelled);
        this.documentTimestamp = documentTimestamp;
        this.dateReceived = dateReceived;
        this.incomingDocumentDate = incomingDocumentDate;
        this.incomingDocumentNumber = incomingDocumentNumber;
        this.relatedIncomingDocumentNumber = incomingRelatedDocumentNumber;
        this.vendorPartyId = vendorPartyId;
        this.vendorName = vendorName;
        this.salesAgentName = salesAgentName;
        this.purchaserName = purchaserName;
        this.orderComment = orderComment;
        this.grossTotal = grossTotal;
        this.netTotal = netTotal;
        this.orderCreatedTimestamp = orderCreatedTimestamp;
    }

    /**
     * Builds a summary for a receipt. The receipt timestamp serves as both the document timestamp
     * and the date received, and its dispatch date and number become the incoming document fields.
     * The cancelled flag starts as false. Vendor id and name are null when the order has no
     * vendor, and the purchaser name is null when there is no purchaser. The gross total is taken
     * with both discounts applied.
     */
    public static PurchaseDocumentSummary create(ReceiptDocument receiptDocument) {
        Order purchaseOrder = receiptDocument.getOrder();
        PartySummary vendorPartySummary = ((Order)purchaseOrder).getVendor();
        return new PurchaseDocumentSummary(
                purchaseOrder.getId(), receiptDocument.getId(),
                purchaseOrder.getPurchaseOrderType(),
                receiptDocument.getNumber(), false, 
                receiptDocument.getDocumentTimestamp(), receiptDocument.getDocumentTimestamp(), 
                receiptDocument.getDispatchDocumentDate(), receiptDocument.getDispatchDocumentNumber(),
                vendorPartySummary == null ? null : vendorPartySummary.getParty().getId(),
                vendorPartySummary == null ? null : vendorPartySummary.getName(), 
                purchaseOrder.getSalesAgentPublicName(), purchaseOrder.getPurchaser() == null ? null : purchaseOrder.getPurchaser().getName(),
                purchaseOrder.getComment(), purchaseOrder.getGrossTotalWithBothDiscounts(), purchaseOrder.getNetTotal(),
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
     * Rounds the gross total and subtracts the amount paid, returning null when there is no gross
     * total. For example, a gross of 100 with 60 paid gives 40. amountPaid is passed as is, so how
     * a null amount is handled is left to Money.subtract.
     */
    public Money getPaymentDifference() {
        return grossTotal == null ? null : grossTotal.round().subtract(amountPaid);
    }

    /**
     * Replaces the number without copying the cancelled flag into it, unlike the constructor.
     */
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
    
    public void setNetTotal(Money netTotal) {
        this.netTotal = netTotal;
    }
    
    public Money getNetTotal() {
        return netTotal;
    }

    public String getRelatedIncomingDocumentNumber() {
        return relatedIncomingDocumentNumber;
    }

    /**
     * Preveri, ali imajo vsi povzetki dokumentov istega dobavitelja.
     */
    public static boolean isSameVendorOnAllDocumentSummaries(List<PurchaseDocumentSummary> documentSummaries) {
        // The first non-null vendor id becomes the reference, and every later summary must equal
        // it. Leading summaries without a vendor are skipped because a null reference is simply
        // replaced. An empty list returns true. For example, [null, 5, 5] gives true, but [5,
        // null] gives false because equals(null) fails.
        Long vendorPartyId = null;
        for (PurchaseDocumentSummary documentSummary : documentSummaries) {
            if (vendorPartyId == null) {
                vendorPartyId = documentSummary.vendorPartyId;
            } else {
                if (!vendorPartyId.equals(documentSummary.vendorPartyId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects order ids in iteration order and keeps duplicates, so two documents of one order
     * add the same id twice.
     */
    protected static List<Long> getOrderIds(Collection<PurchaseDocumentSummary> documentSummaries) {
        List<Long> ids = new ArrayList<Long>();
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
