/*
 * Holds one row of a point-of-sale order list: a document identified by its type and id, plus
 * display data such as agent, customer, comment, totals, payment methods and service points. Type
 * and id alone drive equals and hashCode, and together with the timestamp they set the sort order.
 * Service points and payment methods are added after construction and rendered as text, which
 * getOrdermanLeftText combines with agent, transfer and comment into a short label. Inactivity
 * comes from the last modification time and the organization-unit highlight setting, and
 * getDocument loads the underlying document through a Hibernate session.
 */
package si.quasara.blagajna.order.dao;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class PosOrderTableEntry implements Comparable<PosOrderTableEntry> {

	private DocumentType documentType;
	private long id;
	/**
	 * Optional separate order id; when it is left null, getOrderId falls back to id.
	 */
	private Long orderId;

	/**
	 * Maps a service point group name to the trailing parts split off the full names; for example,
	 * "Table 3" and "Table 5" both go under "Table" as "3" and "5".
	 */
	private Map<String, List<String>> servicePointMap = new HashMap<>();
	/**
	 * Holds the ids passed along with service points; getServicePointIds exposes them read-only.
	 */
	private Set<Long> servicePointIds = new HashSet<>();

	private String salesAgentName;
	private long salesAgentPartyId;
	private String customerName;
	private String comment;
	/**
	 * No constructor sets this, so it stays null until setGrossTotal is called.
	 */
	private Money grossTotal;
	private final Date timestamp;
	private final DocumentAndNumber documentAndNumber;
	private final boolean voided;
	private String serviceAreaName;
	/**
	 * Because this is a set, adding the same payment method twice lists it once.
	 */
	private Set<String> paymentMethods = new HashSet<>();
	private String transferTargetUsername;
	private Color displayColor;
	private Date lastModifiedTimestamp;
	private boolean modifiedByNonOwner;

	public PosOrderTableEntry(DocumentType type, long id) {
		// Minimal entry keyed only by type and id: documentAndNumber is still built, with a null
		// number, and the timestamp stays null.
		this(type, id, null, 0, null, null, null, null, null, false, false);
	}

	public PosOrderTableEntry(
		DocumentType type,
		long id,
		DocumentNumber documentNumber,
		long salesAgentPartyId,
		String salesAgentName,
		String customerName,
		String comment,
		Date timestamp,
		Date lastModifiedTimestamp,
		boolean modifiedByNonOwner,
		boolean isVoided) {

		// Each shorter constructor delegates with nulls for the extra trailing fields, ending in
		// the full constructor below.
		this(type, id, documentNumber, salesAgentPartyId, salesAgentName,
			customerName, comment, timestamp, lastModifiedTimestamp,
			modifiedByNonOwner, isVoided, null, null);
	}

	public PosOrderTableEntry(
		DocumentType type,
		long id,
		DocumentNumber documentNumber,
		long salesAgentPartyId,
		String salesAgentName,
		String customerName,
		String comment,
		Date timestamp,
		Date lastModifiedTimestamp,
		boolean modifiedByNonOwner,
		boolean isVoided,
		String serviceAreaName,
		String transferTargetUsername) {

		this(type, id, documentNumber, salesAgentPartyId, salesAgentName,
			customerName, comment, timestamp, lastModifiedTimestamp,
			modifiedByNonOwner, isVoided, serviceAreaName, transferTargetUsername, null);
	}

	public PosOrderTableEntry(
		DocumentType type,
		long id,
		DocumentNumber documentNumber,
		long salesAgentPartyId,
		String salesAgentName,
		String customerName,
		String comment,
		Date timestamp,
		Date lastModifiedTimestamp,
		boolean modifiedByNonOwner,
		boolean isVoided,
		String serviceAreaName,
		String transferTargetUsername,
		Color displayColor) {

		this.documentType = type;
		this.id = id;
		this.salesAgentPartyId = salesAgentPartyId;
		this.salesAgentName = salesAgentName;
		this.customerName = customerName;
		this.comment = comment;
		this.timestamp = timestamp;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
		this.modifiedByNonOwner = modifiedByNonOwner;
		// The document number is kept only inside this pair, not in a field of its own.
		this.documentAndNumber = new DocumentAndNumber(type, documentNumber);
		this.voided = isVoided;
		this.serviceAreaName = serviceAreaName;
		this.transferTargetUsername = transferTargetUsername;
		this.displayColor = displayColor;
	}

	public long getId() {
		return this.id;
	}

	public DocumentType getDocumentType() {
		return this.documentType;
	}

	public void addPaymentMethod(String paymentMethod) {
		this.paymentMethods.add(paymentMethod);
	}

	public String getPaymentMethods() {
		// The order of the joined names follows HashSet iteration and is not fixed.
		return StringUtils.build(this.paymentMethods, ", ");
	}

	public void addServicePoint(String servicePointName) {
		this.addServicePoint(servicePointName, null);
	}

	public void addServicePoint(String servicePointName, Long servicePointId) {

		// A null name is ignored entirely, so an id passed with it is not recorded either.
		if (servicePointName == null) {
			return;
		}

		if (servicePointId != null) {
			this.servicePointIds.add(servicePointId);
		}

		String[] parts = this.splitServicePointName(servicePointName);
		// The group entry is created even when there is no trailing part, so a name like "Terrace"
		// later prints on its own.
		List<String> list = this.servicePointMap.get(parts[0]);
		if (list == null) {
			list = new ArrayList<>();
			this.servicePointMap.put(parts[0], list);
		}

		if (parts[1] != null) {
			// Duplicates are kept, so adding "Table 3" twice renders as "Table 3,3".
			list.add(parts[1]);
		}
	}

	// Splits at the last space into group name and trailing part; the trailing part is null when there is no space.
	private String[] splitServicePointName(String servicePointName) {

		// Trimming first stops a trailing space from producing an empty trailing part, so "Table 3
		// " splits into "Table" and "3".
		servicePointName = servicePointName.trim();

		int lastSpaceIndex = servicePointName.lastIndexOf(" ");

		return (lastSpaceIndex == -1)
			? new String[] { servicePointName, null }
			: new String[] { servicePointName.substring(0, lastSpaceIndex).trim(), servicePointName.substring(lastSpaceIndex+1) };
	}

	public String getServicePoints() {

		StringBuilder sbuf = new StringBuilder();

		// Group order follows HashMap iteration; for {"Table": ["3","5"], "Bar": []}, one possible
		// result is "Table 3,5; Bar".
		for (Map.Entry<String, List<String>> entry : this.servicePointMap.entrySet()) {

			sbuf.append(entry.getKey());

			if (!entry.getValue().isEmpty()) {
				sbuf.append(" ");
				for (String s : entry.getValue()) {
					sbuf.append(s).append(",");
				}
				// Drops the comma after the last trailing part.
				sbuf.setLength(sbuf.length() - 1);
			}

			sbuf.append("; ");
		}

		if (sbuf.length() > 0) {
			// Drops the final "; " separator; with no service points, an empty string is returned.
			sbuf.setLength(sbuf.length() - 2);
		}

		return sbuf.toString();
	}

	public Set<Long> getServicePointIds() {
		return Collections.unmodifiableSet(this.servicePointIds);
	}

	public String getSalesAgentName() {
		return this.salesAgentName;
	}

	public String getCustomerName() {
		return this.customerName;
	}

	public String getComment() {
		return this.comment;
	}

	public Money getGrossTotal() {
		return this.grossTotal;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public DocumentAndNumber getDocumentAndNumber() {
		return this.documentAndNumber;
	}

	public boolean isVoided() {
		return this.voided;
	}

	public DocumentType getType() {
		return this.documentType;
	}

	public String getServiceArea() {
		return this.serviceAreaName;
	}

	public String getTransferTargetUsername() {
		return this.transferTargetUsername;
	}

	public Color getDisplayColor() {
		return this.displayColor;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}
		if ((o == null) || (this.getClass() != o.getClass())) {
			return false;
		}

		PosOrderTableEntry that = (PosOrderTableEntry)o;

		// Only type and id count, so entries for the same document are equal even when their
		// display data differs.
		return (this.id == that.id) && (this.documentType == that.documentType);
	}

	@Override
	public int hashCode() {

		int result = this.documentType.hashCode();
		// Folds the high and low 32 bits of the id, as Long.hashCode does, then combines the
		// result with the type hash.
		result = 31*result + (int)(this.id ^ this.id>>>32);

		return result;
	}

	public long getSalesAgentPartyId() {
		return this.salesAgentPartyId;
	}

	public long getOrderId() {
		return (this.orderId == null) ? this.id : this.orderId;
	}

	public Date getLastModifiedTimestamp() {
		return this.lastModifiedTimestamp;
	}

	public boolean isModifiedByNonOwner() {
		return this.modifiedByNonOwner;
	}

	public void setModifiedByNonOwner(boolean modifiedByNonOwner) {
		this.modifiedByNonOwner = modifiedByNonOwner;
	}

	public boolean isInactive() {

		Date inactiveTimestamp = this.getInactiveTimestamp();

		// True once the current time passes the inactive timestamp, and false whenever that
		// timestamp is null.
		return (inactiveTimestamp != null) && new Date().after(inactiveTimestamp);
	}

	public Date getInactiveTimestamp() {

		// The inactive time is the last modification plus the configured highlight minutes, so
		// 10:00 plus 15 gives 10:15; without either value there is none.
		if (this.lastModifiedTimestamp != null) {
			Integer orderHighlightMinutes = OrganizationUnitSettings.getInstance().getOrderHighlightMinutes();
			if (orderHighlightMinutes != null) {
				return DateUtils.addMinutes(this.lastModifiedTimestamp, orderHighlightMinutes);
			}
		}

		return null;
	}

	public void setGrossTotal(Money grossTotal) {
		this.grossTotal = grossTotal;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

	@Override
	public int compareTo(PosOrderTableEntry o) {

		// Equal entries return 0 here, so a match on type and id never reaches the timestamp
		// comparison.
		if (this.equals(o)) {
			return 0;
		}

		// Otherwise older timestamps sort first, and entries with the same timestamp are ordered
		// by ascending id.
		int compare0 = this.getTimestamp().compareTo(o.getTimestamp());
		if (compare0 != 0) {
			return compare0;
		}

		return Long.valueOf(this.getId()).compareTo(o.getId());
	}

	public SalesDocument getDocument(Session session) {

		// All order-like types share one query that fetch-joins purchaser, sales agent, service
		// point and additional service points, so these are loaded together with the order.
		if (this.getType() == DocumentType.SALES_ORDER
			|| this.getType() == DocumentType.CONSUMPTION
			|| this.getType() == DocumentType.INTERNAL_CONSUMPTION
			|| this.getType() == DocumentType.REPRESENTATION
			|| this.getType() == DocumentType.WRITE_OFF) {

			// uniqueResult returns null when no sales order has this id.
			return (SalesOrder)session.createQuery(
				"FROM SalesOrder so"
					+" LEFT JOIN FETCH so.purchaser"
					+" LEFT JOIN FETCH so.salesAgent"
					+" LEFT JOIN FETCH so.servicePoint"
					+" LEFT JOIN FETCH so.additionalServicePoints"
					+" WHERE so.id = :id")
				.setParameter("id", this.getId())
				.uniqueResult();

		} else if (this.getType() == DocumentType.INVOICE) {

			// Unlike the query path above, session.load may return an uninitialized proxy without
			// querying the database.
			return (SalesDocument)session.load(Invoice.class, this.getId());

		} else if (this.getType() == DocumentType.DISPATCH_DOCUMENT) {

			return (SalesDocument)session.load(DispatchDocument.class, this.getId());

		} else {

			// Any other document type is rejected.
			throw new UnsupportedOperationException("Not implemented!");
		}
	}

	public boolean isMarkedForTransfer() {
		return this.transferTargetUsername != null;
	}

	public String getOrdermanLeftText(String username, long currentUserPartyId, boolean showingAllOrders) {

		String servicePoints = this.getServicePoints();

		// Starts with the service points text, or "---" when there are none.
		StringBuilder sbuf = new StringBuilder(
			(servicePoints == null) || (servicePoints.length() == 0)
					? "---"
					: servicePoints
		);

		// The agent is shown only in the all-orders view and only for another agent's orders;
		// names over 10 characters are cut to 9 plus a dot, so "ABCDEFGHIJK" becomes "ABCDEFGHI.".
		if (showingAllOrders && this.getSalesAgentPartyId() != currentUserPartyId) {
			String aname =
				this.getSalesAgentName().length() > 10
					? this.getSalesAgentName().substring(0, 9) + "."
					: this.getSalesAgentName();
			sbuf.append(" (" + aname + ")");
		}

		// A transfer target takes precedence over the comment. The first text is used when the
		// target equals the given username, and the second when it differs. The comment, prefixed
		// with "-", appears only when there is no transfer target and it is non-empty.
		if ((this.getTransferTargetUsername() != null) && this.getTransferTargetUsername().equals(username)) {
			sbuf.append(I18n.i18n("OrdermanOrderlist.Transfer", "(transfer)"));

		} else if ((this.getTransferTargetUsername() != null) && !this.getTransferTargetUsername().equals(username)) {
			sbuf.append(I18n.i18n("OrdermanOrderlist.Give", "(transfer)"));

		} else if ((this.getComment() != null) && (this.getComment().length() != 0)) {
			sbuf.append("-").append(this.getComment());
		}

		return sbuf.toString();
	}
}
