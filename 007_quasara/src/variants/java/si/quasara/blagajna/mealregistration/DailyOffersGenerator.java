/*
 * Copies the daily offers of one template day onto each qualifying day from today through
 * untilDate that has no offers yet. Saturdays, Sundays and holidays are skipped unless their flag
 * is set. generate loads the template offers in a new session and saves all copies in one
 * transaction, so either every qualifying day is filled or none is. A day that already has any
 * offer is left unchanged. The optional callback runs only after a successful commit and after the
 * session is closed.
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
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class DailyOffersGenerator
{
	private static final Logger LOG = Logger.getLogger(DailyOffersGenerator.class);

	private Date templateDate;
	/**
	 * Inclusive last day to fill. The loop stops only once the current day is after this value.
	 */
	private Date untilDate;
	private boolean createForSaturdays;
	private boolean createForSundays;
	private boolean createForHolidays;
	/**
	 * May be null; the five-argument constructor passes null, and generate checks for it before
	 * calling.
	 */
	private GenerateCallback callback;

	public DailyOffersGenerator(Date templateDate, Date untilDate, boolean createForSaturdays, boolean createForSundays,
		boolean createForHolidays)
	{
		this(templateDate, untilDate, createForSaturdays, createForSundays, createForHolidays, null);
	}

	public DailyOffersGenerator(Date templateDate, Date untilDate, boolean createForSaturdays, boolean createForSundays,
		boolean createForHolidays, GenerateCallback callback)
	{
		this.createForHolidays = createForHolidays;
		this.createForSaturdays = createForSaturdays;
		this.createForSundays = createForSundays;
		this.templateDate = templateDate;
		this.untilDate = untilDate;
		this.callback = callback;
	}
	
	/**
	 * An empty template day throws before any transaction is opened, and the callback is then not
	 * called. A failure while saving is rolled back and rethrown, and the callback is then not
	 * called either.
	 */
	public void generate()
	{
		LOG.info("Generating daily offers until " + I18n.i18n(untilDate, DateFormatKey.SHORT_DATE) + " based on " +
			I18n.i18n(templateDate, DateFormatKey.SHORT_DATE));
		
		Session session = HibernateUtils.createSession();
		try
		{
			Collection<DailyOffer> templateOffers = getOffers(session, templateDate);
			if (templateOffers.isEmpty())
			{
				throw new IllegalStateException("No offers on chosen template day.");
			}
			
			// The transaction starts only after the template check, so an empty template needs no
			// rollback. The finally block still closes the session.
			Transaction tx = session.beginTransaction();
			try
			{
				generateFromOffers(session, templateOffers);
				tx.commit();
			}
			catch (RuntimeException e)
			{
				tx.rollback();
				throw e;
			}			
		}
		finally
		{
			session.close();
		}
		
		if (callback != null)
		{
			callback.onFinished();
		}
	}
	
	private void generateFromOffers(Session session, Collection<DailyOffer> templateOffers)
	{
		// Starts from today truncated by DateUtils.truncToDate, not from templateDate. For
		// example, if today is Monday and untilDate is Wednesday, Monday, Tuesday and Wednesday
		// are considered. If untilDate is already past, no day is visited and the commit saves
		// nothing.
		for (Date currentDay = DateUtils.truncToDate(new Date()); !currentDay.after(untilDate); currentDay = DateUtils.addDays(currentDay, 1))
		{
			if (skipDay(currentDay))
			{
				continue;
			}

			// A day with even one existing offer gets no copies at all. Running generate again
			// therefore adds nothing to days filled earlier, and it also skips the template day
			// itself whenever that day is in range.
			if (offersExist(session, currentDay))
			{
				continue;
			}

			for (DailyOffer templateOffer : templateOffers)
			{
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
	 * Each check stands on its own, so any one unset flag that matches is enough to skip. For
	 * example, a Saturday holiday with Saturdays allowed but holidays not allowed is still skipped
	 * by the holiday check.
	 */
	private boolean skipDay(Date date)
	{
		if (DateUtils.isSaturday(date) && !this.createForSaturdays)
		{
			return true;
		}
		if (DateUtils.isSunday(date) && !this.createForSundays)
		{
			return true;
		}
		if (DateUtils.isHoliday(date) && !this.createForHolidays)
		{
			return true;
		}
		return false;
	}

	private DailyOffer createFromOffer(Date date, DailyOffer templateOffer)
	{
		DailyOffer offer = new DailyOffer();
		offer.setDate(date);
		offer.setType(templateOffer.getType());
		offer.setName(templateOffer.getName());
		offer.setDescription(templateOffer.getDescription());
		offer.setOrganizationUnit(templateOffer.getOrganizationUnit());
		// Each line is built with new DailyOfferLine, so the new offer gets its own line objects
		// instead of sharing the template's instances.
		offer.getLines().addAll(getLinesCopy(templateOffer));
		return offer;
	}

	private List<DailyOfferLine> getLinesCopy(DailyOffer templateOffer)
	{
		List<DailyOfferLine> linesCopy = new ArrayList<DailyOfferLine>();
		for (DailyOfferLine dailyOfferLine : templateOffer.getLines())
		{
			DailyOfferLine line = new DailyOfferLine(dailyOfferLine);
			linesCopy.add(line);
		}
		return linesCopy;
	}

	private Collection<DailyOffer> getOffers(Session session, Date templateDay)
	{
		return DailyOffer.find(session, templateDay);
	}
	
	public interface GenerateCallback
	{
		void onFinished();
	}
}
