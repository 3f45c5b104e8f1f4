/*
 * Looks for bank statement settings whose account number still holds the placeholder
 * INVALID_BANK_ACCOUNT_NUMBER and, if any exist, warns the user with a yes/no dialog. It opens its
 * own Hibernate session for the query and closes it on every path.
 */
package si.quasara.blagajna.common.util;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

public class BankAccountChecker
{
    /**
     * Placeholder account number marking an account whose real number was never entered;
     * performChecks searches for exactly this string.
     */
    public static final String INVALID_BANK_ACCOUNT_NUMBER = "#####";

    /**
     * Perform checks and ask the user if settings should be done now
     */
    public static void performChecks()
    {
        Session session = HibernateUtils.createSession();
        try
        {
            List<BankStatementSettings> bankAccounds = session.createQuery("FROM BankStatementSettings WHERE number = :invalid")
                    .setString("invalid", INVALID_BANK_ACCOUNT_NUMBER).list();
            // With no flagged accounts there is nothing to report, so no dialog is shown.
            if (bankAccounds.isEmpty())
            {
                return;
            }
            // The dialog is shown while the session is still open; the finally block closes the
            // session whichever way the user answers.
            if (MgOptionPane.showConfirmDialog(null,
                    I18n.i18n("BankAccountChecker.ConfirmMessage",
                            "There are bank accounts with incorrect numbers that will not function properly until this is fixed. Would you like to so do now?"),
                    I18n.i18n("BankAccountChecker.ConfirmTitle", "Incorrect settings"),
                    MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE)
                    == MgOptionPaneAnswer.YES)
            {
                //TODO refresh settings
                return;
            }
        }
        finally
        {
            session.close();
        }
    }
}
