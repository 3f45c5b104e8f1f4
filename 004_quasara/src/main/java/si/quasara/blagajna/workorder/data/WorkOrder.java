/*
 * Persists a work order as a soft-deletable Hibernate entity with a type, status, creation
 * timestamp, due date, parties, output product and inventory, planned and actual quantities, and
 * an ordered list of lines. A new instance starts as PLANNED, stamped with the current time, with
 * both quantities at zero. The setters for organizationUnit, plannedQuantity and quantity reject
 * null with FieldRequiredException, matching their non-null mappings. When the entity is saved,
 * onSave hands the Hibernate state array to WORK_ORDER_NUMBERING so the number can be filled in.
 * The order owns its lines: they cascade with it and are removed from the database when dropped
 * from the list.
 */
package si.quasara.blagajna.workorder.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.data.SoftDeletableEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.DateUtils;

@SuppressWarnings({"ReturnOfCollectionOrArrayField", "AccessingNonPublicFieldOfAnotherObject"})
@Entity
@I18nName("Work order")
@I18nNamePlural("Work orders")
public class WorkOrder extends SoftDeletableEntity implements MgOnSaveInterceptorListener
{
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    // Stored through a custom Hibernate user type in a non-null column of at most 40 characters;
    // onSave passes its current value to the numbering scheme.
    @Type(type = "si.quasara.blagajna.order.data.DocumentNumberUserType")
    @Column(length = 40, nullable = false)
    @I18nName("Number")
    private DocumentNumber number;

    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @I18nName("Type")
    private WorkOrderType type;

    // Stored as the constant's name, so renaming a WorkOrderStatus constant breaks rows that
    // already hold the old name.
    @Enumerated(EnumType.STRING)
    @I18nName("Status")
    private WorkOrderStatus status = WorkOrderStatus.PLANNED;

    // Set to the moment of construction, with date and time kept; onSave passes it to the
    // numbering scheme along with the number.
    @Basic(optional = false)
    @Temporal(TemporalType.TIMESTAMP)
    @I18nName("Timestamp")
    private Date timestamp = DateUtils.now();

    // Mapped as DATE, so only the day is persisted and any time of day is dropped.
    @Temporal(TemporalType.DATE)
    @I18nName("Due date")
    private Date dueDate;

    @Basic
    @I18nName("Comment")
    private String comment;

    // Customer, recipient and worker are loaded lazily, so reading them outside an open Hibernate
    // session can fail.
    @ManyToOne(fetch = FetchType.LAZY)
    @I18nName("Customer")
    private PartySummary customer;

    @ManyToOne(fetch = FetchType.LAZY)
    @I18nName("Recipient")
    private PartySummary recipient;

    @ManyToOne(fetch = FetchType.LAZY)
    @I18nName("Worker")
    private PartySummary worker;

    // Required both in the mapping and in the setter, which rejects null.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @I18nName("Org. unit")
    private Party organizationUnit;

    @ManyToOne(optional = true)
    @I18nName("Output product type")
    private ProductType outputProductType;

    // Scale 8 with precision 19 leaves 11 digits before the decimal point; WorkOrderLine
    // multiplies each line's per-unit quantity by this value.
    @Column(scale = 8, precision = 19, nullable = false)
    @I18nName("Planned quantity")
    private BigDecimal plannedQuantity = BigDecimal.ZERO;

    @ManyToOne(optional = true)
    @I18nName("Output inventory")
    private Inventory outputInventory;

    @Column(scale = 8, precision = 19, nullable = false)
    @I18nName("Actual quantity")
    private BigDecimal quantity = BigDecimal.ZERO;

    // Removing a line from this list deletes its row, because of DELETE_ORPHAN. The line_number
    // index column keeps the list order, and work_order_id is written from this side because
    // WorkOrderLine maps its workOrder as read-only.
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @IndexColumn(name = "line_number", nullable = false)
    @JoinColumn(name = "work_order_id", nullable = false)
    private List<WorkOrderLine> lines = new ArrayList<WorkOrderLine>();

    public DocumentNumber getNumber()
    {
        return number;
    }

    public void setNumber(DocumentNumber number)
    {
        this.number = number;
    }

    public WorkOrderType getType()
    {
        return type;
    }

    // @NotNull is only an annotation here; this setter does not check for null at run time.
    public void setType(@NotNull WorkOrderType type)
    {
        this.type = type;
    }

    public WorkOrderStatus getStatus()
    {
        return status;
    }

    // The assert runs only when assertions are enabled; otherwise a null status is accepted.
    public void setStatus(final WorkOrderStatus status)
    {
        assert status != null;
        this.status = status;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public Date getDueDate()
    {
        return dueDate;
    }

    public void setDueDate(Date dueDate)
    {
        this.dueDate = dueDate;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public PartySummary getCustomer()
    {
        return customer;
    }

    public void setCustomer(PartySummary customer)
    {
        this.customer = customer;
    }

    public PartySummary getRecipient()
    {
        return recipient;
    }

    public void setRecipient(PartySummary recipient)
    {
        this.recipient = recipient;
    }

    public PartySummary getWorker()
    {
        return worker;
    }

    public void setWorker(PartySummary worker)
    {
        this.worker = worker;
    }

    public Party getOrganizationUnit()
    {
        return organizationUnit;
    }

    // Throws before assigning, so the previous organization unit is kept when null is passed.
    public void setOrganizationUnit(Party organizationUnit)
    {
        if (organizationUnit == null) {
            throw new FieldRequiredException(WorkOrder.class, "organizationUnit");
        }
        this.organizationUnit = organizationUnit;
    }

    public ProductType getOutputProductType()
    {
        return outputProductType;
    }

    public void setOutputProductType(ProductType outputProductType)
    {
        this.outputProductType = outputProductType;
    }

    public BigDecimal getPlannedQuantity()
    {
        return plannedQuantity;
    }

    public void setPlannedQuantity(BigDecimal plannedQuantity)
    {
        if (plannedQuantity == null) {
            throw new FieldRequiredException(WorkOrder.class, "plannedQuantity");
        }
        this.plannedQuantity = plannedQuantity;
    }

    public Inventory getOutputInventory()
    {
        return outputInventory;
    }

    public void setOutputInventory(Inventory outputInventory)
    {
        this.outputInventory = outputInventory;
    }

    public BigDecimal getQuantity()
    {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity)
    {
        if (quantity == null) {
            throw new FieldRequiredException(WorkOrder.class, "quantity");
        }
        this.quantity = quantity;
    }

    // Returns the live list; lines added to or removed from it are persisted through the cascade.
    public List<WorkOrderLine> getLines()
    {
        return lines;
    }

    // Gives the numbering scheme the session, the state array and property names, so that it can
    // write a number into the "number" slot of the state being saved, and returns its boolean
    // result as is.
    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types)
    {
        return DocumentNumbering.WORK_ORDER_NUMBERING.assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(), getTimestamp());
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }
}
