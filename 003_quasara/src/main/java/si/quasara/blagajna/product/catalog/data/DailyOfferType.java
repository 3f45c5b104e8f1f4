/*
 * Persists a named, soft-deletable kind of daily offer with a sort position, a display color, an
 * optional daily time window and a safety barrier value. The time window drives getValidInterval
 * and isValidNow. With neither bound set, the interval comes from createMonthlyDateInterval for
 * the current date; otherwise it is today's span between the stored hours and minutes. getAllTypes
 * opens and closes its own session. The owning unit is kept only as an id in an inherited column.
 */
package si.quasara.blagajna.product.catalog.data;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.SoftDeletableNamedEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nName("Daily offer type")
@I18nNamePlural("Daily offer types")
public class DailyOfferType extends SoftDeletableNamedEntity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Basic
    private int sortIndex;

    /**
     * Stored through a custom user type and never null in the column; it defaults to black.
     */
    @Type(type = "si.quasara.common.data.hibernate.ColorUserType")
    @Column(nullable = false)
    private Color displayColor = Color.BLACK;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay fromTime;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay toTime;

    @Basic(optional = false)
    private int safetyBarrier;

    public DailyOfferType() {
    }

    public DailyOfferType(String name) {
        super(name);
    }

    /**
     * The session is closed in finally even when the query fails, so the returned entities are
     * detached from it.
     */
    public static List<DailyOfferType> getAllTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT dot FROM DailyOfferType dot").list();
        } finally {
            session.close();
        }
    }

    public boolean isValidNow() {
        return getValidInterval().contains(new Date());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Null is ignored so that the non-null color column keeps its previous value.
     */
    public void setColor(Color color) {
        if (color != null) {
            this.displayColor = color;
        }
    }

    public Color getColor() {
        return displayColor;
    }

    /**
     * The monthly fallback applies only when both bounds are null.
     */
    public DateTimeInterval getValidInterval() {
        if (fromTime == null && toTime == null) {
            return DateTimeInterval.createMonthlyDateInterval(new Date());
        }
        return DateTimeInterval.todayFromToHoursMinutesDateInterval(fromTime, toTime);
    }

    /**
     * Joda TimeOfDay rejects hours outside 0 to 23 and minutes outside 0 to 59 with
     * IllegalArgumentException, and in that case neither field is changed.
     */
    public void setValidInterval(int fromHour, int fromMinute, int toHour, int toMinute) {
        TimeOfDay from = new TimeOfDay(fromHour, fromMinute);
        TimeOfDay to = new TimeOfDay(toHour, toMinute);
        this.fromTime = from;
        this.toTime = to;
    }

    public String getValidTimeString() {
        // Example: a window from 7:05 to 14:30 gives "07:05-14:30". The result is empty unless
        // both bounds are set.
        return fromTime == null || toTime == null ? "" : fromTime.toString("HH:mm") + "-" + toTime.toString("HH:mm");
    }

    public int getSafetyBarrier() {
        return safetyBarrier;
    }

    public void setSafetyBarrier(int safetyBarrier) {
        this.safetyBarrier = safetyBarrier;
    }

    // The org. unit id is stored in the inherited spare column zzLong1.
    public Long getOrgUnitId() {
        return zzLong1;
    }

    /**
     * orgUnit must not be null; only its id is stored.
     */
    public void setOrgUnit(Party orgUnit) {
        this.zzLong1 = orgUnit.getId();
    }
}
