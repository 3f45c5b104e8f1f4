/*
 * Shows a modal, read-only text dialog with weight-scale software details, database system
 * information and the Postgres version. The weight-scale lines appear only when the scale is
 * enabled. A nested listener sets the operating-system date and time from a chooser and then ends
 * the process. It runs its checks first: the user must be hardcoded, a date must be entered, the
 * user must confirm, and no Bankart tasks may be pending.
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

import si.quasara.blagajna.common.DatabaseUtils;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.BankartTaskExecutor;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;

public class SystemInfoDialog extends MgDialog
{
    public SystemInfoDialog(JComponent owner)
    {
        super(owner, I18n.i18n("SystemInfoDialog.SystemInfo.Text", "System info"), true);
        setDefaultCloseOperation(CloseOperation.DISPOSE_ON_CLOSE);

        // The text is built in a fixed order: the scale block (possibly empty), then the database
        // info, a newline, and the Postgres version line.
        String text = getWeightScaleLibraryChecksum()
                + DatabaseUtils.getSystemInfo() + "\n" +
                I18n.i18n("AboutForm.PostgresVersionText", "Postgres version {0}", new Object[]{HibernateUtils.getPostgresVersion()});

        // Editing is turned off so the dialog only displays the collected text.
        MgTextArea ipsTextArea = new MgTextArea(text, 0 ,40);
        ipsTextArea.setEditable(false);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.add(ipsTextArea);
        setContentPane(panel);

        pack();
        setSizeAndPositionSaveable(false);
    }

    /**
     * Returns an empty string when the scale is disabled, so the text then starts directly with
     * the database info. Otherwise it returns four labelled lines followed by a blank line.
     */
    private String getWeightScaleLibraryChecksum()
    {
        if(!WeightScale.isEnabled())
            return "";
        return I18n.i18n("SystemInfoDialog.WeightScaleLibraryChecksum", "Weight scale library checksum: {0}",
                new Object[]{"8447fcee90fb1357ba7329b5ea535a12"}) + "\n"
                + I18n.i18n("SystemInfoDialog.WeightScaleCertificateNumber", "Weight scale certificate number: {0}",
                new Object[]{""}) + "\n"
                + I18n.i18n("SystemInfoDialog.WeightScaleSoftwareProvider", "Software provider: {0}",
                new Object[]{"Examplesoft"}) + "\n"
                + I18n.i18n("SystemInfoDialog.WeightScaleSoftwareType", "Software type: {0}",
                new Object[]{"Program Examplesoft Advantik"}) + "\n\n";
    }




    /**
     * Reads the chosen date from the JDateTimeChooser passed in, applies it to the
     * operating-system clock, and exits the application afterwards.
     */
    private static class SetDateTimeActionListener implements ActionListener
    {
        private final JDateTimeChooser timeChooser;

        public SetDateTimeActionListener(JDateTimeChooser timeChooser)
        {
            this.timeChooser = timeChooser;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            User currentUser = User.currentUser();
            // Only a hardcoded user may change the clock; any other user gets a BusinessException
            // before the date is even read.
            if(!currentUser.isHardcoded())
                throw new BusinessException(I18n.i18n("SystemInfoDialog.NoPrivilegeToSetDateAndTime.Text", "You don't have privilege to set date and time"));

            Date timestamp = timeChooser.getDate();
            if(timestamp == null)
                throw new UserException(I18n.i18n("SystemInfoDialog.EnterDateAndTime.Text", "Please enter the date and time!"));

            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog((JComponent)e.getSource(),
                I18n.i18n("SystemInfoDialog.ConfirmDateAndTimeChange.Text", "Are you sure you want to change the system date/time?\n(Advantik will restart!)"),
                I18n.i18n("SystemInfoDialog.Confirmation.Title", "Confirmation"), MgOptionPane.OptionType.YES_NO_OPTION);
            // Answering anything other than YES leaves the clock unchanged and keeps the
            // application running.
            if(answer == MgOptionPaneAnswer.YES)
            {
                // Pending Bankart payment tasks block the change; this is checked only after the
                // user has confirmed.
                if(!BankartTaskExecutor.getInstance().isEmpty())
                    throw new UserException("BankartTaskExecutor.NotEmpty", "Bankart payment tasks are in progress.\nPlease wait until they are finished.");

                String operatingSystem = getOperatingSystem();
                // The choice uses a prefix match on os.name, so any name starting with "Windows"
                // takes the Windows path and any starting with "Linux" the date command. Every
                // other system gets a UserException.
                if(operatingSystem.startsWith("Windows"))
                    setWindowsTime(timestamp);
                else if(operatingSystem.startsWith("Linux"))
                    setLinuxTime(timestamp);
                else
                    throw new UserException(I18n.i18n("SystemInfoDialog.UnsupportedOperatingSystem.Text", "Unsupported Operating System: ") + operatingSystem);

                // Reached only when setting the time did not throw; the JVM then exits with status
                // 0.
                System.exit(0);
            }
        }

        private void setLinuxTime(final Date timestamp)
        {
            try
            {
                // Passed as separate arguments so the space-separated date stays one argument
                Runtime.getRuntime().exec(new String[]{"date", "--set="+new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(timestamp)});
            }
            catch(IOException e)
            {
                // The IOException text is appended to the localized prefix.
                throw new UserException(I18n.i18n("SystemInfoDialog.CouldNotSetDate.Text", "Could not set date: ")+e);
            }
        }

        /**
         * Runs two separate cmd invocations: date formatted as dd.MM.yyyy, then time as HH:mm:ss.
         * If starting the date command fails, the time command is never attempted.
         */
        private void setWindowsTime(final Date timestamp)
        {
            try
            {
                Runtime.getRuntime().exec("cmd /C date "+new SimpleDateFormat("dd.MM.yyyy").format(timestamp));
            } catch(IOException e)
            {
                throw new UserException(I18n.i18n("SystemInfoDialog.CouldNotSetDate.Text", "Could not set date: ")+e);
            }

            try
            {
                Runtime.getRuntime().exec("cmd /C time "+new SimpleDateFormat("HH:mm:ss").format(timestamp));
            } catch(IOException e)
            {
                throw new UserException(I18n.i18n("SystemInfoDialog.CouldNotSetTime.Text", "Could not set time: ")+e);
            }
        }

        /**
         * Returns the JVM's os.name system property, which the caller matches by prefix.
         */
        private String getOperatingSystem()
        {
            return System.getProperty("os.name");
        }

    }
}
