/*
 * Lists every daily offer of one date for the current organization unit. Each offer is a button
 * that shows the user's registration state for that offer type. Pressing a button pushes a
 * DailyOfferKioskForm for that offer. When that form reports an update, this form rebuilds its
 * buttons and passes an "Updated" event up to its own listeners.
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
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class DailyOffersKioskForm extends KioskOptionForm {
	private Date date;

	public DailyOffersKioskForm(Date date) {
		this.date = date;

		setTitle(I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE));
		addSubtitle(I18n.i18n("kiosk.DailyOffersKioskForm.Subtitle", "Subtitle"));
		
		// The first refresh runs after the title and subtitle are set, since refresh touches only
		// the option grid.
		refresh();
	}
	
	private void refresh() {
		// Clearing first lets refresh run again after a registration changes without duplicating
		// buttons.
		clearOptions();
		Session session = HibernateUtils.createSession();
		try {
			List<DailyOffer> list = session
				.createQuery("FROM DailyOffer WHERE date = :date "
						+ "AND organizationUnit = :orgUnit ORDER BY type.sortIndex")
				.setParameter("date", date)
				.setParameter("orgUnit", Party.currentOrganizationUnit())
				.list();
			
			for (DailyOffer dailyOffer : list) {
				// One session serves the query and every registration lookup for the button texts,
				// and it is closed once all buttons exist.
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
		StringBuilder sbuf =
				new StringBuilder("<html><center><b><font size=+1>" + dailyOffer.getType().getName()
					+ "</font></b><br><br>");
		
		Registration registration = RegistrationManager.getRegistration(
				Party.currentOrganizationUnit(), dailyOffer.getType(), User.currentUser().getParty(), date, session);
		// Three texts are possible: not registered, registered without a chosen dish, or
		// registered with a dish followed by its components from the bill of materials valid on
		// the offer date.
		if (registration == null) {
			sbuf.append("<font color=gray>Niste prijavljeni.</font>");
		} else {
			CatalogProduct catalogProduct = registration.getCatalogProduct();
			if (catalogProduct == null) {
				sbuf.append("Prijavljeni ste,<br>vendar jedi niste izbrali");				
			} else {
				sbuf.append("Prijavljeni ste na:<br>");
				
				sbuf.append(catalogProduct.getName() + ":<br>");
				
				BillOfMaterialSnapshot billOfMaterial = catalogProduct.getProductType()
						.getBillOfMaterialSnapshot(dailyOffer.getDate());
				for (BillOfMaterialLine billOfMaterialLine : billOfMaterial.getComponents()) {
					sbuf.append("- " + billOfMaterialLine.getProductType().getName() + "<br>");
				}
			}
		}
		return sbuf.toString();
	}
	
	private class ButtonActionListener implements ActionListener {
		
		private final DailyOffer dailyOffer;

		public ButtonActionListener(DailyOffer dailyOffer) {
			this.dailyOffer = dailyOffer;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DailyOfferKioskForm dailyOfferForm = new DailyOfferKioskForm();
			// The offer comes from a session that is already closed; setDailyOffer reloads it in
			// its own session.
			dailyOfferForm.setDailyOffer(dailyOffer);
			dailyOfferForm.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					refresh();
					// Re-firing lets DaysKioskForm refresh its per-day summary as well.
					fireActionPerformed("Updated");
				}
			});
			JStackPanel.push(DailyOffersKioskForm.this, dailyOfferForm);
		}
	}
}
