/*
 * Drives the till acquire flow through its real dialogs. A Swing timer plays the user, answering
 * the Yes prompt, entering the amount and confirming, while checkIfTillWasAcquired runs on the
 * event thread. Setup starts a database with a display, logs in the admin and switches tills on;
 * teardown drops the database. After the flow, the test checks the user's acquisition flag and
 * then the entered balance over all acquired tills.
 */
package si.quasara.blagajna.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.cashregister.TillAcquireForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

/**
 * A receipt that needs a till: the logged-in user answers Yes and acquires it with 100,00. The
 * dialogs need a display (as under Xvfb); where there is none, the test does not run.
 */
public class TillUtilsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_till_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
        // Tills are switched on once for the whole class, before any dialog is opened.
        OrganizationUnitSettings.getInstance().setUseTills(true);
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void theTillIsAcquiredForTheLoggedInUser() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // A one-element array lets the timer's lambda change the flag, because a local
            // captured by a lambda must be effectively final.
            boolean[] okClicked = new boolean[1];
            // Answers Yes, then OKs the acquire dialog once with the amount, and cancels it if it
            // stays open after that.
            Timer user = new Timer(300, e -> {
                for (Window window : Window.getWindows()) {
                    // Windows that are no longer showing are skipped, so a dialog that has already
                    // closed is not answered again.
                    if (!window.isShowing()) {
                        continue;
                    }
                    Component form = find(window, TillAcquireForm.class::isInstance);
                    JOkCancel okCancel = (JOkCancel) find(window, JOkCancel.class::isInstance);
                    // The Yes button is recognised by the answer stored in its client property,
                    // not by its label.
                    AbstractButton yes = (AbstractButton) find(window, c -> c instanceof AbstractButton
                            && ((AbstractButton) c).getClientProperty("MgOptionPane.Answer") == MgOptionPaneAnswer.YES);
                    // Finding the form again after OK was clicked means it stayed open, so it is
                    // cancelled to let checkIfTillWasAcquired return.
                    if (form != null && okClicked[0]) {
                        okCancel.doCancelClick();
                    } else if (form != null) {
                        ((JMoneyField) find(window, JMoneyField.class::isInstance)).setMoney(new Money(new BigDecimal("100.00")));
                        // The flag is set before the click, so a click that throws still counts as
                        // done and the next tick cancels rather than retrying.
                        okClicked[0] = true;
                        try {
                            okCancel.doOkClick();
                        } catch (RuntimeException failed) {
                            // a failing save leaves the dialog open: the next tick cancels it
                        }
                    } else if (yes != null) {
                        yes.doClick();
                    }
                }
            });
            user.start();
            try {
                TillUtils.checkIfTillWasAcquired(new JPanel());
            } finally {
                // Stopping the timer in finally keeps it from clicking in later windows if the
                // call throws.
                user.stop();
            }
            assertTrue(User.currentUser().hasAcquiredSpareChange(Party.currentOrganizationUnit()));
        });
        // compareTo is used because BigDecimal.equals would treat 100 and 100.00 as different by
        // scale; this runs after the event-thread block has finished.
        assertEquals(0, new BigDecimal("100").compareTo(TillUtils.getEnteredBalanceOfAllAcquiredTills().getAmount()));
    }
}
