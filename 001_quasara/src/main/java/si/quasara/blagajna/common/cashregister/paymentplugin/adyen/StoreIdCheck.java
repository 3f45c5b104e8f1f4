/*
 * Checks that each payment terminal reports the same Adyen store ID as the one configured for the
 * organization unit, caching the result per terminal ID so a terminal that once matched is not
 * asked again. check(terminal, api) requests a diagnosis unless the cache holds true, and
 * check(terminal, diagnosis) updates the cache and throws StoreIdMismatchException whenever the
 * cached value is false. A mismatch is broadcast, and the listener registered in the constructor
 * marks the terminal false when such an event comes from elsewhere.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.adyen.terminal.AdyenApi;
import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.common.ServiceIdGenerator;
import si.quasara.adyen.terminal.common.StringUtils;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.common.hibernate.HibernateUtils;

public class StoreIdCheck {

    private static final Logger LOG = Logger.getLogger(StoreIdCheck.class);

    /**
     * Terminal ID to last match result; a missing key means the terminal has not been checked yet.
     */
    private Map<String, Boolean> statuses = Collections.synchronizedMap(new HashMap<>());
    /**
     * Store ID from each terminal's last OK diagnosis, shown in the mismatch exception; an empty
     * string stands in when none is recorded.
     */
    private Map<String, String> storeIdByTerminalId = Collections.synchronizedMap(new HashMap<>());
    private static StoreIdCheck instance;

    public static synchronized StoreIdCheck getInstance() {
        if(instance == null)
            instance = new StoreIdCheck();
        return instance;
    }

    private StoreIdCheck() {
        BroadcastingSystem.getInstance().addListener(event -> {
            // Events this process sent are skipped, since invalidate has already set the local
            // entry.
            if(event.isMine())
                return;
            if(event.getType() == BroadcastEventType.TERMINAL_STORE_ID_INVALIDATED) {
                String terminalId = (String)event.getData();
                statuses.put(terminalId, false);
            }
        });
    }

    /**
     * Marks the terminal unmatched locally, then broadcasts its ID in a short-lived session closed
     * in finally, so the next check asks the terminal again.
     */
    public synchronized void invalidate(PaymentTerminal paymentTerminal) {
        String terminalId = paymentTerminal.getTerminalId();
        statuses.put(terminalId, false);
        Session session = HibernateUtils.createSession();
        try {
            BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.TERMINAL_STORE_ID_INVALIDATED, terminalId);
        } finally {
            session.close();
        }
    }

    public synchronized void check(PaymentTerminal paymentTerminal) throws AdyenApiException, StoreIdMismatchException {
        check(paymentTerminal, new AdyenTerminalApi(paymentTerminal));
    }

    public synchronized void check(PaymentTerminal paymentTerminal, AdyenApi api) throws AdyenApiException, StoreIdMismatchException {
        String terminalId = paymentTerminal.getTerminalId();
        // A cached true passes a null diagnosis, so the next call only rereads the cache; false or
        // no entry costs a new diagnosis request with a fresh service ID.
        if(statuses.containsKey(terminalId) && statuses.get(terminalId))
            check(paymentTerminal, (Diagnosis)null);
        else
            check(paymentTerminal, api.getDiagnosis(new ServiceIdGenerator().generate()));
    }

    public synchronized void check(PaymentTerminal paymentTerminal, Diagnosis diagnosis) throws AdyenApiException, StoreIdMismatchException {
        String terminalId = paymentTerminal.getTerminalId();
        String expectedStoreId = StringUtils.emptyIfNull(OrganizationUnitSettings.getInstance().getAdyenStoreId());
        if(diagnosis != null) {
            statuses.put(terminalId, isStoreIdMatched(paymentTerminal, expectedStoreId, diagnosis));
            LOG.info(terminalId + " battery status: " + diagnosis.getBatteryLevelPercentage() + "%, global status: " + diagnosis.getGlobalStatus() + ", communications OK: " + diagnosis.isCommunicationOk() + ", printer status: " + diagnosis.getPrinterStatus());
        }
        // The cached value decides, whether just written or left from earlier; with a null
        // diagnosis the entry must already exist, as check(terminal, api) ensures.
        if(!statuses.get(terminalId))
            throw new StoreIdMismatchException(
                    "Vneseni Adyen Store ID:\n" + expectedStoreId + "\n" +
                    "se ne ujema s Store ID-jem, ki je nastavljen na terminal:\n" + StringUtils.emptyIfNull(storeIdByTerminalId.get(terminalId)),
                    expectedStoreId,
                    StringUtils.emptyIfNull(storeIdByTerminalId.get(terminalId)));
    }

    /**
     * Ignores the cache and always fetches a fresh diagnosis, so a terminal cached as matching is
     * compared again.
     */
    public synchronized void forcedCheck(PaymentTerminal paymentTerminal) throws AdyenApiException, StoreIdMismatchException {
        AdyenTerminalApi api = new AdyenTerminalApi(paymentTerminal);
        check(paymentTerminal, api.getDiagnosis(ServiceIdGenerator.getInstance().generate()));
    }

    /**
     * On an OK response, records the terminal's store ID and compares it exactly with the expected
     * one; a mismatch also calls invalidate, which can enter because both methods hold the same
     * monitor. Any other status throws AdyenApiException built from the error condition and
     * message, so the cache entry stays as it was.
     */
    private boolean isStoreIdMatched(PaymentTerminal paymentTerminal, String expectedStoreId, Diagnosis diagnosis) throws AdyenApiException {
        String terminalId = paymentTerminal.getTerminalId();
        LOG.info("Checking Store ID on terminal " + terminalId + " ...");
        if(diagnosis.getResponseStatus() == Status.OK) {
            String terminalStoreId = diagnosis.getStoreId();
            storeIdByTerminalId.put(terminalId, terminalStoreId);
            boolean matches = terminalStoreId.equals(expectedStoreId);
            if(matches)
                LOG.info("Checking Store ID matches the one on terminal.");
            else {
                LOG.info("Checking Store ID DOES NOT MATCH the one on terminal.");
                invalidate(paymentTerminal);
            }
            return matches;
        } else {
            throw new AdyenApiException(diagnosis.getErrorCondition() + " - " + diagnosis.getErrorMessage(), new RuntimeException());
        }
    }
}
