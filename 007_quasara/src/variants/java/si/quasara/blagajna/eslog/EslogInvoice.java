/*
 * Supplies the invoice-specific values for an e-invoice by answering the base class's hooks from
 * an Invoice and its order. Most hooks read straight through to the invoice or order. A few add
 * rules: a missing purchaser is rejected, the vendor is always reported as the default party, a
 * delayed-payment invoice counts as wholly unpaid, and a company not liable for VAT gets an extra
 * zero-rate tax line. The zero rate comes from a short-lived Hibernate session.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class EslogInvoice extends AbstractEslogInvoice {

	private final Invoice invoice;
	
	public EslogInvoice(Invoice invoice) {
		this(invoice, true);
	}

	/**
	 * Both fields are set before process() runs, so any hook reached from process() can already
	 * use them.
	 */
	public EslogInvoice(Invoice invoice, boolean shouldValidateBankAccount) {
		this.invoice = invoice;
		this.shouldValidateBankAccount = shouldValidateBankAccount;
		process();
	}

	@Override protected String getInvoiceFullNumber() {
		return invoice.getNumber().getFullNumber();
	}

	@Override protected String getCustomerPurchaseOrderReference() {
		return invoice.getOrder().getCustomerPurchaseOrderReference();
	}

	@Override protected EslogDocumentType getDocumentType() {
		return EslogDocumentType.getType(invoice);
	}
	
	@Override protected Money getGrossTotal() {
		return invoice.getGrossTotal();
	}

	@Override protected Money getNetTotal() {
		return invoice.getNetTotal();
	}

	@Override protected Money getGrossTotalWithoutDiscounts() {
		return invoice.getOrder().getGrossTotalWithoutDiscounts();
	}

	/**
	 * With delayed payment the whole gross total is reported as unpaid; otherwise the invoice's
	 * own unpaid amount is used.
	 */
	@Override protected Money getUnpaidAmount() {
		return invoice.isPaidWithDelayedPayment() ? getGrossTotal() : invoice.getUnpaidAmount();
	}

	@Override protected EslogPartySummary getPurchaser() {

		PartySummary purchaser = invoice.getOrder().getPurchaser();
		// An e-invoice needs a buyer, so a missing purchaser stops processing with a message the
		// user can see.
		if(purchaser == null) {
			throw new UserException(I18n.i18n("EslogInvoice.PurchaserNotSelected", "Purchaser not selected"));
		}
		return getEslogPartySummary(purchaser);
	}
	
	@Override protected EslogPartySummary getVendor() {

		PartySummary vendor = invoice.getOrder().getVendor();
		// Any vendor whose id differs from the default party is replaced by the default party's
		// summary, so the output vendor is always the default party.
		if(! vendor.getParty().getId().equals(Party.defaultParty().getId())) {
			return getEslogPartySummary(PartySummary.create(Party.defaultParty()));
		}
		return getEslogPartySummary(vendor);
	}

	@Override protected Long getInvoiceNumber() {
		return invoice.getNumber().getNumber();
	}

	@Override protected PaymentReference getPaymentReference() {
		return invoice.getPaymentReference();
	}
	
	@Override protected Date getPaymentDueDate() {
		return invoice.getPaymentDueDate();
	}
	
	@Override protected Date getDispatchDate() {
		return invoice.getDispatchDate();
	}
	
	@Override protected Date getDocumentTimestamp() {
		return invoice.getDocumentTimestamp();
	}

	/**
	 * This reads the order vendor's address directly and does not use the default-party
	 * substitution that getVendor applies.
	 */
	@Override protected GeographicAddress getVendorsMainGeographicAddress() {
		return invoice.getOrder().getVendor().getParty().getMainGeographicAddress();
	}

	@Override protected Collection<TaxLine> getTaxLines() {
		
		Collection<TaxLine> taxLines = invoice.getOrder().getTaxLines();
		
		// Za podjetja, ki niso zavezanci za DDV.
		if(! Party.defaultParty().isVatLiable()) {
			// If no zero-VAT tax type exists, the tax lines are returned unchanged; otherwise one
			// line for the whole gross total at that rate is appended.
			TaxType zeroTaxType = getZeroTaxType();
			if(zeroTaxType != null) {
				TaxLine nonVatLiableTaxLine = new TaxLine(zeroTaxType, invoice.getGrossTotal());
			
				taxLines.add(nonVatLiableTaxLine);
			}
		}
		
		return taxLines;
	}
	
	/**
	 * Opens its own session and closes it in finally, including on the early return. It returns
	 * the first selling tax type flagged as zero VAT, or null when there is none.
	 */
	private TaxType getZeroTaxType() {
		
		Session session = HibernateUtils.createSession();
		try {
			Collection<TaxType> sellingTaxes = TaxTypeDAO.getInstance(session).findSelling();
			for(TaxType taxType : sellingTaxes){
				if(taxType.isZeroVat()) {
					return taxType;
				}
			}
		}
		finally {
			session.close();
		}
		return null;
	}

	/**
	 * Turns each order line into one e-invoice line, keeping the invoice's line order.
	 */
	@Override protected List<EslogInvoiceLine> getLines() {
		
		ArrayList<EslogInvoiceLine> lines = new ArrayList<EslogInvoiceLine>();
		for(OrderLine line : invoice.getOrderLines()) {
    		lines.add(new EslogInvoiceLine(
    				line.getProductName(),
    				line.getProductType().getCode(), line.getQuantity().getAmount(), line.getNetUnitPrice().getAmount(), getTaxPercentage(line),
    				line.getQuantity().getMetric().getCode(),
    				line.getNetTotalWithoutDiscounts(), line.getNetTotalWithBothDiscounts(), line.getGrossTotalWithBothDiscounts(), line.getTaxTotal(),
    				line.getDiscount()
    				)
    				);		
    	}
		return lines;
	}

	private BigDecimal getTaxPercentage(OrderLine line) {
		// A line without tax on it gets a rate of zero instead of failing on the missing tax.
		return line.getTaxOnLine() != null ? line.getTaxOnLine().getTaxType().getPercentage() : BigDecimal.ZERO;
	}
}
