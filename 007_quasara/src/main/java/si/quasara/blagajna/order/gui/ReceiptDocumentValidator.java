/*
 * Checks the dates on a receipt and throws FieldValidationException tied to the offending chooser.
 * The received date must not be later than now and must not be before the timestamp of the last
 * closed revision of the workstation's default inventory. The dispatch document date only must not
 * be later than now. An empty field passes, and the received-date checks are skipped for two
 * default-party cases.
 */
package si.quasara.blagajna.order.gui;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class ReceiptDocumentValidator {

	/**
	 * Overload that opens its own session and closes it in finally, even when validation throws.
	 */
	public static void validateDateReceived(JDateTimeChooser dateReceived) throws FieldValidationException {
		Session session = HibernateUtils.createSession();
		try {
			validateDateReceived(session, dateReceived);
		} finally {
			session.close();
		}
	}
	
	public static void validateDateReceived(Session session, JDateTimeChooser dateReceived) {
		// This returns before any database access, so empty fields and the exempt parties cost no
		// query.
		if (dateReceived.getDate() == null || Party.defaultParty().isFerlinc() || Party.defaultParty().isTrcek())
			return;		// field is empty or the default party skips this validation
		
		// validate date received cannot be later than now
		if (dateReceived.getDate().after(new Date()))
			throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.DateReceived.DateReceivedLaterThanNow",
					"Date received {0} is later than today. Please enter a different date.", new Object[] { dateReceived.getDate() }), dateReceived);
		
		
		// validate date received cannot be before the last closed inventory revision
		Inventory defaultInventory = Workstation.currentWorkstation(session).getDefaultInventory(session);
		// With no default inventory, or no closed revision, only the future-date check applies.
		if (defaultInventory != null) {
			InventoryRevision lastClosedRevison = InventoryRevisionDAO.getInstance(session).findLastClosed(defaultInventory);
			// after is strict, so a received date equal to the revision timestamp passes.
			if (lastClosedRevison != null && lastClosedRevison.getTimestamp().after(dateReceived.getDate()))
				throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.DateReceived.BeforeLastClosedRevision",
						"Date received {0} is before last closed inventory revision. Please enter a different date.", new Object[] { dateReceived.getDate() }), dateReceived);
		}
	}
	
	/**
	 * Unlike the received-date check, this one formats the date in the message as a short date and
	 * does no party or inventory checks.
	 */
	public static void validateDispatchDocumentDate(JDateChooser dispatchDocumentDate) {
		if (dispatchDocumentDate.getDate() == null)
			return;		// field is empty

		// validate dispatch document date cannot be later than now
		if (dispatchDocumentDate.getDate().after(new Date()))
			throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.DispatchDocumentDate.DateReceivedLaterThanNow",
					"Dispatch document date {0} is later than today. Please enter a different date.", 
					new Object[] { I18n.i18n(dispatchDocumentDate.getDate(), DateFormatKey.SHORT_DATE) }), dispatchDocumentDate);
	}
	
}
