/*
 * Re-signs the current workstation's most recent invoice for Austrian fiscalisation, but only when
 * that invoice has no tax reference yet. run makes a test signature, loads and checks the last
 * invoice, stores a new JWS signature as its tax reference, then commits. Any exception rolls the
 * transaction back and is kept in a field. performAfterCompletion reads that field to show a
 * success or warning dialog, so it must be called after run on the same instance.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.aut.AutFiscalisationHelper;
import si.quasara.fiscalisation.aut.AutFiscalisationManager;

public class AutResignLastInvoiceFix extends AbstractDbFix {

	private static final Logger LOG = Logger.getLogger(AutResignLastInvoiceFix.class);
	
	/**
	 * Holds the failure from the last run, or null after success. Its message is shown in the
	 * warning dialog.
	 */
	private Exception exception;

	@Override
	public String getDescription() {
		return I18n.i18n("AutResignInvoiceFix.Name", "Fisc. Austria - Re-sign last invoice");
	}

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		Transaction tx = session.beginTransaction();
		try {
			// The test signature comes before any database read. If it throws, nothing has been
			// changed and the catch rolls back.
			makeTestSignature();
			Invoice lastInvoice = findLastInvoice(session);
			validate(lastInvoice);
			resign(session, lastInvoice);
			lastInvoice.save(session, true);
			tx.commit();
			LOG.info("Resigning commited to database.");
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
			tx.rollback();
		} finally {
			session.close();
		}
	}

	/**
	 * Each rejection throws, so run rolls back and the message reaches the user through
	 * performAfterCompletion.
	 */
	private void validate(Invoice lastInvoice) {
		if (lastInvoice == null) {
			throw new IllegalArgumentException("This workstation has not issued any invoices yet.");
		}
		String taxReference = lastInvoice.getTaxReference();
		if (!StringUtils.isEmptyOrNull(taxReference)) {
			throw new IllegalArgumentException("Invoice already signed, so there is nothing to do.");
		}
	}

	@Override
	public void performAfterCompletion() {
		if (exception == null) {
			MgOptionPane.showConfirmDialog(
					null, 
					"Invoice re-signed.", 
					"Info", 
					MgOptionPane.OptionType.OK_OPTION, 
					MgOptionPane.MessageType.INFORMATION_MESSAGE
				);
		} else {
			MgOptionPane.showConfirmDialog(
					null, 
					"Fix failed or not needed.\n" + exception.getMessage(), 
					"Info", 
					MgOptionPane.OptionType.OK_OPTION, 
					MgOptionPane.MessageType.WARNING_MESSAGE
				);
		}
	}
	
	private void makeTestSignature() {
		AutFiscalisationHelper.makeTestSignature("123456");
	}

	private void resign(Session session, Invoice lastInvoice) {
		LOG.info("Resigning invoice "+lastInvoice.getNumber().getFullNumber());
		LOG.info("Data to be signed: "+lastInvoice.getProtectedTaxReference());
		// The cast requires the factory to hold the Austrian manager. Any other manager causes a
		// ClassCastException, which run catches and rolls back.
		AutFiscalisationManager fiscManager = (AutFiscalisationManager) FiscalisationManagerFactory.getInstance();
		String jwsSignature = fiscManager.getJwsSignature(lastInvoice);
		LOG.info("Generated JWS signature: "+jwsSignature);
		// Once this value is committed, validate rejects the same invoice on a later run as
		// already signed.
		lastInvoice.setTaxReference(jwsSignature);
	}

	private Invoice findLastInvoice(Session session) {
		InvoiceDAO dao = InvoiceDAO.getInstance(session);
		return dao.findLast(Workstation.currentWorkstation());
	}

}
