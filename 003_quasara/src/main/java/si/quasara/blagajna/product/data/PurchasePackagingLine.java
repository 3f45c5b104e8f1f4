/*
 * Holds a product type and a quantity for one packaging line, and lets the caller test whether
 * that product type can be removed. delete opens a transaction in the given session, deletes the
 * product type, forces constraint checks to run at once and flushes. On success it sets
 * hardDeleted; on a constraint violation it marks the product type deleted instead. The
 * transaction is rolled back in both cases, so the test never commits the delete.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.data.Deletable;
import si.quasara.common.hibernate.HibernateUtils;

public class PurchasePackagingLine implements Deletable {
	private ProductType productType;
	private Quantity quantity;
	private boolean modified;
	private boolean hardDeleted;
	private Date newBillOfMaterialDate;

	public PurchasePackagingLine(ProductType productType, BigDecimal quantity, Metric metric) {
		this.productType = productType;
		this.quantity = new Quantity(quantity, metric);
		// A line created without a product type starts out marked modified.
		modified = productType == null;
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isHardDeleted() {
		return hardDeleted;
	}

	public Date getNewBillOfMaterialDate() {
		return newBillOfMaterialDate;
	}

	public void setNewBillOfMaterialDate(Date newBillOfMaterialDate) {
		this.newBillOfMaterialDate = newBillOfMaterialDate;
	}

	@Override
	public void delete(Session session) {
		// The product type is reloaded in the given session so the delete acts on a managed
		// instance; the field keeps the caller's instance.
		ProductType productTypeToDelete = HibernateUtils.loadInSession(session, getProductType());
		Transaction tx = session.beginTransaction();
		try {
			productTypeToDelete.delete(session);
			// With constraints made immediate, deferred foreign key checks run at this flush, so a
			// product type still referenced elsewhere raises ConstraintViolationException here
			// rather than at commit.
			session.createSQLQuery("SET CONSTRAINTS ALL IMMEDIATE").executeUpdate();
			session.flush();
			hardDeleted = true;
		} catch (ConstraintViolationException ignored) {
			// This marks the caller's instance, not the session copy, because the session is
			// rolled back and closed below.
			getProductType().setDeleted(true);
		} finally {
			// The session is always rolled back and closed, so the caller's session can't be used
			// after delete; exceptions other than ConstraintViolationException still propagate
			// once this block has run.
			tx.rollback();
			session.close();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PurchasePackagingLine that = (PurchasePackagingLine) o;
		return Objects.equals(productType, that.productType) &&
				Objects.equals(quantity, that.quantity);
	}

	@Override
	public int hashCode() {

		return Objects.hash(productType, quantity);
	}
}
