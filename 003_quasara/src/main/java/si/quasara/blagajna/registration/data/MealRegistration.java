/*
 * Persists one person's registration for a meal of a given daily offer type on a given day at an
 * organizational unit, optionally naming the catalog product chosen. The registration counts as
 * consumed once an order is attached to it. Instances are created and looked up through
 * RegistrationManager, which reuses an existing row for the same key rather than inserting a
 * duplicate.
 */
package si.quasara.blagajna.registration.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.i18n.DateFormatKey;

/**
 * The extra SQL adds a unique index over party, date and daily offer type, so the database rejects
 * a second row with the same three values.
 */
@Entity
@AdditionalSql("CREATE UNIQUE INDEX meal_registration_party_date_idx ON meal_registrations (party_id, date, daily_offer_type_id);")
public class MealRegistration extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	protected Party party;
	@Basic(optional = false) @Temporal(TemporalType.DATE)
	private Date date;
	@ManyToOne
	private DailyOfferType dailyOfferType;
	@ManyToOne
	// Organizational unit for which the meal is registered.
	private Party organizationUnit;
	@ManyToOne
	private CatalogProduct catalogProduct;
	@ManyToOne(fetch = FetchType.LAZY)
	private Order order;

	/**
	 * No-argument constructor needed by JPA to instantiate entities when loading them.
	 */
	public MealRegistration() {

	}
	
	public MealRegistration(Party orgUnit, DailyOfferType dailyOfferType, Party party, Date date) {
		this.organizationUnit = orgUnit;
		this.dailyOfferType = dailyOfferType;
		this.party = party;
		// Goes through setDate so the non-null date assertion also applies when constructing.
		setDate(date);
	}

	

	public Party getParty() {
		return party;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		assert date != null : "date should not be null";
		this.date = date;
	}

	public DailyOfferType getDailyOfferType() {
		return dailyOfferType;
	}

	public void setDailyOfferType(DailyOfferType dailyOfferType) {
		this.dailyOfferType = dailyOfferType;
	}

	public Party getOrganizationUnit() {
		return organizationUnit;
	}
	
	public void setOrganizationUnit(Party organizationUnit) {
		this.organizationUnit = organizationUnit;
	}
	
	public CatalogProduct getCatalogProduct() {
		return catalogProduct;
	}

	public void setCatalogProduct(CatalogProduct catalogProduct) {
		this.catalogProduct = catalogProduct;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public void setOrder(Order order) {
		this.order = order;
	}
	
	public Order getOrder() {
		return order;
	}

	public boolean isConsumed() {
		return order != null;
	}
	
	@Override
	public String toString() {
		// Dereferences party, date and catalogProduct, so a registration made without a catalog
		// product cannot be printed this way.
		return party.getName() + " / " + I18n.i18n(date, DateFormatKey.SHORT_DATE) + " / " + catalogProduct.getName();
	}

}
