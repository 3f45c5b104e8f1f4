/*
 * Moves the database from one VAT rate to another within one tax type group, where a COMPOSED
 * group's rate is the sum of a first and a second rate. applyTransition first finds or creates the
 * target tax type, committed on its own. It then uses one transaction to repoint product types,
 * catalog products and their prices, and open sales orders from the old type to the new one, and
 * finally clears the old type's selling flag. isTransitionNeeded, hideOldTaxType and
 * restoreOldTaxType open and close their own sessions, while applyTransition works on the session
 * it is given.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;

class VatTransition {
	/**
	 * Group whose types are migrated; both the old and the new tax type are matched only inside
	 * it.
	 */
	private TaxTypeGroup targetTaxTypeGroup;
	private BigDecimal fromPercentage;
	private BigDecimal toPercentage;
	/**
	 * Used only when the target group is COMPOSED: the two sub-groups and the second part of the
	 * old and new rates.
	 */
	private TaxTypeGroup composedSubTaxGroup1;
	private TaxTypeGroup composedSubTaxGroup2;
	private BigDecimal composedFromPercentage2;
	private BigDecimal composedToPercentage2;
	/**
	 * Inserted into the generated names of new composed types and of a newly created second
	 * sub-type, so it must be set before applyTransition to have an effect.
	 */
	private String composedTaxType2NameSuffix = "";

	VatTransition(TaxTypeGroup targetTaxTypeGroup, BigDecimal fromPercentage, BigDecimal toPercentage) {
		// Leaves the composed parts null, so a COMPOSED target needs the longer constructor.
		this(targetTaxTypeGroup, fromPercentage, toPercentage, null, null, null, null);
	}

	VatTransition(TaxTypeGroup targetTaxTypeGroup, BigDecimal fromPercentage, BigDecimal toPercentage,
			TaxTypeGroup composedSubTaxGroup1, TaxTypeGroup composedSubTaxGroup2,
			BigDecimal composedFromPercentage2, BigDecimal composedToPercentage2) {
		this.targetTaxTypeGroup = targetTaxTypeGroup;
		this.fromPercentage = fromPercentage;
		this.toPercentage = toPercentage;
		this.composedSubTaxGroup1 = composedSubTaxGroup1;
		this.composedSubTaxGroup2 = composedSubTaxGroup2;
		this.composedFromPercentage2 = composedFromPercentage2;
		this.composedToPercentage2 = composedToPercentage2;
	}

	void setComposedTaxType2NameSuffix(String composedTaxType2NameSuffix) {
		this.composedTaxType2NameSuffix = composedTaxType2NameSuffix;
	}

	void applyTransition(Session session) {
		// Looked up or created before beginTransaction below, because addNewTaxType begins and
		// commits its own transaction on this same session.
		TaxType newTaxType = findNewTaxType(session);

		session.beginTransaction();
		handleProducts(session, newTaxType);
		handleCatalogProducts(session, newTaxType);
		handleOpenOrders(session, newTaxType);
		// Runs last in the same transaction, so the flag change is committed together with the
		// repointed references.
		setOldTaxTypeAsNonSelling(session);
		session.getTransaction().commit();
	}

	private void setOldTaxTypeAsNonSelling(Session session) {
		TaxType oldTaxType = findOldTaxType(session);
		if (oldTaxType != null && oldTaxType.isSellingTax()) {
			oldTaxType.setSellingTax(false);
			oldTaxType.save(session);
		}
	}

	/**
	 * Looks up by the old rate, including the composed part, within the target group.
	 */
	TaxType findOldTaxType(Session session) {
		return TaxTypeDAO.getInstance(session).findByPercentage(generateFromPercentage(), targetTaxTypeGroup);
	}

	private void handleProducts(Session session, TaxType newTaxType) {
		// Only the input tax type of each product type is checked and replaced.
		for (ProductType product : ProductTypeDAO.getInstance(session).findAll()) {
			if (isOldTaxType(product.getInputTaxType())) {
				product.setInputTaxType(newTaxType);
				product.save(session);
			}
		}
	}

	private void handleCatalogProducts(Session session, TaxType newTaxType) {
		for (CatalogProduct catalogProduct : CatalogProductDAO.getInstance(session).findAll()) {
			boolean mustSaveCatalogProduct = false;
			// With GROSS price input, stored prices stay as they are. Otherwise the net price is
			// kept, and the gross price is recomputed at the new rate for each price whose own tax
			// type is the old one.
			if (!GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS)) {
				for (CatalogProductPrice price : catalogProduct.getPrices()) {
					if (isOldTaxType(price.getActualTaxType())) {
						Money netPrice = price.getNetPrice();
						// A price without a net price keeps its gross price and does not cause a
						// save.
						if (netPrice != null) {
							price.setGrossPrice(calculateNewGrossPrice(netPrice, newTaxType));
							price.save(session);
							mustSaveCatalogProduct = true;
						}
					}
				}
			}
			// The product's own tax type is checked apart from its prices, so either one can
			// trigger the save below, which runs at most once per product.
			if (isOldTaxType(catalogProduct.getTaxType())) {
				catalogProduct.setTaxType(newTaxType);
				mustSaveCatalogProduct = true;
			}
			if (mustSaveCatalogProduct) {
				catalogProduct.save(session);
			}
		}
	}

	private List<SalesOrder> findOpenOrders(Session session) {
		// Open means not processed, status OPEN, no non-cancelled invoice and no dispatch event
		// with a dispatch document; any other order keeps its old tax.
		Query q = session.createQuery(
				"FROM SalesOrder o " +
				"WHERE o.processed = false AND o.status = 'OPEN' AND " +
					"NOT EXISTS (SELECT i FROM Invoice i WHERE i.order = o AND i.cancelled = false) AND " +
					"NOT EXISTS (SELECT de FROM DispatchEvent de WHERE de.order = o AND de.dispatchDocument IS NOT NULL)");
		return q.list();
	}

	private void handleOpenOrders(Session session, TaxType newTaxType) {
		for (SalesOrder order : findOpenOrders(session)) {
			Iterator<OrderLine> iterator = order.getOrderLines().iterator();
			while (iterator.hasNext()) {
				OrderLine orderLine = iterator.next();
				TaxOnLine taxOnLine = orderLine.getTaxOnLine();
				// Lines without tax, or with a different tax type, are left untouched.
				if (taxOnLine != null && isOldTaxType(taxOnLine.getTaxType())) {
					// With gross input the line's price stays and only its tax type and percentage
					// change.
					if (GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS)) {
						updateTaxOnLine(newTaxType, taxOnLine);
					} else {
						// Otherwise a copy replaces the line, and its gross unit price is
						// recomputed from the old line's net unit price at the new rate; with no
						// net unit price, this method sets no gross price on the copy.
						OrderLine newOrderLine = OrderLine.createFrom(orderLine);
						Money grossPrice = orderLine.getNetUnitPrice();
						if (grossPrice != null) {
							newOrderLine.setGrossUnitPrice(calculateNewGrossPrice(grossPrice, newTaxType));
						}
						updateTaxOnLine(newTaxType, newOrderLine.getTaxOnLine());
						order.getOrderLines().replace(orderLine, newOrderLine);
					}
					// The order is saved once for each changed line.
					order.save(session);
				}
			}
		}
	}

	/**
	 * Always converts at the field toPercentage, not at the given type's own rate; for a composed
	 * type the CONSUMPTION sub-type's percentage is added, e.g. 22 with a 3% sub-type converts at
	 * 25.
	 */
	private Money calculateNewGrossPrice(Money netPrice, TaxType taxType) {
		BigDecimal toPercentage1 = toPercentage;
		if (taxType.isComposed()) {
			TaxType subTaxType = taxType.getSubTaxType(TaxTypeGroup.CONSUMPTION);
			if (subTaxType != null) {
				toPercentage1 = toPercentage.add(subTaxType.getPercentage());
			}
		}
		return PriceUtils.convertToGross(netPrice, toPercentage1);
	}

	private Money calculateNewGrossPrice(Money netPrice) {
		return PriceUtils.convertToGross(netPrice, toPercentage);
	}

	/**
	 * Tax contained in a gross price, gross * p / (100 + p): 122 at 22 gives 22. Returns null if
	 * either argument is null.
	 */
	private Money calculateTax(Money grossPrice, BigDecimal taxPercentage) {
		if (grossPrice == null || taxPercentage == null) {
			return null;
		} else {
			return grossPrice.multiply(taxPercentage).divide(new BigDecimal(100).add(taxPercentage));
		}
	}

	/**
	 * Copies the new type's total percentage, which for a composed type is the summed rate.
	 */
	private void updateTaxOnLine(TaxType newTaxType, TaxOnLine taxOnLine) {
		taxOnLine.setTaxType(newTaxType);
		taxOnLine.setPercentage(newTaxType.getPercentage());
	}

	/**
	 * Null and types of other groups never match; compareTo makes 22 and 22.00 equal, which
	 * equals() would not.
	 */
	private boolean isOldTaxType(TaxType taxType) {
		if (taxType == null) {
			return false;
		}
		if (taxType.getGroup() != targetTaxTypeGroup) {
			return false;
		}
		return taxType.getPercentage().compareTo(generateFromPercentage()) == 0;
	}

	/**
	 * For COMPOSED the old rate is the sum of both parts, e.g. 20 + 3 gives 23; otherwise it is
	 * fromPercentage alone.
	 */
	private BigDecimal generateFromPercentage() {
		BigDecimal percentage = fromPercentage;
		if (targetTaxTypeGroup == TaxTypeGroup.COMPOSED) {
			percentage = percentage.add(composedFromPercentage2);
		}
		return percentage;
	}

	/**
	 * With only toPercentage 22 this gives code "22" and name "22%". A composed type with second
	 * rate 3 and suffix S gets code "22+3", name "22% + S 3%" and percentage 25.
	 */
	private TaxType addNewTaxType(Session session) {
		session.beginTransaction();
		BigDecimal percentage = toPercentage;
		String name = toPercentage.toPlainString() + "%";
		String code = toPercentage.toPlainString();
		if (targetTaxTypeGroup == TaxTypeGroup.COMPOSED) {
			percentage = percentage.add(composedToPercentage2);
			code = toPercentage.toPlainString() + "+" + composedToPercentage2.toPlainString();
			name = toPercentage.toPlainString() + "% + " + composedTaxType2NameSuffix + " " +
					composedToPercentage2.toPlainString() + "%";
		}
		TaxType newTaxType = new TaxType(targetTaxTypeGroup, code, name, "", percentage, true, true);
		if (targetTaxTypeGroup == TaxTypeGroup.COMPOSED) {
			// The first sub-type is looked up by the new first rate in sub-group 1; the second
			// comes from findOrModifyComposedTaxType2.
			newTaxType.addSubTaxType(TaxTypeDAO.getInstance(session).findByPercentage(toPercentage, composedSubTaxGroup1));
			TaxType ppTax = findOrModifyComposedTaxType2(session);
			newTaxType.addSubTaxType(ppTax);
		}
		newTaxType.save(session);
		session.getTransaction().commit();
		return newTaxType;
	}

	/**
	 * If group 2 has no type with the second rate, a type with that rate in any group is moved to
	 * CONSUMPTION and reused. If none exists, it is created: "PP 3%", code "3".
	 */
	private TaxType findOrModifyComposedTaxType2(Session session) {
		TaxType ppTax = TaxTypeDAO.getInstance(session).findByPercentage(
				composedToPercentage2, composedSubTaxGroup2);
		if (ppTax == null) {
			// This lookup ignores the group and matches by rate alone.
			TaxType possiblePP3Tax = TaxTypeDAO.getInstance(session).findByPercentage(composedToPercentage2);
			if (possiblePP3Tax != null) {
				possiblePP3Tax.setGroup(TaxTypeGroup.CONSUMPTION);
				possiblePP3Tax.save(session);
				ppTax = possiblePP3Tax;
			} else {
				ppTax = new TaxType(TaxTypeGroup.CONSUMPTION, composedToPercentage2.toPlainString(),
						composedTaxType2NameSuffix + " " + composedToPercentage2.toPlainString() + "%", "",
						composedToPercentage2, true, true);
				ppTax.save(session);
			}
		}
		return ppTax;
	}

	/**
	 * An existing type with the new summed rate is reused, so repeating the transition creates no
	 * second type.
	 */
	private TaxType findNewTaxType(Session session) {
		TaxType newTaxType = TaxTypeDAO.getInstance(session).findByPercentage(
				generateToPercentage(), getTargetTaxTypeGroup());
		if (newTaxType == null) {
			newTaxType = addNewTaxType(session);
		}
		return newTaxType;
	}

	public TaxTypeGroup getTargetTaxTypeGroup() {
		return targetTaxTypeGroup;
	}

	/**
	 * True while the target type is missing, or while any non-deleted catalog product still has
	 * the old rate in the target group; the session is closed on every path.
	 */
	public boolean isTransitionNeeded() {
		Session session = HibernateUtils.createSession();
		try {
			TaxType newTaxType = TaxTypeDAO.getInstance(session).findByPercentage(
					generateToPercentage(), getTargetTaxTypeGroup());
			if (newTaxType == null) {
				return true;
			} else {
				Query query = session.createQuery(
						"SELECT COUNT(cp.id) FROM CatalogProduct cp WHERE cp.taxType.percentage = :oldTaxTypePercentage AND cp.taxType.group = :group AND cp.deleted = false");
				query.setParameter("oldTaxTypePercentage", generateFromPercentage());
				query.setParameter("group", getTargetTaxTypeGroup());
				// COUNT comes back as a Long, compared here with zero.
				return (Long) query.uniqueResult() != 0L;
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Mirrors generateFromPercentage for the new rate, e.g. 22 + 3 gives 25 for COMPOSED.
	 */
	private BigDecimal generateToPercentage() {
		BigDecimal percentage = toPercentage;
		if (targetTaxTypeGroup == TaxTypeGroup.COMPOSED) {
			percentage = percentage.add(composedToPercentage2);
		}
		return percentage;
	}

	public BigDecimal getFromPercentage() {
		return fromPercentage;
	}

	public BigDecimal getToPercentage() {
		return toPercentage;
	}

	public void hideOldTaxType() {
		setPurchasing(false);
	}

	public void restoreOldTaxType() {
		setPurchasing(true);
	}

	/**
	 * Backs hideOldTaxType and restoreOldTaxType. Opens a transaction only when the old type
	 * exists and its purchasing flag differs, so repeated calls write nothing.
	 */
	private void setPurchasing(boolean purchasing) {
		Session session = HibernateUtils.createSession();
		try {
			TaxType oldTaxType = findOldTaxType(session);
			if (oldTaxType != null) {
				if (oldTaxType.isPurchasingTax() != purchasing) {
					session.beginTransaction();
					oldTaxType.setPurchasingTax(purchasing);
					oldTaxType.save(session);
					session.getTransaction().commit();
				}
			}
		} finally {
			session.close();
		}
	}
}
