/*
 * Persists a quotation issued for a sales order, with its own ordered list of order lines, a
 * validity period in days and a payment reference string. On save, Hibernate calls onSave, which
 * fills in a missing number from the quotation numbering and a missing reference generated from
 * that number. setNumber likewise regenerates the reference whenever a number is assigned. The
 * same object also serves as its own printable document and as an entry in the order's history.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import org.hibernate.Session;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.BankTransferReferenceGeneratorFactory;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableQuotation;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * A unique database index on number rejects two quotations with the same number.
 */
@Entity
@AdditionalSql("CREATE UNIQUE INDEX quotation_number_unique_idx ON quotations (number);")
public class Quotation extends NoEventOrderDocument implements MgOnSaveInterceptorListener, PrintableQuotation, OrderHistoryEntry {

	@Basic
	private int daysValid;

	@Basic
	private String reference;

	/**
	 * Lines may be shared with other documents through a join table, and the lineNumber index
	 * column keeps the list order.
	 */
	@ManyToMany
	@JoinTable(name = "quotation_order_lines", joinColumns = {
			@JoinColumn(name = "quotation_id")
	}, inverseJoinColumns = {
			@JoinColumn(name = "orderline_id")
	})
	@IndexColumn(name = "lineNumber", columnDefinition = "smallint")
	private List<OrderLine> orderLines = new ArrayList<>();

	/** Persistence constructor. */
	protected Quotation() {
	}

	public Quotation(SalesOrder order) {
		super(order);
	}

	public int getDaysValid() {
		return daysValid;
	}

	public void setDaysValid(int daysValid) {
		this.daysValid = daysValid;
	}

	@Override
	public String getDocumentTitle() {
		I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
		return i18n.i18n("Quotation.DocumentTitle", "QUOTATION");
	}

	@Override
	public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		// The number is settled first because the reference is generated from it; if a number
		// already exists, the reference is built from that one. Each value is written into
		// Hibernate's state array, and returning true tells Hibernate the state was changed.
		boolean modified = false;

		DocumentNumber number = getNumber();
		if (number == null) {
			number = DocumentNumbering.QUOTATION_NUMBERING.getNextNumber(getSession(), getDocumentTimestamp());
			HibernateUtils.setPropertyInInterceptor(state, propertyNames, "number", number);
			modified = true;
		}

		if (getReference() == null) {
			PaymentReference reference = BankTransferReferenceGeneratorFactory.getGenerator().generate(number, 1);
			HibernateUtils.setPropertyInInterceptor(state, propertyNames, "reference", reference.toString());
			modified = true;
		}

		return modified;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setPaymentReference(PaymentReference paymentReference) {
		setReference(paymentReference == null ? null : paymentReference.toString());
	}

	/**
	 * Assigning any number replaces the reference with one freshly generated from it, so a
	 * reference set by hand does not survive a later number change.
	 */
	@Override
	public void setNumber(DocumentNumber number) {
		super.setNumber(number);
		setPaymentReference(BankTransferReferenceGeneratorFactory.getGenerator().generate(number, 1));
	}

	@Override
	public List<OrderLine> getOrderLines() {
		return orderLines;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this quotation.
	 */
	public void setOrderLines(List<OrderLine> orderLines) {
		this.orderLines = new ArrayList<>(orderLines);
	}

	@Override
	public boolean isPrintableOnPos() {
		return false;
	}

	@Override
	public boolean arePricesOptional() {
		return false;
	}

	@Override
	public PrintableDocument loadInSession(Session session) {
		return HibernateUtils.loadInSession(session, this);
	}

	@Override
	public Document getDocument() {
		return this;
	}

	@Override
	public Quotation getQuotation() {
		return this;
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.QUOTATION;
	}

	/**
	 * History entries are dated by the event timestamp and labelled with the quotation number.
	 */
	@Override
	public Date getHistoryEntryTimestamp() {
		return getEventTimestamp();
	}

	@Override
	public String getHumanReadableHistoryEntryType() {
		return I18n.i18n("QuotationEvent.Name", "Quotation Event") + ": " + getNumber();
	}
}
