/*
 * Holds one row of a point-of-sale order list: a sales document's identity plus the fields shown
 * for it. Constructors set the fixed identity and display fields, and callers then build up the
 * row with addPayment, addServicePoint and the setters. The getters turn the collected data into
 * display strings, such as grouped service points, payment methods, and a short left-hand label
 * that depends on the viewing user. Rows are equal when their document type and id match. They
 * have a natural order by timestamp and a second order by area and service-point sort keys.
 * getDocument loads the underlying document in a Hibernate session.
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
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class PosOrderTableEntry implements Comparable<PosOrderTableEntry> {

    private DocumentType documentType;
    private long id;
    private Long orderId;
    private Map<String, List<String>> servicePointMap = new HashMap<>();
    private Set<Long> servicePointIds = new HashSet<>();
    private String salesAgentName;
    private long salesAgentPartyId;
    private String customerName;
    private String comment;
    private Money grossTotal;
    private final Date timestamp;
    private final DocumentAndNumber documentAndNumber;
    private final boolean voided;
    private String serviceAreaName;
    private Set<String> paymentMethods = new HashSet<>();
    private String transferTargetUsername;
    private Color displayColor;
    private Date lastModifiedTimestamp;
    private boolean modifiedByNonOwner;
    private GeographicAddressFields geographicAddress;
    private List<AcceptedPayment> payments = new ArrayList<>();
    private Integer areaSortOrder;
    private Integer servicePointSortOrder;
    private Long serviceAreaId;
	private boolean hasPendingCourses = false;

	/**
	 * Builds an entry that carries only its type and id, with every other field null, zero or
	 * false. That is enough for equals and hashCode, but compareTo needs a timestamp.
	 */
	public PosOrderTableEntry(DocumentType type, long id) {
    	this(type, id, null, 0l, null, null, null, null, null, false, false);
	}

	public PosOrderTableEntry(DocumentType documentType, long id,
			DocumentNumber documentNumber, long salesAgentPartyId,
			String salesAgentName, String customerName, String comment,
			Date timestamp,
			Date lastModifiedTimestamp, boolean modifiedByNonOwner, boolean isVoided) {
		this(documentType, id,
				documentNumber, salesAgentPartyId, salesAgentName, customerName, comment,
				timestamp, lastModifiedTimestamp, modifiedByNonOwner, isVoided, null, null);
	}
	
	public PosOrderTableEntry(DocumentType documentType, long id,
			DocumentNumber documentNumber, long salesAgentPartyId,
			String salesAgentName, String customerName, String comment,
			Date timestamp, 
			Date lastModifiedTimestamp, boolean modifiedByNonOwner, boolean isVoided,
			String serviceAreaName, String transferTargetUsername) {
		this(documentType, id,
				documentNumber, salesAgentPartyId, salesAgentName, customerName, comment,
				timestamp, lastModifiedTimestamp, modifiedByNonOwner, isVoided, serviceAreaName, transferTargetUsername, null);
	}
	
    /**
     * The shorter constructors all chain here and pass null for any service area, transfer target
     * and colour they lack.
     */
    public PosOrderTableEntry(DocumentType documentType, long id,
    		DocumentNumber documentNumber, long salesAgentPartyId,
    		String salesAgentName, String customerName, String comment, 
    		Date timestamp,
    		Date lastModifiedTimestamp, boolean modifiedByNonOwner, boolean isVoided,
    		String serviceAreaName, String transferTargetUsername, Color displayColor) {
        this.documentType = documentType;
        this.id = id;
        this.salesAgentPartyId = salesAgentPartyId;
        this.salesAgentName = salesAgentName;
        this.customerName = customerName;
        this.comment = comment;
        this.timestamp = timestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.modifiedByNonOwner = modifiedByNonOwner;
        this.documentAndNumber = new DocumentAndNumber(documentType, documentNumber);
        this.voided = isVoided;
        this.serviceAreaName = serviceAreaName;
        this.transferTargetUsername = transferTargetUsername;
        this.displayColor = displayColor;
        this.hasPendingCourses = hasPendingCourses;
    }

    public long getId() {
        return id;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * The payment is always kept in the list, but its method name goes into a set. Two cash
     * payments therefore give one "cash" entry, while a cash tip gives a separate name with the
     * tip suffix.
     */
    public void addPayment(AcceptedPayment payment) {
    	payments.add(payment);
    	String paymentMethodName = payment.getPaymentMethod().getName();
    	if (payment.isTip()) {
    		paymentMethodName += " "+I18n.i18n("PosOrderTable.Tip", "(tip)");
    	}
    	paymentMethods.add(paymentMethodName);
    }
    
    /**
     * The names come from a HashSet, so their order in the joined text is not fixed.
     */
    public String getPaymentMethods() {
        return StringUtils.build(paymentMethods, ", ");
    }
    
    public void addServicePoint(String servicePointName) {
    	addServicePoint(servicePointName, null);
    }
    
    /**
     * A null name is ignored entirely, and the id is then not recorded either. A name with no
     * space creates an area key with an empty list, so the area still appears in getServicePoints.
     */
    public void addServicePoint(String servicePointName, Long servicePointId) {
    	if (servicePointName == null) {
    		return;
    	}
    	if (servicePointId != null) {
			servicePointIds.add(servicePointId);
    	}
    	String parts[] = splitServicePointName(servicePointName);
    	List<String> list = this.servicePointMap.get(parts[0]);
    	if (list == null) {
    		list = new ArrayList<>();
    		this.servicePointMap.put(parts[0], list);
    	}
    	// The list allows duplicates, so adding the same point twice shows its number twice.
    	if (parts[1] != null) {
    		list.add(parts[1]);
    	}
    }
    
    /**
     * Splits the name at the last space into area and service point;
     * the service point is null when there is no space.
     */
    private String[] splitServicePointName(String servicePointName) {
    	// Example: "  Main hall 12 " trims to "Main hall 12"; the last space is at index 9, giving
    	// area "Main hall" and point "12".
    	servicePointName = servicePointName.trim();
	    int lastSpaceIndex = servicePointName.lastIndexOf(" ");
	    return (lastSpaceIndex == -1)
	    		? new String[] { servicePointName, null }
	    		: new String[] { servicePointName.substring(0, lastSpaceIndex).trim(),
	    			servicePointName.substring(lastSpaceIndex + 1)};
    }
    
    /**
     * Groups points under their area, for example "Terrace 5,7; Bar" for Terrace 5, Terrace 7 and
     * Bar. Areas follow HashMap order, which is not fixed.
     */
    public String getServicePoints() {
        StringBuilder sbuf = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : servicePointMap.entrySet()) {
        	sbuf.append(entry.getKey());
        	if (!entry.getValue().isEmpty()) {
        		sbuf.append(" ");
        		for (String s : entry.getValue()) {
        			sbuf.append(s).append(",");
        		}
        		// Removes the trailing comma after the last point of the area.
        		sbuf.setLength(sbuf.length() - 1);
        	}
        	sbuf.append("; ");
        }
        // Removes the final "; " separator. An empty map gives an empty string.
        if (sbuf.length() > 0) {
        	sbuf.setLength(sbuf.length() - 2);
        }
        return sbuf.toString();
    }

    public Set<Long> getServicePointIds() {
    	return Collections.unmodifiableSet(servicePointIds);
    }
    
    public String getSalesAgentName() {
        return salesAgentName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Money getGrossTotal() {
        return grossTotal;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public DocumentAndNumber getDocumentAndNumber() {
        return documentAndNumber;
    }

    public boolean isVoided() {
        return voided;
    }

    public DocumentType getType() {
        return documentType;
    }

    public String getServiceArea() {
        return serviceAreaName;
    }

    public String getTransferTargetUsername() {
        return transferTargetUsername;
    }

    public Color getDisplayColor() {
    	return displayColor;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PosOrderTableEntry that = (PosOrderTableEntry) o;

        // Identity is the pair of document type and id, so an invoice and an order with the same
        // numeric id stay distinct. hashCode uses the same two fields.
        return id == that.id
        	&& documentType == that.documentType;
    }

    @Override
    public int hashCode() {
        int result = documentType.hashCode();
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }

    public long getSalesAgentPartyId() {
		return salesAgentPartyId;
	}
    
    public long getOrderId() {
    	// Falls back to the entry's own id when no separate order id was set.
    	return orderId == null ? id : orderId;
    }

    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public boolean isModifiedByNonOwner() {
        return modifiedByNonOwner;
    }

    public void setModifiedByNonOwner(boolean modifiedByNonOwner) {
        this.modifiedByNonOwner = modifiedByNonOwner;
    }

    
    /**
     * Becomes true once the current time passes the inactive timestamp. Without a last
     * modification or a configured highlight period, the entry is never inactive.
     */
    public boolean isInactive() {
        final Date inactiveTimestamp = getInactiveTimestamp();
		return inactiveTimestamp != null && new Date().after(inactiveTimestamp);
    }

	/**
	 * Example: last modified at 12:00 with 15 highlight minutes gives 12:15. The setting is read
	 * on each call, so a changed setting applies at once.
	 */
	public Date getInactiveTimestamp() {
		if (lastModifiedTimestamp != null) {
			final Integer orderHighlightMinutes = OrganizationUnitSettings.getInstance().getOrderHighlightMinutes();
			if (orderHighlightMinutes != null) {
                return DateUtils.addMinutes(lastModifiedTimestamp, orderHighlightMinutes);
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
	
	public GeographicAddressFields getGeographicAddress() {
		return geographicAddress;
	}

	public void setGeographicAddress(final GeographicAddressFields geographicAddress) {
		this.geographicAddress = geographicAddress;
	}
	
	@Override
	public int compareTo(final PosOrderTableEntry o) {
		// Checking equality first makes equal entries compare as 0, as equals requires. Others
		// sort by timestamp and then by id. Both timestamps must be non-null.
		if (this.equals(o)) {
			return 0;
		}
		int compare0 = getTimestamp().compareTo(o.getTimestamp());
		if (compare0 != 0) {
			return compare0; 
		}
		return Long.valueOf(getId()).compareTo(Long.valueOf(o.getId()));
	}

	public SalesDocument getDocument(final Session session) {
		// These order-like document types are all stored as SalesOrder. They are fetched with
		// their related data in one query, so no lazy loading is needed afterwards.
		if ((getType() == DocumentType.SALES_ORDER 
				|| getType() == DocumentType.CONSUMPTION 
				|| getType() == DocumentType.INTERNAL_CONSUMPTION
				|| getType() == DocumentType.REPRESENTATION
				|| getType() == DocumentType.WRITE_OFF)) {
			return (SalesOrder) session.createQuery("FROM SalesOrder so "
					+" LEFT JOIN FETCH so.purchaser"
					+" LEFT JOIN FETCH so.salesAgent"
					+" LEFT JOIN FETCH so.servicePoint"
					+" LEFT JOIN FETCH so.additionalServicePoints"
					+" JOIN FETCH so.orderLines"
					+" WHERE so.id = :id")
					.setParameter("id", getId())
					.uniqueResult();
		} else if (getType() == DocumentType.INVOICE) {
			// session.load may return an uninitialized proxy, so a missing row only shows up as an
			// error when the proxy is first used.
			return (SalesDocument) session.load(Invoice.class, getId());
		} else if (getType() == DocumentType.DISPATCH_DOCUMENT) {
			return (SalesDocument) session.load(DispatchDocument.class, getId());
		} else {
			// Any other document type cannot be loaded through a table entry.
			throw new UnsupportedOperationException("Not implemented!");
		}
	}
	
	public boolean isMarkedForTransfer() {
		return transferTargetUsername != null;
	}

	/**
	 * Starts with the service points, or "---" when there are none. The sales agent's name is
	 * appended only when all orders are shown and the row belongs to someone else.
	 */
	public String getOrdermanLeftText(final String username, final long currentUserPartyId, final boolean showingAllOrders) {
        final String servicePoints = getServicePoints();
		StringBuilder sbuf = new StringBuilder(
        		(servicePoints == null || servicePoints.length() == 0) ? "---" : servicePoints 
        );
        if (showingAllOrders && getSalesAgentPartyId() != currentUserPartyId) { 
            // Names over 10 characters are cut to 9 plus a dot; for example "Alexandrina" (11)
            // becomes "Alexandri.".
            String aname = getSalesAgentName().length() > 10 
            	? getSalesAgentName().substring(0, 9)+"."
        		: getSalesAgentName();
        	sbuf.append(" ("+aname+")");
        }
		// A pending transfer marker replaces the comment. Which marker appears depends on whether
		// the transfer targets the given username.
		if (getTransferTargetUsername() != null && getTransferTargetUsername().equals(username)) {
			sbuf.append(I18n.i18n("OrdermanOrderlist.Transfer", "(transfer)"));
		} else if (getTransferTargetUsername() != null && !getTransferTargetUsername().equals(username)) {
			sbuf.append(I18n.i18n("OrdermanOrderlist.Give", "(transfer)"));
		} else if (getComment() != null && getComment().length() != 0) {
			sbuf.append("-"+getComment()); 
		}
		return sbuf.toString();
	}
	
	/**
	 * Returns the internal list itself, unlike getServicePointIds. Adding to it directly does not
	 * update the payment-method names.
	 */
	public List<AcceptedPayment> getPayments() {
		return payments;
	}

	/**
	 * Null arguments get defaults. A missing area sort order becomes Integer.MAX_VALUE, so such
	 * areas sort after all numbered ones.
	 */
	public void setSortOrder(Integer areaSortOrder, Integer servicePointSortOrder, Long serviceAreaId) {
		this.areaSortOrder = ObjectUtils.coalesce(areaSortOrder, Integer.MAX_VALUE);
    	this.servicePointSortOrder = ObjectUtils.coalesce(servicePointSortOrder, 0);
    	this.serviceAreaId = ObjectUtils.coalesce(serviceAreaId, 0l);
	}

	/**
	 * Must only be called after setSortOrder on both entries, or the null fields throw. The area
	 * id breaks ties between areas with the same sort order, which keeps each area's points
	 * together before they are ordered by point sort order.
	 */
	public int compareToUsingSortOrder(final PosOrderTableEntry other) {
		int areaCompareResult = this.areaSortOrder.compareTo(other.areaSortOrder);
		if (areaCompareResult == 0) {
			areaCompareResult = this.serviceAreaId.compareTo(other.serviceAreaId);
		}
		if (areaCompareResult == 0) {
			return this.servicePointSortOrder.compareTo(other.servicePointSortOrder);
		}
		return areaCompareResult;
	}

	public boolean hasPendingCourses() {
		return this.hasPendingCourses ;
	}

	public void setHasPendingCourses(boolean has) {
		this.hasPendingCourses = has;
	}

	
}
