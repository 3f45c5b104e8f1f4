/*
 * Kiosk start screen listing each date on which the current organization unit has a daily offer.
 * Each date is a button showing which meal types the user is registered for. A click pushes a
 * DailyOffersKioskForm for that date, and any "Updated" event from it makes this screen rebuild
 * its buttons. The list is built in one session per refresh.
 */
package si.quasara.blagajna.kiosk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class DaysKioskForm extends KioskOptionForm {

	public DaysKioskForm() {
		setTitle(I18n.i18n("kiosk.DaysKioskForm.Title", "Title"));
		addSubtitle(I18n.i18n("kiosk.DaysKioskForm.Subtitle", "Subtitle"));
		refresh();
	}

	private void refresh() {
		clearOptions();
		Session session = HibernateUtils.createSession();
		try {
			// Dates are cut off at 9 o'clock. At 8:59 the hour is 8, which is below 9, so today is
			// still offered. At 9:00 the hour is 9, so the list starts tomorrow. DISTINCT gives
			// one button per date even when a date has several offers.
			List<Date> list = session.createQuery("SELECT DISTINCT do.date FROM DailyOffer do WHERE do.date >= :fromDate AND do.organizationUnit = :orgUnit ORDER BY do.date")
					.setParameter("fromDate", DateUtils.getHourOfDay(DateUtils.now()) < 9 ? DateUtils.today() : DateUtils.tomorrow())
					.setParameter("orgUnit", Party.currentOrganizationUnit())
					.list();
			for (Date date : list) {
				createAndAddDateOption(session, date);
			}
		} finally {
			session.close();
		}
	}

	private void createAndAddDateOption(Session session, Date date) {
		String buttonText = createButtonText(session, date);
		MgButton button = new MgButton(buttonText);
		button.addActionListener(new ButtonActionListener(date));
		addOption(button);
	}

	private String createButtonText(Session session, Date date) {
		StringBuilder sbuf = new StringBuilder("<html><center><b><font size=+1>" + I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE) + "</font></b><br><br>");
		// The result is used with isEmpty, so the lookup is expected to return an empty list, not
		// null, when the user has no registrations.
		List<MealRegistration> mealRegistrations = RegistrationManager.getRegistrations(Party.currentOrganizationUnit(), User.currentUser().getParty(), date, session);
		if (mealRegistrations.isEmpty()) {
			sbuf.append("<font color=gray>Niste prijavljeni.</font>");
		} else {
			sbuf.append("Prijavljeni ste na:<br>");
			for (MealRegistration mealRegistration : mealRegistrations) {
				sbuf.append(mealRegistration.getDailyOfferType().getName() + ", ");
			}
			// Removes the separator left after the last type name. For example, "Lunch, Dinner, "
			// becomes "Lunch, Dinner". This runs only in the non-empty branch, so there is always
			// a separator to remove.
			sbuf.setLength(sbuf.length() - ", ".length());
		}
		return sbuf.toString();
	}

	private class ButtonActionListener implements ActionListener {

		private final Date date;

		public ButtonActionListener(Date date) {
			this.date = date;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DailyOffersKioskForm dailyOffersKioskForm = new DailyOffersKioskForm(date);
			dailyOffersKioskForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only rebuilds this screen and does not fire any event further.
					refresh();
				}
			});
			JStackPanel.push(DaysKioskForm.this, dailyOffersKioskForm);
		}
	}
}
