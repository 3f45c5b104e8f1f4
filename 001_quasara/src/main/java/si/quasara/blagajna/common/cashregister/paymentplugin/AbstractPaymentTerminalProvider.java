/*
 * Locates payment terminals for workstations and converts them to the plugin's terminal type T
 * through convert. Lookups start from the current workstation, which must have exactly one
 * terminal. A lookup by terminal id widens to every non-deleted workstation of the current
 * organization unit. Whether a terminal on another workstation may be used depends on Adyen
 * integration and on running as the Android service with an ANDROID workstation.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public abstract class AbstractPaymentTerminalProvider<T> implements PaymentTerminalProvider<T> {

    @Override
    public T getTerminal() {
        return getTerminal(Workstation.currentWorkstation());
    }

    @Override
    public T getTerminal(Workstation workstation) {
        return getTerminal(workstation.getPaymentTerminals());
    }

    /**
     * Requires exactly one terminal. None raises a localized UserException asking for
     * configuration, and more than one raises a UserException saying only one is supported.
     */
    private T getTerminal(List<PaymentTerminal> paymentTerminals) {
        if (paymentTerminals.isEmpty()) {
            throw new UserException(I18n.i18n("PaymentTerminal.NotSet", "Please configure POS payment terminal for this workstation."));
        }
        if (paymentTerminals.size() > 1) {
            throw new UserException("Only one POS payment terminal for one workstation is supported.");
        }
        PaymentTerminal paymentTerminal = paymentTerminals.iterator().next();
        return convert(paymentTerminal);
    }

    @Override
    public T getTerminal(String terminalId, Session session) throws TerminalNotFoundException {
        // A null or empty id falls back to the current workstation's single terminal, including
        // its errors.
        if (StringUtils.isEmptyOrNull(terminalId)) {
            return getTerminal();
        }
        // The current workstation's terminals are checked first, so a match there never meets the
        // cross-workstation rules.
        for (PaymentTerminal paymentTerminal : Workstation.currentWorkstation(session).getPaymentTerminals()) {
            if (paymentTerminal.getTerminalId().equals(terminalId)) {
                return convert(paymentTerminal);
            }
        }
        Workstation workstationWithTerminal = findWorkstationWithTerminal(terminalId, session);
        if (workstationWithTerminal != null) {
            // Using another workstation's terminal is refused unless Adyen integration is on, or
            // this is the Android service and that workstation is ANDROID. For example, with no
            // Adyen and no Android service, a match on workstation X raises a UserException
            // telling the user to act on X.
            if (!OrganizationUnitSettings.getInstance().isIntegratedWithAdyen()
                    && (!Application.isAndroidService() || workstationWithTerminal.getWorkstationType() != WorkstationType.ANDROID)) {
                throw new UserException(I18n.i18n("TerminalProvider.CanOperateWithTerminalOnThisWorkstation",
                        "Can not operate with terminal on this workstation.\nPlease perform desired action on workstation {0}.",
                        new Object[]{workstationWithTerminal.getName()}));
            }
            // Only the first terminal of the workstation is considered
            for (PaymentTerminal paymentTerminal : workstationWithTerminal.getPaymentTerminals()) {
                if (paymentTerminal.getTerminalId().equals(terminalId)) {
                    return convert(paymentTerminal);
                }
                throw new TerminalNotFoundException("Can not find terminal with TID " + terminalId + " on which payment was processed.");
            }
        }
        // Reached when no non-deleted workstation of the organization unit has this terminal id.
        throw new TerminalNotFoundException("Can not find terminal with TID " + terminalId + " on which payment was processed.");
    }

    /**
     * Returns the first non-deleted workstation of the current organization unit that owns a
     * terminal with this id, or null.
     */
    private Workstation findWorkstationWithTerminal(String terminalId, Session session) {
        for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
            if (workstation.isDeleted()) {
                continue;
            }
            for (PaymentTerminal paymentTerminal : workstation.getPaymentTerminals()) {
                if (paymentTerminal.getTerminalId().equals(terminalId)){
                    return workstation;
                }
            }
        }
        return null;
    }

    @Override
    public Set<T> getAllManageableTerminals(Workstation currentWorkstation, Session session) {
        Set<T> result = new HashSet<>();
        addTerminals(currentWorkstation, result);
        if (Application.isAndroidService()) {
            for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
                if (workstation.isDeleted() || workstation.getWorkstationType() != WorkstationType.ANDROID){
                    continue;
                }
                addTerminals(workstation, result);
            }
        }
        return result;
    }

    private void addTerminals(Workstation currentWorkstation, Set<T> result) {
        for (PaymentTerminal paymentTerminal : currentWorkstation.getPaymentTerminals()) {
            result.add(convert(paymentTerminal));
        }
    }

    public abstract T convert(PaymentTerminal paymentTerminal);
}
