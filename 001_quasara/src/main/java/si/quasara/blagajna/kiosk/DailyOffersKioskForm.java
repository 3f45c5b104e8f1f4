/*
 * Kiosk screen for one date that lists the current organization unit's daily offers, ordered by
 * the offer type's sort index. Each offer is a button showing the user's current registration for
 * it. A click pushes a DailyOfferKioskForm for that offer. When that form reports "Updated", this
 * screen rebuilds its buttons and fires "Updated" to its own listeners, so the change reaches the
 * screen below it as well.
 */
package si.quasara.blagajna.kiosk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class DailyOffersKioskForm extends KioskOptionForm {

	/**
	 * Fixed at construction. It is used both to select the offers and to look up the user's
	 * registrations.
	 */
	private Date date;

	public DailyOffersKioskForm(Date date) {
		this.date = date;
		setTitle(I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE));
		addSubtitle(I18n.i18n("kiosk.DailyOffersKioskForm.Subtitle", "Subtitle"));
		refresh();
	}

	/**
	 * Removes all buttons and rebuilds them from the database inside one session, so the offer
	 * query and the registration lookups share it. The session is closed in finally.
	 */
	private void refresh() {
		clearOptions();
		Session session = HibernateUtils.createSession();
		try {
			List<DailyOffer> list = session.createQuery("FROM DailyOffer WHERE date = :date AND organizationUnit = :orgUnit ORDER BY type.sortIndex")
					.setParameter("date", date)
					.setParameter("orgUnit", Party.currentOrganizationUnit())
					.list();
			for (DailyOffer dailyOffer : list) {
				createAndAddDailyOfferOption(session, dailyOffer);
			}
		} finally {
			session.close();
		}
	}

	private void createAndAddDailyOfferOption(Session session, DailyOffer dailyOffer) {
		String buttonText = createButtonText(session, dailyOffer);
		MgButton button = new MgButton(buttonText);
		button.addActionListener(new ButtonActionListener(dailyOffer));
		addOption(button);
	}

	private String createButtonText(Session session, DailyOffer dailyOffer) {
		StringBuilder sbuf = new StringBuilder("<html><center><b><font size=+1>" + dailyOffer.getType().getName() + "</font></b><br><br>");
		// The lookup uses the form's date, while the bill of materials below uses the offer's
		// date. The query only returns offers whose date equals the form's date, so both are the
		// same day.
		MealRegistration mealRegistration = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), dailyOffer.getType(), User.currentUser().getParty(), date, session);
		// There are three cases: no registration, a registration without a chosen dish, and a
		// registration with a dish, where the dish's components are listed as of the offer date.
		if (mealRegistration == null) {
			sbuf.append("<font color=gray>Niste prijavljeni.</font>");
		} else {
			CatalogProduct catalogProduct = mealRegistration.getCatalogProduct();
			if (catalogProduct == null) {
				sbuf.append("Prijavljeni ste,<br>vendar jedi niste izbrali");
			} else {
				sbuf.append("Prijavljeni ste na:<br>");
				sbuf.append(catalogProduct.getName() + ":<br>");
				BillOfMaterialSnapshot billOfMaterial = catalogProduct.getProductType().getBillOfMaterialSnapshot(dailyOffer.getDate());
				for (BillOfMaterialLine billOfMaterialLine : billOfMaterial.getComponents()) {
					sbuf.append("- " + billOfMaterialLine.getProductType().getName() + "<br>");
				}
			}
		}
		return sbuf.toString();
	}

	/**
	 * Each button gets its own listener instance that holds its offer, so a click knows which
	 * offer to open.
	 */
	private class ButtonActionListener implements ActionListener {

		private final DailyOffer dailyOffer;

		public ButtonActionListener(DailyOffer dailyOffer) {
			this.dailyOffer = dailyOffer;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A new form is built per click. setDailyOffer reloads the offer in a session of its
			// own, because the session used by refresh is already closed.
			DailyOfferKioskForm dailyOfferForm = new DailyOfferKioskForm();
			dailyOfferForm.setDailyOffer(dailyOffer);
			dailyOfferForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// This screen is rebuilt first, so its buttons show the new registration, and
					// only then is the screen below notified to rebuild its own buttons.
					refresh();
					fireActionPerformed("Updated");
				}
			});
			JStackPanel.push(DailyOffersKioskForm.this, dailyOfferForm);
		}
	}
}
