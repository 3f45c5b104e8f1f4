/*
 * Base persistent entity for events recorded on an order. The subclasses share one table and tell
 * rows apart with a database enum discriminator; the extra SQL creates that enum and some partial
 * indexes. Each event holds its order, the acting user, an optional workstation and a creation
 * timestamp; when the constructors get null they take the user from User.currentUser() and the
 * workstation from Workstation.currentWorkstation(). Events sort by timestamp, then by GUID. They
 * also act as order history entries and printable documents, and subclasses override the document,
 * the document type and the printing flags.
 */
package si.quasara.blagajna.order.data.event;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Index;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The discriminator is a PostgreSQL enum that lists the entity subclass names. A new subclass must
 * add its name to the enum, or the database will reject inserting a row for it.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", columnDefinition = "order_event_discriminator")

@AdditionalSql({
"CREATE TYPE order_event_discriminator AS ENUM "
		+ "('DispatchEvent', 'ReceiptEvent', 'CancelInvoiceEvent', "
		+ "'OpenEvent', 'CloseEvent', 'CancelEvent', 'AmendPartySummaryEvent', "
		+ "'AmendCommentEvent', 'AmendDescriptionEvent', "
		+ "'AmendDiscountLineEvent', 'AmendSalesChannelEvent', "
		+ "'AmendTermsAndConditionsEvent', 'AmendPaymentEvent', "
		+ "'AmendOrderLineEvent', 'ReturnReverseEvent', 'ConsignmentEvent', "
		+ "'ReverseEvent', 'AmendServicePointEvent', 'InvoicePrintedEvent', "
		+ "'LeaseEvent', " + "'ReturnLeaseEvent')",

		"CREATE UNIQUE INDEX receipt_event_unique_index "
				+ "ON order_events (receipt_document_id) "
				+ "WHERE discriminator='ReceiptEvent'", // Each Receipt Document
														// belongs to only one
														// Receipt Event.

		"CREATE INDEX order_events_invoice_id_index "
				+ "ON order_events (invoice_id) WHERE invoice_id IS NOT NULL",

		"CREATE INDEX inventory_changing_events_timestamp_index "
				+ "ON order_events (timestamp) "
				+ "WHERE discriminator IN ('DispatchEvent', 'ReceiptEvent')"
})
public abstract class OrderEvent extends
		si.quasara.common.data.Entity implements
		Comparable<OrderEvent>, PrintableDocument, OrderHistoryEntry {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	// Owning order, which the mapping requires; it is indexed so that an order's events can be
	// looked up quickly.
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@Index(name = "order_events_order_id_index")
	private Order order;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	@Index(name = "order_events_workstation_id_index")
	private Workstation workstation;

	// Defaults to the moment of construction; setTimestamp asserts non-null to keep this NOT NULL
	// column filled.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();

	protected OrderEvent() {
		super();
	}

	protected OrderEvent(Order order) {
		this(order, null, null);
	}

	// Passing null for user or workstation selects the current one; the workstation column itself
	// is nullable.
	protected OrderEvent(Order order, User user, Workstation workstation) {
		setOrder(order);
		setUser(user == null ? User.currentUser() : user);
		setWorkstation(workstation == null ? Workstation.currentWorkstation()
				: workstation);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	@Override
	public Order getOrder() {
		return order;
	}

	@Override
	public boolean arePricesOptional() {
		// Returns true only for dispatch, reverse, lease, return-lease, return-reverse and open
		// events, including their subclasses, because the checks use instanceof.
		return this instanceof DispatchEvent || this instanceof ReverseEvent
				|| this instanceof LeaseEvent
				|| this instanceof ReturnLeaseEvent
				|| this instanceof ReturnReverseEvent
				|| this instanceof OpenEvent;
	}

	@Override
	public PrintableDocument loadInSession(Session session) {
		return HibernateUtils.loadInSession(session, this);
	}

	private void setOrder(Order order) {
		// Checked only when assertions are enabled; without them a null order is stored silently.
		assert order != null;
		this.order = order;
	}

	public void setOrderToNull() {
		this.order = null;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		assert (timestamp != null);
		this.timestamp = timestamp;
	}

	public boolean isHistoryEvent() {
		return Boolean.FALSE;
	}

	public abstract String getHumanReadableOrderEventType();

	@Override
	public int compareTo(OrderEvent o) {
		// Worked case: two events stamped in the same millisecond compare as 0 here, so the GUID
		// decides their order, and a sorted set keeps both.
		int compare = getTimestamp().compareTo(o.getTimestamp());
		if (compare != 0) {
			return compare;
		}
		compare = getGuid().compareTo(o.getGuid()); // Do not lose order events
													// in collection just
													// because they have the
													// same timestamp
		return compare;
	}

	public boolean isOrderMustBeOpen() {
		return false;
	}

	public void documentPrinted() {
	}

	@Override
	public boolean isPrintableOnPos() {
		return false;
	}

	@Override
	public Document getDocument() {
		return null;
	}

	@Override
	public DocumentType getDocumentType() {
		// Subclasses that stand for a document override this; calling it on any other event
		// throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getHistoryEntryTimestamp() {
		return getTimestamp();
	}

	@Override
	public String getHumanReadableHistoryEntryType() {
		return getHumanReadableOrderEventType();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	// Points the event at the new order and appends it to that order's events. It does not remove
	// the event from the previous order's collection.
	public void moveTo(Order order) {
		this.order = order;
		order.getEvents().add(this);
	}
}
