/*
 * Shows this machine's network addresses and the database host, name and versions in a read-only
 * text area, and lets a user apply a chosen date and time to the operating system clock. The
 * button requires Privilege.CHANGE_WORKSTATION, and its listener adds a hardcoded-user check and a
 * confirmation. It then picks a Windows or Linux command from os.name and exits the JVM once the
 * command succeeds.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DbInfo;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.NetworkUtils;

public class SystemInfoDialog extends MgDialog {

    public SystemInfoDialog(JComponent owner) {
        super(owner, "System info", true);

        setDefaultCloseOperation(CloseOperation.DISPOSE_ON_CLOSE);
        JDateTimeChooser timeChooser = new JDateTimeChooser();
        timeChooser.setDate(new Date());
        MgButton setDateTimeButton = new MgButton(I18n.widgetI18n("SystemInfoDialog.SetDateAndTimeButton",
                "Set date/time"), Privilege.CHANGE_WORKSTATION);
        // The listener keeps the chooser itself rather than a date, so it reads whatever date is
        // entered at click time.
        setDateTimeButton.addActionListener(new SetDateTimeActionListener(timeChooser));
        JPanel timePanel = new JPanel(new BorderLayout(5, 5));
        timePanel.add(timeChooser);
        timePanel.add(setDateTimeButton, BorderLayout.EAST);
        // The text is built once, when the dialog is constructed, so it is not refreshed while the
        // dialog stays open.
        String text = //
                NetworkUtils.getFormattedInet4Addresses() + "\n"
                        + I18n.i18n("AboutForm.DatabaseHostname", "Database hostname: {0}",
                                AdvantikDatabaseUtils.getDatabaseHostname()) + "\n"
                        + I18n.i18n("AboutForm.DatabaseName", "Database name: {0}",
                                AdvantikDatabaseUtils.getDatabaseName()) + "\n"
                        + I18n.i18n("AboutForm.DatabaseVersionText", "Database version {0}",
                                DbInfo.getSupportedDbVersion()) + "\n"
                        + I18n.i18n("AboutForm.PostgresVersionText", "Postgres version {0}",
                                HibernateUtils.getPostgresVersion());
        MgTextArea ipsTextArea = new MgTextArea(text, 0, 40);
        ipsTextArea.setEditable(false);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.add(new LeftAlignedPanel(timePanel), BorderLayout.NORTH);
        panel.add(ipsTextArea);
        setContentPane(panel);
        pack();
        setSizeAndPositionSaveable(false);
    }

    /**
     * Runs on the button press. Any exception it throws stops the sequence before the clock is
     * touched or the JVM exits.
     */
    private static class SetDateTimeActionListener implements ActionListener {
        private final JDateTimeChooser timeChooser;

        public SetDateTimeActionListener(JDateTimeChooser timeChooser) {
            this.timeChooser = timeChooser;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            User currentUser = User.currentUser();
            // Holding the button's privilege is not enough. A user who is not hardcoded is
            // rejected before the date is even read.
            if (!currentUser.isHardcoded()) {
                throw new BusinessException("You don't have privilege to set date and time.");
            }

            Date timestamp = timeChooser.getDate();
            // The chooser returns null when its field is empty.
            if (timestamp == null) {
                throw new UserException("Please enter the date and time!");
            }
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    (JComponent) e.getSource(),
                    "Are you sure you want to change the system date/time?\n(Advantik will restart!)",
                    "Confirmation", MgOptionPane.OptionType.YES_NO_OPTION);
            // Any answer other than YES leaves the clock and the running application unchanged.
            if (answer == MgOptionPaneAnswer.YES) {
                String operatingSystem = getOperatingSystem();
                // Matched by prefix, so values such as "Windows 10" or "Linux" qualify. Any other
                // system name, such as "Mac OS X", reaches the else branch.
                if (operatingSystem.startsWith("Windows")) {
                    setWindowsTime(timestamp);
                } else if (operatingSystem.startsWith("Linux")) {
                    setLinuxTime(timestamp);
                } else {
                    throw new UserException("Unsupported Operating System: " + operatingSystem);
                }
                // Reached only when the set method returned without throwing, and then the process
                // exits with status 0.
                System.exit(0);
            }
        }

        /**
         * Runs date --set with a value such as "07 Jan 2021 09:05:00". Locale.ENGLISH keeps the
         * month abbreviation in English whatever the default locale is, so date can parse it.
         */
        private void setLinuxTime(Date timestamp) {
            try {
                // Passed as one argument, since the formatted date contains spaces
                Process process = Runtime.getRuntime().exec(new String[] {
                        "date",
                        "--set="
                                + new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH)
                                        .format(timestamp) });
                // Waits for the command, so a non-zero status can be reported before the caller
                // exits the JVM.
                int exitStatus = process.waitFor();
                if (exitStatus != 0) {
                    throw new UserException("Could not set date: exit status " + exitStatus);
                }
            } catch (IOException e) {
                throw new UserException("Could not set date: " + e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which InterruptedException clears, so code further
                // up can still see the interruption.
                Thread.currentThread().interrupt();
                throw new UserException("Could not set date: " + e);
            }
        }

        /**
         * Sets the date and the time as two separate cmd commands, in the numeric forms dd.MM.yyyy
         * and HH:mm:ss. Only a failure to start either process raises a UserException.
         */
        private void setWindowsTime(Date timestamp) {
            try {
                Runtime.getRuntime().exec(
                        "cmd /C date " + new SimpleDateFormat("dd.MM.yyyy").format(timestamp));
            } catch (IOException e) {
                throw new UserException("Could not set date: " + e);
            }
            try {
                Runtime.getRuntime().exec(
                        "cmd /C time " + new SimpleDateFormat("HH:mm:ss").format(timestamp));
            } catch (IOException e) {
                throw new UserException("Could not set time: " + e);
            }
        }

        private String getOperatingSystem() {
            return System.getProperty("os.name");
        }
    }
}
