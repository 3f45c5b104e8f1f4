/*
 * Extends a document summary with the summaries of its lines. It can total the lines' new gross
 * prices, report whether every line is deleted, and test for a payment method. Instances sort by
 * document timestamp, then document id, then order id.
 */
package si.quasara.blagajna.order.gui;

import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.collection.SetList;

public class ExtendedDocumentSummary extends DocumentSummary implements Comparable<ExtendedDocumentSummary>{

	/**
	 * getLines hands out this list itself, so callers such as InvoiceLineForm.updateData add lines
	 * to it directly.
	 */
	private List<DocumentLineSummary> lines = new SetList<DocumentLineSummary>();
	
	public ExtendedDocumentSummary(Long orderId, Long documentId,
			DocumentNumber number, boolean cancelled, Date documentTimestamp,
			Discount orderDiscount, Long vendorId, String vendorName,
			String salesAgentName, Long purchaserId, String purchaserName,
			Long deliveryReceiverPartyId, String deliveryReceiverName,
			String orderComment, Integer printCount) {
		super(orderId, documentId, number, cancelled, documentTimestamp,
				orderDiscount, vendorId, vendorName, salesAgentName,
				purchaserId, purchaserName, deliveryReceiverPartyId,
				deliveryReceiverName, orderComment, printCount);
	}
	
	public List<DocumentLineSummary> getLines() {
		return lines;
	}
	
	/**
	 * The accumulator starts as null and is passed as the argument to each line's add, so a
	 * summary with no lines returns null rather than a zero amount.
	 */
	public Money getNewTotalGrossPrice() {
		Money sum = null;
		for(DocumentLineSummary line : lines) {
			sum = line.getNewTotalGrossPrice().add(sum);
		}
		return sum;
	}
	
	/**
	 * Returns true for an empty line list, since no line exists that could be undeleted.
	 */
	public boolean isDeleted(){
		for(DocumentLineSummary line : lines){
			if(!line.isDeleted()){
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: two summaries with equal timestamps and document ids 5 and 7 compare negative;
	 * order ids are reached only when both timestamp and document id tie.
	 */
	@Override
	public int compareTo(ExtendedDocumentSummary o) {
		int firstCompare = getDocumentTimestamp().compareTo(o.getDocumentTimestamp());
		if(firstCompare == 0) {
			int secondCompare = Long.compare(getDocumentId(), o.getDocumentId());
			if(secondCompare == 0) {
				return Long.compare(getOrderId(), o.getOrderId());
			} else {
				return secondCompare;
			}
		} else {
			return firstCompare;
		}
	}
	
	/**
	 * Matches by id against paymentMethodIds, which is not declared here and comes from
	 * DocumentSummary.
	 */
	public boolean containsPaymentMethod(PaymentMethod paymentMethod){
	    return paymentMethodIds.contains(paymentMethod.getId());
	}

}
