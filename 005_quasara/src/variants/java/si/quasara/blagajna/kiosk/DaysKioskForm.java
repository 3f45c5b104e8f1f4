/*
 * Lists each upcoming date that has daily offers for the current organization unit. Each date is a
 * button that summarizes which offer types the user is registered for on that day. Pressing a date
 * pushes a DailyOffersKioskForm for it, and any event from that form triggers a refresh of the
 * summaries.
 */
package si.quasara.blagajna.kiosk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.Registration;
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
			List<Date> list = session
				.createQuery(
						"SELECT DISTINCT do.date FROM DailyOffer do "
						+ "WHERE do.date >= :fromDate "
						+ "AND do.organizationUnit = :orgUnit " 
						+ "ORDER BY do.date"
					)
				.setParameter("fromDate",
						DateUtils.getHourOfDay(DateUtils.now()) < 9 ?
							DateUtils.today() : DateUtils.tomorrow())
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
		StringBuilder sbuf =
				new StringBuilder("<html><center><b><font size=+1>"
					+ I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE) + "</font></b><br><br>");
		
		// Registrations for all offer types on that date are fetched in one call, while
		// DailyOffersKioskForm looks up one type per button.
		List<Registration> registrations = RegistrationManager.getRegistrations(
				Party.currentOrganizationUnit(), User.currentUser().getParty(), date, session);
		if (registrations.isEmpty()) {
			sbuf.append("<font color=gray>Niste prijavljeni.</font>");
		} else {
			sbuf.append("Prijavljeni ste na:<br>");
			for (Registration registration : registrations) {
				sbuf.append(registration.getDailyOfferType().getName() + ", ");
			}
			// Drops the trailing separator, so "Lunch, Dinner, " becomes "Lunch, Dinner". This
			// runs only when at least one name was appended, so the length never goes negative.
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
					// Any event from the day's form, not only "Updated", rebuilds this list.
					refresh();
				}
			});
			JStackPanel.push(DaysKioskForm.this, dailyOffersKioskForm);
		}
	}
}
