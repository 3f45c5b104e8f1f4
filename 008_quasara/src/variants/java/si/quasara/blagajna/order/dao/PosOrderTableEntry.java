/*
 * Holds one row of a point-of-sale document list: a document's type and id, display fields,
 * service points and accepted payments. A row is identified by document type plus id. equals and
 * hashCode use that pair, and compareTo returns 0 for it, otherwise ordering by timestamp, then
 * id, then type. Service points and payments are added one at a time after construction and folded
 * into display strings by getServicePoints, getPaymentMethods and getOrdermanLeftText. getDocument
 * turns the row back into its persistent document through a Hibernate session.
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
import si.quasara.common.util.StringUtils;

public class PosOrderTableEntry implements Comparable<PosOrderTableEntry> {

    private DocumentType documentType;
    private long id;
    /**
     * Set separately from id; when it is left null, getOrderId falls back to id.
     */
    private Long orderId;
    /**
     * Maps a service point's base name (the text before its last space) to the suffixes seen for
     * it, e.g. 'Table' to ['12','14']. It is a HashMap, so the group order in getServicePoints is
     * not fixed.
     */
    private Map<String, List<String>> servicePointMap= new HashMap<>();
    /**
     * Holds only ids passed together with a non-null name.
     */
    private Set<Long> servicePointIds= new HashSet<>();
    private String salesAgentName;
    private long salesAgentPartyId;
    private String customerName;
    private String comment;
    private Money grossTotal;
    private final Date timestamp;
    private final DocumentAndNumber documentAndNumber;
    private final boolean voided;
    private String serviceAreaName;
    /**
     * A set, so a method used for several payments is listed once.
     */
    private Set<String> paymentMethods= new HashSet<>();
    private String transferTargetUsername;
    private Color displayColor;
    /**
     * Start of the inactivity window computed by getInactiveTimestamp.
     */
    private Date lastModifiedTimestamp;
    private boolean modifiedByNonOwner;
    private GeographicAddressFields geographicAddress;
    private List<AcceptedPayment> payments= new ArrayList<>();


    /**
     * Creates a minimal entry with no number, names, comment or timestamps, and both flags false.
     * Its null timestamp makes compareTo fail against any entry that is not equal to it.
     */
    public PosOrderTableEntry(DocumentType type, long id) {
        this(type, id, null, 0L, null, null, null, null, null, false, false);
    }

    /**
     * Leaves service area and transfer target null; the chain ends in the full constructor with a
     * null colour.
     */
    public PosOrderTableEntry(DocumentType type, long id, DocumentNumber documentNumber, long salesAgentPartyId, String salesAgentName,
            String customerName, String comment, Date timestamp, Date lastModifiedTimestamp, boolean modifiedByNonOwner, boolean isVoided) {
        this(type, id, documentNumber, salesAgentPartyId, salesAgentName, customerName, comment, timestamp, lastModifiedTimestamp, modifiedByNonOwner, isVoided, null, null);
    }
    
    public PosOrderTableEntry(DocumentType type, long id, DocumentNumber documentNumber, long salesAgentPartyId, String salesAgentName,
            String customerName, String comment, Date timestamp, Date lastModifiedTimestamp, boolean modifiedByNonOwner, boolean isVoided, String serviceAreaName, String transferTargetUsername) {
        this(type, id, documentNumber, salesAgentPartyId, salesAgentName, customerName, comment, timestamp, lastModifiedTimestamp, modifiedByNonOwner, isVoided, serviceAreaName, transferTargetUsername, null);
    }
    
    /**
     * grossTotal, orderId, address, service points and payments are not constructor arguments;
     * they are filled in later through setters and add methods. A DocumentAndNumber is built even
     * when the number is null.
     */
    public PosOrderTableEntry(DocumentType type, long id, DocumentNumber documentNumber, long salesAgentPartyId, String salesAgentName,
            String customerName, String comment, Date timestamp, Date lastModifiedTimestamp, boolean modifiedByNonOwner, boolean isVoided, String serviceAreaName, String transferTargetUsername, Color displayColor) {
        this.documentType= type;
        this.id= id;
        this.salesAgentPartyId= salesAgentPartyId;
        this.salesAgentName= salesAgentName;
        this.customerName= customerName;
        this.comment= comment;
        this.timestamp= timestamp;
        this.lastModifiedTimestamp= lastModifiedTimestamp;
        this.modifiedByNonOwner= modifiedByNonOwner;
        documentAndNumber= new DocumentAndNumber(type, documentNumber);
        this.voided= isVoided;
        this.serviceAreaName= serviceAreaName;
        this.transferTargetUsername= transferTargetUsername;
        this.displayColor= displayColor;
    }

    public long getId() {
        return id;
    }


    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * Keeps the payment in the list and records its method name in the set; both the payment and
     * its method must be non-null.
     */
    public void addPayment(AcceptedPayment payment) {
        payments.add(payment);
        paymentMethods.add(payment.getPaymentMethod().getName());
    }

    /**
     * Joins the distinct method names with ', ' in HashSet order.
     */
    public String getPaymentMethods() {
        return StringUtils.build(paymentMethods, ", ");
    }

    public void addServicePoint(String servicePointName) {
        addServicePoint(servicePointName, null);
    }

    /**
     * A null name is ignored outright, so an id passed with it is not recorded either. Otherwise
     * the id is kept and the name is split: 'Terrace Table 5' adds '5' under 'Terrace Table',
     * while a single word such as 'Bar' only creates its key with no suffix.
     */
    public void addServicePoint(String servicePointName, Long servicePointId) {
        if (servicePointName==null) {
            return;
        }
        if (servicePointId != null) {
            servicePointIds.add(servicePointId);    
        }
        
        String parts[] = splitServicePointName(servicePointName);
        List<String> list= this.servicePointMap.get(parts[0]);
        if (list == null) {
            list= new ArrayList<>();
            this.servicePointMap.put(parts[0], list);
        }
        if (parts[1] != null) {
            list.add(parts[1]);    
        }
    }

    /**
     * Trims the name and splits it at the last space into base and suffix; with no space, the
     * suffix is null. The base is trimmed again, so 'Table  12' gives 'Table' and '12'.
     */
    private String[] splitServicePointName(String servicePointName) {
        servicePointName = servicePointName.trim();
        int lastSpaceIndex= servicePointName.lastIndexOf(" ");
        return (lastSpaceIndex == -1) 
            ? new String[] {servicePointName, null}
            : new String[] {servicePointName.substring(0, lastSpaceIndex).trim(), servicePointName.substring(lastSpaceIndex+1)};
    }

    /**
     * Builds 'base suffix,suffix' groups separated by '; '; for example, {Table=[12,14], Bar=[]}
     * gives 'Table 12,14; Bar'. setLength cuts each trailing comma and the final '; '. With no
     * service points, the result is an empty string.
     */
    public String getServicePoints() {
        StringBuilder sbuf= new StringBuilder();
        for (Map.Entry<String, List<String>> entry : this.servicePointMap.entrySet()) {
            sbuf.append(entry.getKey());
            if (!entry.getValue().isEmpty()) {
                sbuf.append(" ");
                for (String s : entry.getValue()) {
                    sbuf.append(s).append(",");
                }
                sbuf.setLength(sbuf.length()-1);
            }
            sbuf.append("; ");
        }
        if (sbuf.length() > 0) {
            sbuf.setLength(sbuf.length()-2);
        }
        return sbuf.toString();
    }


    /**
     * Read-only view; later addServicePoint calls show through it.
     */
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
    
    public java.awt.Color getDisplayColor() {
        return displayColor;
    }
    
    /**
     * Equality uses only document type and id, so two entries for the same document are equal
     * whatever their other fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PosOrderTableEntry that = (PosOrderTableEntry) o;
        return id == that.id && documentType == that.documentType;
    }

    /**
     * Hashes the same pair as equals, XOR-ing the id's upper and lower 32 bits into one int.
     * documentType must not be null here.
     */
    @Override
    public int hashCode() {
        int result = documentType.hashCode();
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }

    public long getSalesAgentPartyId() {
        return salesAgentPartyId;
    }

    /**
     * Uses the id itself when no separate order id was set.
     */
    public long getOrderId() {
        return orderId == null ? id : orderId;
    }

    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
    public boolean isModifiedByNonOwner() {
        return modifiedByNonOwner;
    }

    public void setModifiedByNonOwner(boolean modifiedByNonOwner) {
        this.modifiedByNonOwner= modifiedByNonOwner;
    }

    /**
     * True once the current time passes the inactive timestamp; false when that timestamp cannot
     * be computed.
     */
    public boolean isInactive() {
        Date inactiveTimestamp= getInactiveTimestamp();
        return inactiveTimestamp != null && new Date().after(inactiveTimestamp);
    }

    /**
     * Adds the organisation unit's highlight minutes to the last-modified time; for example,
     * modified at 10:00 with 15 minutes gives 10:15. Returns null when either the last-modified
     * time or the setting is missing.
     */
    public Date getInactiveTimestamp() {
        if (this.lastModifiedTimestamp != null) {
            Integer orderHighlightMinutes= OrganizationUnitSettings.getInstance().getOrderHighlightMinutes();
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

    public void setGeographicAddress(GeographicAddressFields geographicAddress) {
        this.geographicAddress = geographicAddress;
    }

    /**
     * Returns 0 for equal entries first, which keeps the order consistent with equals even when
     * their timestamps differ. Otherwise the earlier timestamp comes first, then the lower id,
     * then DocumentType declaration order; both timestamps must be non-null.
     */
    @Override
    public int compareTo(PosOrderTableEntry o) {
        if (this.equals(o)) {
            return 0;
        }
        
        int compare0= getTimestamp().compareTo(o.getTimestamp());
        if (compare0 != 0) {
            return compare0;
        }
        else {
           int compare1= Long.valueOf(getId()).compareTo(Long.valueOf(o.getId()));
           return compare1 != 0 ? compare1 : getType().compareTo(o.getType());
        }
            
    }

    /**
     * The five order-like types load a SalesOrder with purchaser, sales agent and service points
     * fetch-joined, and uniqueResult gives null if no row exists. Invoices and dispatch documents
     * go through session.load, which can return an uninitialised proxy. Any other type throws
     * UnsupportedOperationException.
     */
    public SalesDocument getDocument(Session session) {
        if (getType() == DocumentType.SALES_ORDER || getType() == DocumentType.CONSUMPTION || getType() == DocumentType.INTERNAL_CONSUMPTION  || getType() == DocumentType.REPRESENTATION || getType() == DocumentType.WRITE_OFF) {
            return (SalesOrder) session.createQuery(
                    "FROM SalesOrder so "
                  + "LEFT JOIN FETCH so.purchaser "
                  + "LEFT JOIN FETCH so.salesAgent "
                  + "LEFT JOIN FETCH so.servicePoint "
                  + "LEFT JOIN FETCH so.additionalServicePoints "
                  + "WHERE so.id = :id")
                    .setParameter("id", getId())
                    .uniqueResult();
        }
        else if (getType() == DocumentType.INVOICE) {
            return (Invoice) session.load(Invoice.class, getId());
        }
        else if (getType() == DocumentType.DISPATCH_DOCUMENT) {
            return (DispatchDocument) session.load(DispatchDocument.class, getId());
        }
        else {
            throw new UnsupportedOperationException("Not implemented!");
        }
    }

    public boolean isMarkedForTransfer() {
        return transferTargetUsername != null;
    }
    
    /**
     * Builds the left-hand text of an order-list row: the service points, or '---' when there are
     * none. When showingAllOrders is on and the order belongs to another agent, the agent name
     * follows in parentheses, cut to nine characters plus '.' when longer than ten, e.g.
     * 'ABCDEFGHIJK' becomes 'ABCDEFGHI.'. At most one suffix follows: a transfer label chosen by
     * whether the target is this username, or else '-' and the comment.
     */
    public String getOrdermanLeftText(String username, long currentUserPartyId, boolean showingAllOrders) {
        String servicePoints= getServicePoints();
        StringBuilder sbuf= new StringBuilder((servicePoints == null || servicePoints.length()==0) ? "---" : servicePoints);
        if (showingAllOrders && getSalesAgentPartyId() != currentUserPartyId) {
            // The sales agent name must be non-null on this path.
            final String aname= getSalesAgentName().length() > 10 ? getSalesAgentName().substring(0,9)+"." : getSalesAgentName(); 
            sbuf.append(" (" + aname + ")");
        }
        
        // The two labels use different i18n keys with the same default text; the comment is shown
        // only when no transfer is pending.
        if (getTransferTargetUsername() != null && getTransferTargetUsername().equals(username)) {
            sbuf.append(I18n.i18n("OrdermanOrderlist.Transfer", "(transfer)"));
        }
        else if (getTransferTargetUsername() != null && !getTransferTargetUsername().equals(username)) {
            sbuf.append(I18n.i18n("OrdermanOrderlist.Give", "(transfer)"));
        }
        else if (getComment() != null && getComment().length()!=0) {
            sbuf.append("-").append(getComment());
        }
        return sbuf.toString();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this entry.
     */
    public List<AcceptedPayment> getPayments() {
        return payments;
    }
}
