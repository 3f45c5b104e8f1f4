/*
 * Copies the daily offers of one template day onto every day from today up to the until date, as
 * one batch. generate loads the template offers and opens a single transaction. It hands the
 * offers to generateFromOffers, which walks the days, asks skipDay and offersExist whether to
 * leave each day alone, and saves one new offer per template offer, built by createFromOffer. Each
 * new offer takes the template's type, name, description and organization unit, plus fresh copies
 * of its lines. The callback, if set, is told only after a successful commit.
 */
package si.quasara.blagajna.mealregistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class DailyOffersGenerator 
{
	private static final Logger LOG = Logger.getLogger(DailyOffersGenerator.class);
	private Date templateDate;
	private Date untilDate;
	private boolean createForSaturdays;
	private boolean createForSundays;
	private boolean createForHolidays;
	/**
	 * Optional; when null, generate finishes without notifying anyone.
	 */
	private GenerateCallback callback;

	public DailyOffersGenerator(Date templateDate, Date untilDate, boolean createForSaturdays, 
			boolean createForSundays, boolean createForHolidays) {
		this(templateDate, untilDate, createForSaturdays, createForSundays,
				createForHolidays, null);
	}
	
	public DailyOffersGenerator(Date templateDate, Date untilDate, boolean createForSaturdays, 
			boolean createForSundays, boolean createForHolidays, GenerateCallback callback) {
		this.createForHolidays = createForHolidays;
		this.createForSaturdays = createForSaturdays;
		this.createForSundays = createForSundays;
		this.templateDate = templateDate;
		this.untilDate = untilDate;
		this.callback = callback;
	}
	
	/**
	 * Runs the whole batch in one transaction. An empty template day throws before the transaction
	 * starts and skips the callback. Any other failure rolls back every generated day, is logged
	 * and rethrown, and also skips the callback.
	 */
	public void generate() 
	{
		LOG.info("Generating daily offers until "+I18n.i18n(untilDate, DateFormatKey.SHORT_DATE)+" based on " //$NON-NLS-3$
				+I18n.i18n(templateDate, DateFormatKey.SHORT_DATE));
		// The finally block closes the session on every path, including the empty-template
		// exception thrown before any transaction exists.
		Session session = HibernateUtils.createSession(); 
		try {
			Collection<DailyOffer> templateOffers = getOffers(session, templateDate);
			if (templateOffers.isEmpty()) {
				throw new IllegalStateException("No offers on chosen template day."); //$NON-NLS-1$
			}
			Transaction tx = session.beginTransaction();
			try {
				generateFromOffers(session, templateOffers);
				tx.commit();
			}
			catch (RuntimeException e) {
				tx.rollback();
				LOG.error("Generating daily offers failed.", e); //$NON-NLS-1$
				throw e;
			}
		}
		finally {
			session.close();
		}
		if (callback != null) {
			callback.onFinished();
		}
	}

	private void generateFromOffers(Session session, Collection<DailyOffer> templateOffers) 
	{
		// Generation starts at midnight of the current day, not at the template day, and stops
		// before untilDate: with today a Monday and untilDate Thursday at midnight, only Monday,
		// Tuesday and Wednesday are considered.
		for (Date currentDay = DateUtils.truncToDate(new Date()); currentDay.before(untilDate); 
				currentDay = DateUtils.addDays(currentDay, 1)) 
		{
			// A day that already holds any offer is left untouched, so rerunning over the same
			// range adds no second set for that day.
			if (skipDay(currentDay) || offersExist(session, currentDay)) {
				continue;
			}
			for (DailyOffer templateOffer : templateOffers) {
				DailyOffer newOffer = createFromOffer(currentDay, templateOffer);
				session.save(newOffer);
			}
		}
	}
	
	private boolean offersExist(Session session, Date currentDay) 
	{
		Collection<DailyOffer> dailyOffers = DailyOffer.find(session, currentDay);
		return !dailyOffers.isEmpty();
	}

	/**
	 * The three checks are independent and any one is enough: a holiday falling on a Saturday is
	 * skipped if either createForSaturdays or createForHolidays is false.
	 */
	private boolean skipDay(Date date) 
	{
		if (isSaturday(date) && !createForSaturdays) {
			return true;
		}
		if (isSunday(date) && !createForSundays) {
			return true;
		}
		if (isHoliday(date) && !createForHolidays) {
			return true;
		}
		return false;
	}

	private boolean isHoliday(Date date) 
	{
		return DateUtils.isHoliday(date);
	}

	private boolean isSunday(Date date) {
		return DateUtils.getDayOfWeek(date) == DayOfWeek.SUNDAY;
	}

	private boolean isSaturday(Date date) 
	{
		return DateUtils.getDayOfWeek(date) == DayOfWeek.SATURDAY;
	}

	private DailyOffer createFromOffer(Date date, DailyOffer templateOffer) 
	{
		DailyOffer offer = new DailyOffer();
		offer.setDate(date);
		offer.setType(templateOffer.getType());
		offer.setName(templateOffer.getName());
		offer.setDescription(templateOffer.getDescription());
		offer.setOrganizationUnit(templateOffer.getOrganizationUnit());
		// The new offer gets its own line objects, so it shares no line instances with the
		// template.
		offer.getLines().addAll(getLinesCopy(templateOffer));
		return offer;
	}

	private List<DailyOfferLine> getLinesCopy(DailyOffer templateOffer) 
	{
		List<DailyOfferLine> linesCopy = new ArrayList<DailyOfferLine>();
		for (DailyOfferLine dailyOfferLine : templateOffer.getLines()) {
			DailyOfferLine line = new DailyOfferLine(dailyOfferLine);
			linesCopy.add(line);
		}
		return linesCopy;
	}

	private Collection<DailyOffer> getOffers(Session session, Date templateDay) 
	{
		return DailyOffer.find(session, templateDay);
	}
	
	/**
	 * Obvestitelj (uporabnik) o koncu generiranja ponudb.
	 */
	public interface GenerateCallback
	{
		/**
		 * Called only after the transaction has committed and the session has been closed.
		 */
		void onFinished();
	}
}
