/*
 * Stores a named daily offer for one organization unit on one calendar day, optionally typed, with
 * an ordered list of lines owned by the offer. Setters reject a missing date. They also reject a
 * missing organization unit unless the default party has at most one unit, in which case the
 * default party is used. Static finders select offers by date interval, by a single day, or by
 * type, day and unit, building each day's range from midnight to its last millisecond.
 */
package si.quasara.blagajna.product.catalog.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.DateUtils;

@Entity
@I18nName("Daily offer")
@I18nNamePlural("Daily offers")
public class DailyOffer extends NamedAndDescribedEntity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @ManyToOne(optional = false)
    @I18nName("Org. unit")
    private Party organizationUnit;

    /**
     * Only the date part is stored, as TemporalType.DATE specifies.
     */
    @Basic(optional = false)
    @Temporal(TemporalType.DATE)
    @I18nName("Date")
    private Date date;

    @ManyToOne
    private DailyOfferType type;

    /**
     * Lines are saved and deleted with the offer, a line removed from the list is deleted, and the
     * index column keeps the list order.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "daily_offer_id", nullable = false)
    @IndexColumn(name = "index", nullable = false)
    private List<DailyOfferLine> lines = new ArrayList<DailyOfferLine>();

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        // A null unit is accepted only when there are not several organization units, and it is
        // then replaced by the default party.
        if (organizationUnit == null) {
            if (hasOrgUnits()) {
                throw new FieldRequiredException(DailyOffer.class, "organizationUnit");
            }
            organizationUnit = Party.defaultParty();
        }
        this.organizationUnit = organizationUnit;
    }

    private boolean hasOrgUnits() {
        // More than one organization unit under the default party counts as having units; exactly
        // one does not.
        return Party.defaultParty().getOrganizationUnits().size() > 1;
    }

    public Catalog getCatalog() {
        // Requires the organization unit to be set, since the catalog is taken from that unit.
        return getOrganizationUnit().getCatalogOrThrowException();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        if (date == null) {
            throw new FieldRequiredException(DailyOffer.class, "date");
        }
        this.date = date;
    }

    public DailyOfferType getType() {
        return type;
    }

    public void setType(DailyOfferType type) {
        this.type = type;
    }

    public List<DailyOfferLine> getLines() {
        return lines;
    }

    public String getFullName() {
        // An offer named Lunch, for example, gets its date appended after a comma in the short
        // date format.
        return getName() + ", " + I18n.i18n(getDate(), DateFormatKey.SHORT_DATE);
    }

    public static Collection<DailyOffer> find(Session session, DateTimeInterval dateInterval) {
        // The interval condition is joined with WHERE, and its values are bound before the query
        // is listed.
        Query query = session.createQuery("FROM DailyOffer do " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "do.date"));
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        return query.list();
    }

    public static Collection<DailyOffer> find(Session session, Date date) {
        Date from = DateUtils.truncToDate(date);
        // For a date at 14:30, the range runs from 00:00:00.000 to 23:59:59.999 the same day:
        // midnight plus one day, minus one millisecond.
        Date to = DateUtils.addMiliseconds(DateUtils.addDays(from, 1), -1);
        DateTimeInterval interval = new DateTimeInterval(from, to);
        return find(session, interval);
    }

    /**
     * Find daily offer depending on type, valid date and organization unit
     */
    public static DailyOffer find(Session session, DailyOfferType dailyOfferType, Date date, Party organizationUnit) {
        Date from = DateUtils.truncToDate(date);
        Date to = DateUtils.addMiliseconds(DateUtils.addDays(from, 1), -1);
        final DateTimeInterval interval = new DateTimeInterval(from, to);
        Query query = session.createQuery("FROM DailyOffer do WHERE do.type = :offerType AND do.organizationUnit = :orgUnit " + DateTimeInterval.Hql.createDateIntervalCondition("AND", interval, "do.date"));
        query.setParameter("offerType", dailyOfferType);
        query.setParameter("orgUnit", organizationUnit);
        DateTimeInterval.Hql.setQueryParameters(query, interval);
        List<DailyOffer> list = query.list();
        // The query has no ordering, so with several matches the returned offer is whichever comes
        // first; no match gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
