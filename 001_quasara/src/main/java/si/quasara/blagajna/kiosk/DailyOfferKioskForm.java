/*
 * Kiosk screen offering the dishes of one daily offer as buttons. setDailyOffer must be called
 * first: it reloads the offer in a short session and builds one button per offer line. A click
 * registers the current user for that offer's type and date in the current organization unit, and
 * prints a slip showing the old and new meal. It then commits, fires "Updated" to listeners and
 * closes the form from the JStackPanel. Each click uses its own session and transaction.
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
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class DailyOfferKioskForm extends KioskOptionForm {

	/**
	 * Set by configureForm before any button is built. It is read by createCatalogProductButton
	 * for the offer date and by the click handlers for the type and date.
	 */
	private DailyOffer dailyOffer;

	public void setDailyOffer(DailyOffer dailyOffer) {
		// The given offer is loaded into a fresh session so its lines, products and bills of
		// material can be walked while the buttons are built. The session is closed in finally
		// even if configuration throws.
		Session session = HibernateUtils.createSession();
		try {
			configureForm(HibernateUtils.loadInSession(session, dailyOffer));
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
						// The existing registration is read before register is called, so the slip
						// can show the earlier meal. A null result makes the slip use its
						// new-registration heading instead of the change heading.
						MealRegistration previousMealRegistration = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), dailyOffer.getType(), User.currentUser().getParty(), dailyOffer.getDate(), session);
						MealRegistration mealRegistration = RegistrationManager.register(Party.currentOrganizationUnit(), dailyOffer.getType(), User.currentUser().getParty(), dailyOffer.getDate(), line.getCatalogProduct(), session);
						// Printing happens before the commit. If printing throws, tx.commit is
						// skipped, the session is closed without committing, and the "Updated"
						// notification below is not reached.
						printRegistration(previousMealRegistration, mealRegistration);
						tx.commit();
					} finally {
						session.close();
					}
					// Runs only after the session is closed, so listeners that refresh read
					// committed data. The form is then removed from the panel stack.
					fireActionPerformed("Updated");
					JStackPanel.close(DailyOfferKioskForm.this);
				}
			});
			addOption(button);
		}
	}

	/**
	 * The workstation's POS printer name is given both to the slip, for its layout, and to the
	 * print call as its target.
	 */
	private void printRegistration(MealRegistration previousMealRegistration, MealRegistration newMealRegistration) {
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		DailyOfferRegistrationPrint print = new DailyOfferRegistrationPrint(posPrinter, previousMealRegistration, newMealRegistration);
		print.printToDraftPrinter(posPrinter);
	}

	/**
	 * Button text is HTML: the product name in bold, then one line per component of the product's
	 * bill of materials as of the offer date. The font is set to plain so that only the parts
	 * marked bold in the HTML appear bold.
	 */
	private MgButton createCatalogProductButton(DailyOfferLine line) {
		CatalogProduct catalogProduct = line.getCatalogProduct();
		StringBuilder sbuf = new StringBuilder("<html><center><b><font size=+1>" + catalogProduct.getName() + "</b><br><br>");
		BillOfMaterialSnapshot billOfMaterial = catalogProduct.getProductType().getBillOfMaterialSnapshot(dailyOffer.getDate());
		for (BillOfMaterialLine billOfMaterialLine : billOfMaterial.getComponents()) {
			sbuf.append("- " + billOfMaterialLine.getProductType().getName() + "<br>");
		}
		MgButton button = new MgButton(sbuf.toString());
		button.setFont(button.getFont().deriveFont(Font.PLAIN));
		return button;
	}

	/**
	 * Builds a button that removes the current user's registration for this offer's type and date.
	 * It follows the same session, commit, notify and close steps as a dish button, but prints
	 * nothing.
	 */
	private MgButton createUnregisterButton() {
		MgButton button = new MgButton("<html><center><b><font size=+1>Odjavi me</font></b><br>(ni\u010d ne bom jedel)");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();
					RegistrationManager.unregister(Party.currentOrganizationUnit(), dailyOffer.getType(), User.currentUser().getParty(), dailyOffer.getDate(), session);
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
