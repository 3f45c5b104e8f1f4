/*
 * Chooses which Bankart terminals this workstation may operate. The no-argument getTerminal
 * requires exactly one terminal on the current workstation. The TID lookup tries the current
 * workstation first, then searches the organization unit's other workstations. It returns a
 * terminal found there only in the Android service case; otherwise it names the workstation to
 * use. getAllManageableTerminals collects terminals for management and adds Android workstations'
 * terminals when running as the Android service.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminals;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class TerminalProvider {
	/**
	 * Logs under the BankartPlugin category, and every BankartTerminal created here is given this
	 * logger.
	 */
	private static final Logger LOG = Logger.getLogger(BankartPlugin.class);
	
	public static BankartTerminal getTerminal() {
		PaymentTerminals availablePaymentTerminals = Workstation.currentWorkstation().getAvailablePaymentTerminals();
		Set<PaymentTerminal> terminals = availablePaymentTerminals.getTerminals();

		// No terminal gives a translated configuration message. More than one gives a fixed
		// message, because the no-argument lookup cannot choose between them.
		if (terminals.isEmpty()) {
			throw new UserException(I18n.i18n("BankartPlugin.TerminalNotSet", 
					"Please configure POS payment terminal for this workstation."));
		} if (terminals.size() > 1) {
			throw new UserException("Only one Bankart terminal for one workstation is supported.");
		}

		PaymentTerminal paymentTerminal = terminals.iterator().next();
		return new BankartTerminal(paymentTerminal, LOG);
	}

	public static BankartTerminal getTerminal(String terminalId, Session session) {
		// With a null or empty TID, the lookup falls back to the single terminal of this
		// workstation.
		if (StringUtils.isEmptyOrNull(terminalId)) {
			return getTerminal();
		}

		for (PaymentTerminal paymentTerminal : Workstation.currentWorkstation().getAvailablePaymentTerminals().getTerminals()) {
			if (paymentTerminal.getId().equals(terminalId)) {
				return new BankartTerminal(paymentTerminal, LOG);
			}
		}

		// Holds the last non-deleted workstation found owning the terminal, used only in the error
		// message that names where to act.
		Workstation workstationWithTerminal = null;
		for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
			if (workstation.isDeleted()) {
				continue;
			}
			for (PaymentTerminal paymentTerminal : workstation.getAvailablePaymentTerminals().getTerminals()) {
				if (paymentTerminal.getId().equals(terminalId)) {
					workstationWithTerminal = workstation;
					// A terminal of another workstation is returned only in the Android service
					// and only when that workstation is of the Android type. In every other case
					// the search goes on and ends in an exception.
					if (Application.isAndroidService() && workstation.getWorkstationType() == WorkstationType.ANDROID) {
						return new BankartTerminal(paymentTerminal, LOG);
					}
				}				
			}
		}

		if (workstationWithTerminal != null) {
			throw new UserException(I18n.i18n("TerminalProvider.CanOperateWithTerminalOnThisWorkstation", 
					"Can not operate with terminal on this workstation.\nPlease perform desired action on workstation {0}.",
					new Object[] {workstationWithTerminal.getName()}));
		}
		
		// Reached when no non-deleted workstation of the organization unit has a terminal with
		// this TID.
		throw new UserException("Can not find terminal with TID " + terminalId + " on which payment was processed.");
	}
	
	public static Set<BankartTerminal> getAllManageableTerminals(Workstation workstation, Session session) {
		// A set, so a terminal met on more than one workstation is kept once, as far as
		// BankartTerminal's equality allows.
		Set<BankartTerminal> terminals = new HashSet<BankartTerminal>();
		addPaymentTerminals(workstation, terminals);
		
		if (Application.isAndroidService()) {
			for (Workstation workstation2 : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
				// Deleted and non-Android workstations are skipped. The given workstation's own
				// terminals were already added above, whatever its type.
				if (workstation2.isDeleted() || workstation2.getWorkstationType() != WorkstationType.ANDROID) {
					continue;
				}
				addPaymentTerminals(workstation2, terminals);
			}
		}
		
		return terminals;
	}
	
	private static void addPaymentTerminals(Workstation workstation, Set<BankartTerminal> terminals) {
		for (PaymentTerminal paymentTerminal : workstation.getAvailablePaymentTerminals().getTerminals()) {
			terminals.add(new BankartTerminal(paymentTerminal, LOG));
		}
	}
}
