/*
 * Stores a kind of daily offer with a sort index. A color, a daily hour range and a safety barrier
 * are kept in inherited spare fields. getValidInterval turns the stored hour range into today's
 * interval, which isValidNow tests against the current time.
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

    public DailyOfferType() {
    }

    public DailyOfferType(String name) {
        super(name);
    }

    public static List<DailyOfferType> getAllTypes() {
        Session session = HibernateUtils.createSession();
        try {
            // The session is closed before the method returns, so the listed types are detached
            // from it.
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

    // the color is kept as an RGB value in the inherited spare field zzLong1
    public void setColor(Color color) {
        // A null color is ignored, leaving any earlier color in place.
        if (color != null) {
            zzLong1 = (long)color.getRGB();
        }
    }

    public Color getColor() {
        // Without a stored value the color is black.
        return zzLong1 == null ? Color.BLACK : new Color(zzLong1.intValue());
    }

    // the valid hours are kept as "from-to" in the inherited spare field zzString1
    public DateTimeInterval getValidInterval() {
        if (zzString1 == null) {
            // With no hours stored, the interval is the monthly interval built from the current
            // date.
            return DateTimeInterval.createMonthlyDateInterval(new Date());
        }
        // For example, "8-14" parses to from 8 and to 14, giving today's interval between those
        // hours.
        String[] fromToHours = zzString1.split("-");
        int from = Integer.parseInt(fromToHours[0]);
        int to = Integer.parseInt(fromToHours[1]);
        return DateTimeInterval.todayFromToHoursDateInterval(from, to);
    }

    public void setValidInterval(int fromHour, int toHour) {
        // For example, 8 and 14 are stored as "8-14", the form that getValidInterval parses.
        zzString1 = String.valueOf(fromHour) + "-" + String.valueOf(toHour);
    }

    public String getValidTimeString() {
        // Returns an empty string when no hours are stored.
        return zzString1 == null ? "" : zzString1;
    }

    // the safety barrier is kept in the inherited spare field zzLong2
    public int getSafetyBarrier() {
        // Defaults to 0 when nothing is stored.
        return zzLong2 == null ? 0 : zzLong2.intValue();
    }

    public void setSafetyBarrier(int safetyBarrier) {
        zzLong2 = (long)safetyBarrier;
    }

}
