/*
 * Persists a stock movement document that moves product amounts from one inventory to another,
 * with ordered lines, the sending and receiving parties, the user and a document number. Both
 * inventories go through null-checking setters, so a transfer built with the public constructor
 * always has both ends. The number can be set directly, drawn from the transfer numbering by
 * setNumber(), or filled in during save through the onSave hook. The total value is not stored but
 * computed by the database on each load from the lines and the source inventory.
 */
package si.quasara.blagajna.inventory.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.data.event.InventoryTransferOrderEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DescribedEntity;
import si.quasara.common.data.MgOnSaveInterceptorListener;

@Entity
public class InventoryTransfer extends DescribedEntity implements MgOnSaveInterceptorListener {
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Mapped through a custom Hibernate user type into a column of at most 40 characters.
	 */
	@Type(type="si.quasara.blagajna.order.data.DocumentNumberUserType")
	@Column(length=40)
	private DocumentNumber number;

	/**
	 * Defaults to the creation time; it also dates the drawn document number and is the date
	 * passed to the value formula.
	 */
	@Basic(optional = false) @Temporal(TemporalType.TIMESTAMP)
	private Date timestamp = new Date();

	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(nullable = false)
	private Inventory from;

	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(nullable = false)
	private Inventory to;

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	/**
	 * The transfer side writes both the foreign key and the 'index' order column, which is why the
	 * line's back-reference is mapped read-only; all operations cascade and lines dropped from the
	 * list are deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@JoinColumn(name = "inventory_transfer_id", nullable = false)
	@IndexColumn(name = "index", nullable = false)
	private List<InventoryTransferLine> transferLines = new ArrayList<InventoryTransferLine>();

	@ManyToOne(fetch = FetchType.LAZY)
	private PartySummary receiver;

	@ManyToOne(fetch = FetchType.LAZY)
	private PartySummary dispatcher;

	/**
	 * Inverse side: the events hold the foreign key, so adding to this set alone does not store
	 * the link.
	 */
	@OneToMany(mappedBy = "inventoryTransfer")
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<InventoryTransferOrderEvent> orderEvents = new HashSet<InventoryTransferOrderEvent>();

	@Formula("(SELECT SUM(ROUND(itl.amount * calculate_inventory_unit_value(itl.product_type_id, i.group_id, timestamp, 'EUR'),2)) \n" +
			"        FROM inventory_transfer_lines itl \n" +
			"        JOIN inventories i ON i.id = from_id \n" +
			"        WHERE itl.inventory_transfer_id = id)")
	private BigDecimal transferValue;

	/**
	 * Used by Hibernate to instantiate the entity; it skips the null checks on from and to.
	 */
	protected InventoryTransfer() {
	}

	/**
	 * Goes through the setters, so a null inventory raises a BusinessException at construction.
	 */
	public InventoryTransfer(Inventory from, Inventory to) {
		setFrom(from);
		setTo(to);
	}

	@NotNull
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Stores a copy, so later changes to the caller's Date do not alter this transfer. A null is
	 * caught by the assert only when assertions are enabled; otherwise getTime throws
	 * NullPointerException.
	 */
	public void setTimestamp(@NotNull Date timestamp) {
		assert timestamp != null;
		this.timestamp = new Date(timestamp.getTime());
	}

	public Inventory getFrom() {
		return from;
	}

	/**
	 * Rejects null with a localized BusinessException naming the 'from' property of Inventory.
	 */
	public void setFrom(Inventory from) {
		if (from == null) throw new BusinessException(
				I18n.i18n("Inventory.NullFromInventory", "Please select a 'from inventory'!"),
				Inventory.class, "from");
		this.from = from;
	}

	public Inventory getTo() {
		return to;
	}

	public void setTo(Inventory to) {
		if (to == null) throw new BusinessException(
				I18n.i18n("Inventory.NullToInventory", "Please select a 'to inventory'!"),
				Inventory.class, "to");
		this.to = to;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * The two strings name this collection and the inventoryTransfer property on the line, the
	 * same names InventoryTransferLine.setInventoryTransfer passes to BiDirAssocUtils.
	 */
	public List<InventoryTransferLine> getTransferLines() {
		return getOneToManyBiDirAwareList(transferLines, "transferLines", "inventoryTransfer");
	}

	public PartySummary getReceiver() {
		return receiver;
	}

	public void setReceiver(PartySummary receiver) {
		this.receiver = receiver;
	}

	public PartySummary getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(PartySummary dispatcher) {
		this.dispatcher = dispatcher;
	}

	public DocumentNumber getNumber() {
		return number;
	}

	public void setNumber(DocumentNumber number) {
		this.number = number;
	}

	/**
	 * Draws the next transfer number for the current timestamp, so set the timestamp first if it
	 * should differ from the creation time.
	 */
	public void setNumber() {
		setNumber(DocumentNumbering.INVENTORY_TRANSFER_NUMBERING.getNextNumber(getSession(), getTimestamp()));
	}

	/**
	 * Null when the formula found no lines or the object has not been loaded from the database.
	 */
	public Money getTransferValue() {
		return transferValue == null ? null : new Money(transferValue);
	}

	public BigDecimal getTransferValueAmount() {
		return transferValue;
	}

	/**
	 * Hands the pending state array and property names to the transfer numbering so it can fill
	 * the 'number' property from the current number and timestamp, and returns its result
	 * unchanged.
	 */
	@Override
	public boolean onSave(Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types) {
		return DocumentNumbering.INVENTORY_TRANSFER_NUMBERING.assignDocumentNumber(
				getSession(), state, propertyNames, "number", getNumber(), getTimestamp());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
