/*
 * Persists one product and amount as an element of an inventory transfer's ordered line list. The
 * foreign key and order are written from the transfer's side, so this side's reference is
 * read-only in SQL. It is changed only through setInventoryTransfer, which passes the property
 * names of both classes to BiDirAssocUtils.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.DescribedEntity;

@Entity
public class InventoryTransferLine extends DescribedEntity {
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(insertable = false, updatable = false, nullable = false)
	private InventoryTransfer inventoryTransfer;

	@ManyToOne(fetch=FetchType.LAZY, optional=false)
	protected ProductType productType;
	
	@Column(scale = 8, precision = 19, nullable = false)
	private BigDecimal amount;

	public InventoryTransferLine() {
	}

	/**
	 * Copy constructor: keeps the same product type, and a null amount becomes zero so the copy
	 * passes setAmount's null check; the copy is not attached to any transfer.
	 */
	public InventoryTransferLine(InventoryTransferLine originalInventoryTransferLine) {
		this(originalInventoryTransferLine.getProductType(),
			 originalInventoryTransferLine.getAmount() == null ? BigDecimal.ZERO : originalInventoryTransferLine.getAmount());
	}

	/**
	 * Sets the amount first, so a null amount fails before the product type is stored.
	 */
	public InventoryTransferLine(ProductType productType, BigDecimal amount) {
		setAmount(amount);
		setProductType(productType);
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		if (amount == null)
			throw new NullPointerException("Amount cannot be null");
		this.amount = amount;
	}

	/**
	 * Throws NullPointerException if no product type has been set.
	 */
	public Quantity getQuantity() {
		return new Quantity(getAmount(), productType.getMetric());
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public InventoryTransfer getInventoryTransfer() {
		return inventoryTransfer;
	}

	public void setInventoryTransfer(InventoryTransfer inventoryTransfer) {
		BiDirAssocUtils.addOrRemoveOneToMany(inventoryTransfer, this, "transferLines", "inventoryTransfer");
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
