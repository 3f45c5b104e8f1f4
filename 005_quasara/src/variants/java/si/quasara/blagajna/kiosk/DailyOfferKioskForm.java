/*
 * Shows one daily offer as a kiosk choice list. Each offer line becomes a button listing the
 * catalog product and the components of its bill of materials for the offer date. Pressing a
 * button registers the current user's party for that product in one transaction and prints a slip
 * that compares it with any previous registration. It then fires "Updated" and closes the form on
 * the stack. setDailyOffer must be called before the form is usable, because the constructor
 * leaves it empty.
 */
package si.quasara.blagajna.kiosk;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class DailyOfferKioskForm extends KioskOptionForm {

	private DailyOffer dailyOffer;

	public DailyOfferKioskForm() {

	}

	/**
	 * The offer is reloaded into a fresh session, so its lines, products and bill-of-material
	 * snapshots are read while that session is open. configureForm only appends, so a second call
	 * adds another subtitle and another set of buttons.
	 */
	public void setDailyOffer(DailyOffer dailyOffer) {
		Session session = HibernateUtils.createSession();
		try {
			configureForm((DailyOffer) HibernateUtils.loadInSession(session, dailyOffer));
		} finally {
			session.close();
		}
	}

	private void configureForm(DailyOffer dailyOffer) {
		this.dailyOffer = dailyOffer;
		setTitle(dailyOffer.getFullName());
		addSubtitle(I18n.i18n("kiosk.DailyOfferKioskForm.Subtitle", "Subtitle"));
		for (DailyOfferLine line : dailyOffer.getLines()) {
			MgButton button = createCatalogProductButton(line);
			button.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					Session session = HibernateUtils.createSession();
					try {
						Transaction tx = session.beginTransaction();
						
						// Read before register, so the printed slip can tell a first registration
						// from a change and show the earlier dish.
						Registration previousRegistration = RegistrationManager.getRegistration(
								Party.currentOrganizationUnit(), dailyOffer.getType(), User.currentUser().getParty(),
								dailyOffer.getDate(), session);
						
						Registration registration = RegistrationManager.register(Party.currentOrganizationUnit(),
								dailyOffer.getType(), User.currentUser().getParty(), dailyOffer.getDate(),
								line.getCatalogProduct(), session);
						// Printing happens before commit; if it throws, commit is never reached,
						// the finally block still closes the session, and no event is fired.
						printRegistration(previousRegistration, registration);
						tx.commit();
					} finally {
						session.close();
					}
					// Fired only after the session closes, so listeners such as
					// DailyOffersKioskForm refresh against the committed registration.
					fireActionPerformed("Updated");
					JStackPanel.close(DailyOfferKioskForm.this);
				}
			});
			addOption(button);
		}
	}
	
	private void printRegistration(Registration previousRegistration, Registration newRegistration) {
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		DailyOfferRegistrationPrint print = new DailyOfferRegistrationPrint(posPrinter, previousRegistration, newRegistration);
		print.printToDraftPrinter(posPrinter);
	}

	private MgButton createCatalogProductButton(DailyOfferLine line) {
		CatalogProduct catalogProduct = line.getCatalogProduct();
		StringBuilder sbuf = new StringBuilder(
				"<html><center><b><font size=+1>" + catalogProduct.getName() + "</b><br><br>");
		BillOfMaterialSnapshot billOfMaterial = catalogProduct.getProductType()
				.getBillOfMaterialSnapshot(dailyOffer.getDate());
		for (BillOfMaterialLine billOfMaterialLine : billOfMaterial.getComponents()) {
			sbuf.append("- " + billOfMaterialLine.getProductType().getName() + "<br>");
		}
		MgButton button = new MgButton(sbuf.toString());
		button.setFont(button.getFont().deriveFont(Font.PLAIN));
		return button;
	}

	private MgButton createUnregisterButton() {
		MgButton button = new MgButton("<html><center><b><font size=+1>Odjavi me</font></b><br>"
				+ "(ni\u010d ne bom jedel)");
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();
					RegistrationManager.unregister(Party.currentOrganizationUnit(), dailyOffer.getType(),
							User.currentUser().getParty(), dailyOffer.getDate(), session);
					tx.commit();
				} finally {
					session.close();
				}
				fireActionPerformed("Updated");
				JStackPanel.close(DailyOfferKioskForm.this);
			}
		});
		return button;
	}

}
