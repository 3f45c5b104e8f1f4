/*
 * A persisted record that a party is signed up for a daily offer type at an organization unit on a
 * given day, with an optional chosen product. The extra unique index on party, date and offer type
 * allows at most one row per combination; the organization unit is not part of that index.
 * Attaching an order stores its id in the inherited zzLong1 column. From then on the registration
 * counts as consumed.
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
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.i18n.DateFormatKey;

@Entity @AdditionalSql("CREATE UNIQUE INDEX registration_party_date_idx ON registrations (party_id, date, daily_offer_type_id);")
public class Registration extends si.quasara.common.data.Entity {

    @Id @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * Required and loaded lazily, so the party is fetched only on access.
     */
    @ManyToOne(fetch=FetchType.LAZY, optional=false) // do not fetch by default
    protected Party party;
    
    /**
     * Required, and stored as a date only with no time of day, which matches the day-based
     * lookups.
     */
    @Basic(optional = false) @Temporal(TemporalType.DATE)
    private Date date;
    
    @ManyToOne
    private DailyOfferType dailyOfferType;

    @ManyToOne
    private Party organizationUnit;

    @ManyToOne
    private CatalogProduct catalogProduct;


    public Registration() {
    }

    /**
     * The date goes through setDate so its assertion applies.
     */
    public Registration(Party orgUnit, DailyOfferType dailyOfferType, Party party, Date date) {
        this.organizationUnit = orgUnit;
        this.dailyOfferType = dailyOfferType;
        this.party = party;
        setDate(date);
    }

    public Party getParty() {
        return party;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The null check runs only when JVM assertions are enabled.
     */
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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // the order id is kept in the inherited spare column
    public void setOrder(SalesOrder order) {
        // Needs a non-null order. If the order has no id yet, the stored value is null and
        // isConsumed stays false.
        zzLong1 = order.getId();
    }

    public Long getOrderId() {
        return  zzLong1;
    }

    /**
     * Consumed exactly when an order id has been stored.
     */
    public boolean isConsumed() {
        return getOrderId() != null;
    }

    @Override
    public String toString() {
        // Requires party and catalog product to be set; the register overload without a product
        // stores null.
        return party.getName() + " / " + I18n.i18n(date, DateFormatKey.SHORT_DATE) + " / " + catalogProduct.getName();
    }

}
