/*
 * Starts outgoing calls and listens for incoming ones through VoipUtils and VoipManager, using
 * numbers read from Configuration. It also finds parties whose stored phone number matches a
 * caller ID through Hibernate. VoIP counts as enabled only when the voip.localNumber property is
 * set, and init then registers a CallCenterVoipListener on the manager for that local number. The
 * one-argument initiateCall uses the local number as the caller, prepends the configured prefix to
 * the dialled number and chooses the caller ID shown to the other side.
 */
package si.quasara.blagajna.common.util;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.TimeoutException;
import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.mainwindow.CallCenterVoipListener;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.voip.VoipCall;
import si.quasara.common.voip.VoipManager;
import si.quasara.common.voip.VoipUtils;

public class AdvantikVoipUtils
{
    public static final Logger LOG = Logger.getLogger(AdvantikVoipUtils.class);

    public static VoipCall initiateCall(String calledNumber)
            throws IOException, AuthenticationFailedException, TimeoutException
    {
        // Example: with the default prefix "0" and calledNumber "41123456", the call goes to
        // "041123456" from the configured local number.
        return initiateCall(getLocalNumber(), getCalledNumberPrefix() + calledNumber, getOutgoingCallerIdNumber());
    }

    private static String getLocalNumber()
    {
        return Configuration.getProperty("voip.localNumber");
    }

    private static String getCalledNumberPrefix()
    {
        return Configuration.getProperty("voip.calledNumberPrefix", "0");
    }

    private static String getOutgoingCallerIdNumber()
    {
        String number = Configuration.getProperty("voip.outgoingCallerIdNumber");
        // An unset or empty voip.outgoingCallerIdNumber falls back to the local number, so calls
        // still carry a caller ID.
        return number != null && !number.isEmpty() ? number : getLocalNumber();
    }

    public static VoipCall initiateCall(String callerNumber, String calledNumber, String outgoingCallerIdNumber) throws IOException, AuthenticationFailedException, TimeoutException
    {
        return VoipUtils.initiateCall(callerNumber, calledNumber, outgoingCallerIdNumber);
    }

    public static boolean isVoipEnabled()
    {
        // Only presence is checked, so a non-null empty local number still counts as enabled.
        return getLocalNumber() != null;
    }

    public static VoipManager getManager()
    {
        return VoipManager.getInstance(getLocalNumber());
    }

    public static List<Party> findPartiesWithPhoneNumber(String callerId, Session session)
    {
        // Each "+" is replaced by "00", so "+38641123456" becomes "0038641123456". The result must
        // equal a phone number's searchSafeValue exactly for its party to be returned.
        return session.createQuery("SELECT p FROM Party p JOIN p.phoneNumbers pn WHERE pn.searchSafeValue = :number")
                .setParameter("number", callerId.replace("+", "00")).list();
    }

    public static void init()
    {
        if (isVoipEnabled())
        {
            // Any failure while registering the listener is logged and shown to the user instead
            // of propagating, so startup continues without VoIP.
            try
            {
                getManager().addListener(new CallCenterVoipListener());
            }
            catch (Exception e)
            {
                LOG.warn("VOIP initialization failed", e);
                UserExceptionDialog.showError("VOIP inicializacija ni uspela. VOIP funkcionalnost ne bo omogočena!");
            }
        }
    }
}
