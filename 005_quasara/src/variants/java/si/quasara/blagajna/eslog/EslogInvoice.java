/*
 * Adapts a regular Invoice to the abstract e-invoice builder by answering each of its getters
 * (numbers, totals, parties, dates, tax lines and item lines) from the invoice and its order.
 * Construction ends by calling process(), after both fields are set.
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

	public EslogInvoice(Invoice invoice, boolean shouldValidateBankAccount) {
		this.invoice = invoice;
		this.shouldValidateBankAccount = shouldValidateBankAccount;
		// Called last so the invoice and the validation flag are already in place when it runs.
		process();
	}

	@Override
	protected String getInvoiceFullNumber() {
		return invoice.getNumber().getFullNumber();
	}

	@Override
	protected String getCustomerPurchaseOrderReference() {
		return invoice.getOrder().getCustomerPurchaseOrderReference();
	}

	@Override
	protected EslogDocumentType getDocumentType() {
		return EslogDocumentType.getType(invoice);
	}

	@Override
	protected Money getGrossTotal() {
		return invoice.getGrossTotal();
	}

	@Override
	protected Money getNetTotal() {
		return invoice.getNetTotal();
	}

	@Override
	protected Money getGrossTotalWithoutDiscounts() {
		return invoice.getOrder().getGrossTotalWithoutDiscounts();
	}

	@Override
	protected Money getUnpaidAmount() {
		// An invoice paid by delayed payment reports its whole gross total as unpaid; otherwise
		// the invoice's own unpaid amount is used.
		return (invoice.isPaidWithDelayedPayment())
				? getGrossTotal()
				: invoice.getUnpaidAmount();
	}

	@Override
	protected EslogPartySummary getPurchaser() {
		PartySummary purchaser = invoice.getOrder().getPurchaser();
		// A missing purchaser stops the export with a user-facing message.
		if (purchaser == null) {
			throw new UserException(I18n.i18n("EslogInvoice.PurchaserNotSelected", "Purchaser not selected"));
		}
		return getEslogPartySummary(purchaser);
	}

	@Override
	protected EslogPartySummary getVendor() {
		PartySummary vendor = invoice.getOrder().getVendor();
		// Whatever vendor the order names, the default party is reported: a vendor with a
		// different id is replaced by a summary of the default party.
		if (!vendor.getParty().getId().equals(Party.defaultParty().getId())) {
			return getEslogPartySummary(PartySummary.create(Party.defaultParty()));
		}
		return getEslogPartySummary(vendor);
	}

	@Override
	protected Long getInvoiceNumber() {
		return invoice.getNumber().getNumber();
	}

	@Override
	protected PaymentReference getPaymentReference() {
		return invoice.getPaymentReference();
	}

	@Override
	protected Date getPaymentDueDate() {
		return invoice.getPaymentDueDate();
	}

	@Override
	protected Date getDispatchDate() {
		return invoice.getDispatchDate();
	}

	@Override
	protected Date getDocumentTimestamp() {
		return invoice.getDocumentTimestamp();
	}

	@Override
	protected GeographicAddress getVendorsMainGeographicAddress() {
		return invoice.getOrder().getVendor().getParty().getMainGeographicAddress();
	}

	@Override
	protected Collection<TaxLine> getTaxLines() {
		// The extra line is added to the very collection the order returned; with no zero-VAT
		// selling type, the lines stay as they are.
		Collection<TaxLine> taxLines = invoice.getOrder().getTaxLines();
		if (!Party.defaultParty().isVatLiable()) {
			// A vendor outside the VAT system reports the whole total under the zero-VAT type
			TaxType zeroTaxType = getZeroTaxType();
			if (zeroTaxType != null) {
				TaxLine nonVatLiableTaxLine = new TaxLine(zeroTaxType, invoice.getGrossTotal());
				taxLines.add(nonVatLiableTaxLine);
			}
		}
		return taxLines;
	}

	private TaxType getZeroTaxType() {
		// Opens its own Hibernate session and closes it in finally, even on the early return. It
		// yields the first selling tax type flagged zero VAT, or null if there is none.
		Session session = HibernateUtils.createSession();
		try {
			for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling()) {
				if (taxType.isZeroVat()) {
					return taxType;
				}
			}
			return null;
		} finally {
			session.close();
		}
	}

	@Override
	protected List<EslogInvoiceLine> getLines() {
		ArrayList<EslogInvoiceLine> lines = new ArrayList<EslogInvoiceLine>();
		// Builds one line per order line, in the order's sequence; totals are passed as Money,
		// while quantity and price are passed as bare amounts.
		for (OrderLine line : invoice.getOrderLines()) {
			lines.add(new EslogInvoiceLine(
					line.getProductName(),
					line.getProductType().getCode(),
					line.getQuantity().getAmount(),
					line.getNetUnitPrice().getAmount(),
					getTaxPercentage(line),
					line.getQuantity().getMetric().getCode(),
					line.getNetTotalWithoutDiscounts(),
					line.getNetTotalWithBothDiscounts(),
					line.getGrossTotalWithBothDiscounts(),
					line.getTaxTotal(),
					line.getDiscount()));
		}
		return lines;
	}

	/**
	 * A line with no tax on it gets 0 percent.
	 */
	private BigDecimal getTaxPercentage(OrderLine line) {
		return (line.getTaxOnLine() != null)
				? line.getTaxOnLine().getTaxType().getPercentage()
				: BigDecimal.ZERO;
	}
}
