/*
 * Copies the daily offers of one template date, with their lines, onto each day from today up to
 * an end date, for one organization unit. generate() opens its own session and loads the template
 * day's offers. generateFromOffers then walks forward one day at a time and saves a copy of every
 * template offer on each day that is not skipped and has no offers yet. All saves share one
 * transaction, so either every day is written or none is. The optional callback runs only after a
 * run that succeeded and whose session is closed.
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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

/**
 * Generates daily offers from template daily offer.
 * Daily offer is taken as a template and daily offers are made from it
 * until chosen date.
 */
public class DailyOffersGenerator {

    private static final Logger LOG = Logger.getLogger(DailyOffersGenerator.class);

    /**
     * Offers dated templateDate are the source. Generation starts at today, not at this date, and
     * runs while the current day is not after untilDate, so untilDate's own day is included.
     */
    private Date templateDate;
    private Date untilDate;
    /**
     * When a flag is false, days of that kind are skipped. A Saturday that is also a holiday is
     * skipped if either of its flags is false.
     */
    private boolean createForSaturdays;
    private boolean createForSundays;
    private boolean createForHolidays;
    /**
     * Used to find the template offers and to check whether a day already has offers. The new
     * offers take their organization unit from each template offer, not from this field.
     */
    private Party orgUnit;

    /**
     * Null when the six-argument constructor is used; generate() checks for null before calling
     * it.
     */
    private GenerateCallback callback;

    /**
     * Daily offers created during the last {@link #generate()} call.
     */
    private List<DailyOffer> dailyOffers;

    public DailyOffersGenerator(Date templateDate, Date untilDate,
                                boolean createForSaturdays,
                                boolean createForSundays,
                                boolean createForHolidays,
                                Party orgUnit) {

        this(
            templateDate,
            untilDate,
            createForSaturdays,
            createForSundays,
            createForHolidays,
            orgUnit,
            null
        );
    }

    public DailyOffersGenerator(Date templateDate, Date untilDate,
                                boolean createForSaturdays,
                                boolean createForSundays,
                                boolean createForHolidays,
                                Party orgUnit,
                                GenerateCallback callback) {

        this.createForHolidays = createForHolidays;
        this.createForSaturdays = createForSaturdays;
        this.createForSundays = createForSundays;
        this.templateDate = templateDate;
        this.untilDate = untilDate;
        this.orgUnit = orgUnit;
        this.callback = callback;
    }

    /**
     * Throws IllegalStateException if the template day has no offers. Any failure while saving
     * rolls back the transaction, empties dailyOffers and is rethrown wrapped in a
     * RuntimeException. The session is closed in every case.
     */
    public void generate() {

        LOG.info("Generating daily offers until " + I18n.i18n(untilDate, DateFormatKey.SHORT_DATE) +
            " based on " + I18n.i18n(templateDate, DateFormatKey.SHORT_DATE));

        // Reset on each call, so the list only describes the latest run.
        dailyOffers = new ArrayList<DailyOffer>();

        Session session = HibernateUtils.createSession();
        try {

            // The found offers are gathered into a list because the same templates are copied
            // again for every target day.
            List<DailyOffer> templateOffers = new ArrayList<DailyOffer>();
            for (DailyOffer offer : getOffers(session, templateDate)) {

                templateOffers.add(offer);
            }

            if (templateOffers.isEmpty()) {

                LOG.info("No offers on chosen template day.");
                throw new IllegalStateException("No offers on chosen template day.");
            }
            else {

                // The transaction starts only after the template check, so an empty template day
                // throws without writing anything.
                Transaction tx = session.beginTransaction();
                try {

                    generateFromOffers(session, templateOffers);
                    tx.commit();
                }
                catch (Exception e) {

                    tx.rollback();
                    // Cleared so that dailyOffers does not list offers whose saves were just
                    // rolled back.
                    dailyOffers.clear();
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
        finally {

            session.close();
        }

        // Reached only when nothing above threw, so a failed run never triggers onFinished.
        if (callback != null) {

            callback.onFinished();
        }
    }

    /**
     * For example, if today is a Friday, untilDate is the next Monday, Saturdays are off and
     * Sundays are on, then copies go to Friday, Sunday and Monday. Any of these days that is a
     * holiday with holidays off, or that already has offers, is left out.
     */
    private void generateFromOffers(Session session, Collection<DailyOffer> templateOffers) {

        Date currentDay = DateUtils.truncToDate(new Date());
        while (! currentDay.after(untilDate)) {

            if (skipDay(currentDay) == false) {

                // A day that already has any offer for orgUnit is left untouched, so running the
                // generator again does not duplicate offers.
                if (offersExist(session, currentDay) == false) {

                    for (DailyOffer templateOffer : templateOffers) {

                        DailyOffer newOffer = createFromOffer(currentDay, templateOffer);
                        session.save(newOffer);
                        dailyOffers.add(newOffer);
                    }
                }
            }

            currentDay = DateUtils.addDays(currentDay, 1);
        }
    }

    private boolean offersExist(Session session, Date currentDay) {

        Collection<DailyOffer> dailyOffers = DailyOffer.find(session, currentDay, orgUnit);
        return dailyOffers.isEmpty() == false;
    }

    private boolean skipDay(Date date) {

        if (DateUtils.isSaturday(date) && createForSaturdays == false) {

            return true;
        }
        if (DateUtils.isSunday(date) && createForSundays == false) {

            return true;
        }
        if (DateUtils.isHoliday(date) && createForHolidays == false) {

            return true;
        }

        return false;
    }

    /**
     * The copy gets the target date plus the template's type, name, description and organization
     * unit. Its lines are new objects, so saving it does not reuse the template's line instances.
     */
    private DailyOffer createFromOffer(Date date, DailyOffer templateOffer) {

        DailyOffer offer = new DailyOffer();
        offer.setDate(date);
        offer.setType(templateOffer.getType());
        offer.setName(templateOffer.getName());
        offer.setDescription(templateOffer.getDescription());
        offer.setOrganizationUnit(templateOffer.getOrganizationUnit());

        offer.getLines().addAll(getLinesCopy(templateOffer));

        return offer;
    }

    private List<DailyOfferLine> getLinesCopy(DailyOffer templateOffer) {

        List<DailyOfferLine> linesCopy = new ArrayList<DailyOfferLine>();
        for (DailyOfferLine dailyOfferLine : templateOffer.getLines()) {

            DailyOfferLine line = new DailyOfferLine(dailyOfferLine);
            linesCopy.add(line);
        }

        return linesCopy;
    }

    private Collection<DailyOffer> getOffers(Session session, Date templateDay) {

        return DailyOffer.find(session, templateDay, orgUnit);
    }

    /**
     * Lets a caller be told that generation finished successfully.
     */
    public static interface GenerateCallback {

        void onFinished();
    }
}
