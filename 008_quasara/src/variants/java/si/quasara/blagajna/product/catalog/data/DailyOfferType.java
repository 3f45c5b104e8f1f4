/*
 * Persists a named, soft-deletable kind of daily offer with a sort position, a display color, a
 * daily time window and a safety barrier value. The color, the window and the barrier are kept in
 * the inherited generic fields zzLong1, zzString1 and zzLong2, and are converted on each read and
 * write.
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
	@Column(columnDefinition="int4")
	private Long id;
	
	@Basic
	private int sortIndex;
	
	public DailyOfferType() {
		super();
	}
	
	public DailyOfferType(String name) {
		super(name);
	}

	public static List<DailyOfferType> getAllTypes() {
		Session session = HibernateUtils.createSession();
		try {
			// The session is closed before the method returns, so the list holds detached
			// entities.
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
	
	public void setColor(Color color) {
		if (color != null) {
			// Stores the packed RGB int widened to a long; a null color leaves the previous value
			// in place.
			zzLong1 = (long)color.getRGB();
		}
	}
	
	public Color getColor() {
		// An unset color reads as black.
		return zzLong1 == null ? Color.BLACK : new Color(zzLong1.intValue());
	}	
	
	public DateTimeInterval getValidInterval() {
		// Without a stored window, falls back to DateTimeInterval.createMonthlyDateInterval for
		// the current date.
		if (zzString1 == null) {
			return DateTimeInterval.createMonthlyDateInterval(new Date());
		} else {
			// Parses the "HH:MM-HH:MM" text written by setValidInterval, with minutes optional:
			// "08:00-14:30" gives 8, 0, 14, 30 and "8-14" gives 8, 0, 14, 0.
			String[] fromToInterval = zzString1.split("-");
			String[] fromTime = fromToInterval[0].split(":");
			String[] toTime = fromToInterval[1].split(":");
			
			int fromHour = Integer.parseInt(fromTime[0]);
			int fromMinute = fromTime.length > 1 ? Integer.parseInt(fromTime[1]) : 0;
			int toHour = Integer.parseInt(toTime[0]);
			int toMinute = toTime.length > 1 ? Integer.parseInt(toTime[1]) : 0;			
			
			return DateTimeInterval.todayFromToHoursMinutesDateInterval(fromHour, fromMinute, toHour, toMinute);
		}
	}
	
	public void setValidInterval(int fromHour, int fromMinute, int toHour, int toMinute) {
		zzString1 = String.format("%02d:%02d-%02d:%02d", fromHour, fromMinute, toHour, toMinute);
	}
	
	public String getValidTimeString() {
		return zzString1 == null ? "" : zzString1;
	}
	
	public int getSafetyBarrier() {
		// An unset barrier reads as 0.
		return zzLong2 == null ? 0 : zzLong2.intValue();
	}
	
	public void setSafetyBarrier(int safetyBarrier) {
		zzLong2 = Long.valueOf(safetyBarrier);
	}
	

	
	
}
