/*
 * Persists a dated offer for one organization unit, optionally tagged with a type, that owns an
 * ordered list of lines saved and deleted with it. Static finders build HQL over a date interval.
 * The single-day variants widen a date to the span from midnight to one millisecond before the
 * next midnight and pass it to the interval query. The type-specific finder adds the type and unit
 * to the same condition and returns one match or null. Offers sort by date and then by their
 * type's sort index.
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
import org.jetbrains.annotations.NotNull;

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
public class DailyOffer extends NamedAndDescribedEntity implements Comparable<DailyOffer> {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @ManyToOne(optional = false)
    @I18nName("Org. unit")
    private Party organizationUnit;

    @Basic(optional = false)
    @Temporal(TemporalType.DATE)
    @I18nName("Date")
    private Date date;

    @ManyToOne
    private DailyOfferType type;

    /**
     * Lines keep their list position through the index column, and each line needs a parent id. A
     * line removed from this list is deleted from the database because orphans are deleted.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "daily_offer_id", nullable = false)
    @IndexColumn(name = "index", nullable = false)
    private List<DailyOfferLine> lines = new ArrayList<>();

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    /**
     * A null unit falls back to the default party only while the default party has at most one
     * organization unit. With two or more units the caller must choose one, so
     * FieldRequiredException is thrown.
     */
    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
            if (hasOrgUnits()) {
                throw new FieldRequiredException(DailyOffer.class, "organizationUnit");
            }
            organizationUnit = Party.defaultParty();
        }
        this.organizationUnit = organizationUnit;
    }

    /**
     * Greater than one, not zero, so a setup with a single unit is treated as having no units to
     * choose from.
     */
    private boolean hasOrgUnits() {
        return Party.defaultParty().getOrganizationUnits().size() > 1;
    }

    public Catalog getCatalog() {
        return getOrganizationUnit().getCatalogOrThrowException();
    }

    public Date getDate() {
        return date;
    }

    /**
     * The date is mandatory in the mapping, so null is rejected here before it reaches the
     * database.
     */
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

    /**
     * Joins the inherited name and the date in SHORT_DATE form with ", ".
     */
    public String getFullName() {
        return getName() + ", " + I18n.i18n(getDate(), DateFormatKey.SHORT_DATE);
    }

    public static Collection<DailyOffer> find(Session session, DateTimeInterval dateInterval) {
        return find(session, dateInterval, null);
    }

    public static Collection<DailyOffer> find(Session session, DateTimeInterval dateInterval, Party orgUnit) {
        // The interval condition opens the WHERE clause, so the unit filter is appended with AND
        // after it. The orgUnit parameter is bound below only when that clause was appended, so
        // the named parameter is present exactly when it is set.
        Query query = session.createQuery("FROM DailyOffer do "
                + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "do.date")
                + (orgUnit != null ? " AND do.organizationUnit = :orgUnit " : ""));
        if (orgUnit != null) {
            query.setParameter("orgUnit", orgUnit);
        }
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

        return query.list();
    }

    public static Collection<DailyOffer> find(Session session, Date date) {
        return find(session, date, null);
    }

    public static Collection<DailyOffer> find(Session session, Date date, Party organizationUnit) {
        Date from = DateUtils.truncToDate(date);
        // Example: for any time on a day, from is 00:00:00.000 of that day and to is 23:59:59.999
        // of the same day, so the whole day is covered and the next midnight is not.
        Date to = DateUtils.addMiliseconds(DateUtils.addDays(from, 1), -1);
        DateTimeInterval interval = new DateTimeInterval(from, to);
        return find(session, interval, organizationUnit);
    }

    public static DailyOffer find(Session session, DailyOfferType dailyOfferType, Date date, Party organizationUnit) {
        Date from = DateUtils.truncToDate(date);
        Date to = DateUtils.addMiliseconds(DateUtils.addDays(from, 1), -1);
        DateTimeInterval interval = new DateTimeInterval(from, to);
        Query query = session.createQuery("FROM DailyOffer do WHERE do.type = :offerType AND do.organizationUnit = :orgUnit "
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", interval, "do.date"));
        query.setParameter("offerType", dailyOfferType);
        query.setParameter("orgUnit", organizationUnit);
        DateTimeInterval.Hql.setQueryParameters(query, interval);
        // There is no ORDER BY, so when several offers match, which one comes first is not fixed.
        // An empty result gives null.
        List<DailyOffer> list = query.list();

        return list.isEmpty() ? null : list.get(0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Dates decide first. When dates are equal, both offers must have a type, because the
     * comparison goes on to the types' sort indexes, which are compared numerically.
     */
    @Override
    public int compareTo(@NotNull DailyOffer other) {
        int dateCompareResult = date.compareTo(other.date);
        if (dateCompareResult != 0) {
            return dateCompareResult;
        }

        Integer sortIndex1 = type.getSortIndex();
        Integer sortIndex2 = other.type.getSortIndex();
        return sortIndex1.compareTo(sortIndex2);
    }
}
