/*
 * Shows a read-only text area with weight scale certification details when the scale is enabled,
 * followed by the database system info and the Postgres version. A nested listener can set the
 * operating system date and time from a date-time chooser, after user, input, confirmation and
 * payment checks, and then exits the application.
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
import si.quasara.wightscale.validation.LibraryChecksumValidator;

public class SystemInfoDialog extends MgDialog {


	public SystemInfoDialog(JComponent parent) {
		super(parent,
			  I18n.i18n("SystemInfoDialog.SystemInfo.Text", "System info"), true);

		setDefaultCloseOperation(CloseOperation.DISPOSE_ON_CLOSE);

		// The scale section either ends with a blank line or is empty, so the database info
		// follows directly.
		String text = getWeightScaleLibraryChecksum()
			+ DatabaseUtils.getSystemInfo() + "\n"
			+ I18n.i18n("AboutForm.PostgresVersionText", "Postgres version {0}",
						new Object[]{HibernateUtils.getPostgresVersion()});

		MgTextArea ipsTextArea = new MgTextArea(text, 0, 40);
		ipsTextArea.setEditable(false);

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.add(ipsTextArea);

		setContentPane(panel);
		pack();
		setSizeAndPositionSaveable(false);
	}

	/**
	 * Returns an empty string when the weight scale is disabled; otherwise returns four labelled
	 * lines, with the library checksum computed afresh on each call.
	 */
	private String getWeightScaleLibraryChecksum() {
		if (!WeightScale.isEnabled()) {
			return "";
		}
		return I18n.i18n("SystemInfoDialog.WeightScaleLibraryChecksum", "Weight scale library checksum: {0}", new Object[]{LibraryChecksumValidator.getInstance().calculateChecksum()}) + "\n"
			+ I18n.i18n("SystemInfoDialog.WeightScaleCertificateNumber", "Weight scale certificate number: {0}", new Object[]{"SI 21-05EC-005 NAWI"}) + "\n"
			+ I18n.i18n("SystemInfoDialog.WeightScaleSoftwareProvider", "Software provider: {0}", new Object[]{"Examplesoft d.o.o., Example Street 1, 1000 Example City"}) + "\n"
			+ I18n.i18n("SystemInfoDialog.WeightScaleSoftwareType", "Software type: {0}", new Object[]{"Program Examplesoft Advantik"}) + "\n\n";
	}

	private static class SetDateTimeActionListener implements ActionListener {

		private final JDateTimeChooser timeChooser;

		public SetDateTimeActionListener(JDateTimeChooser timeChooser) {
			this.timeChooser = timeChooser;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			User currentUser = User.currentUser();
			// Only a hardcoded user may change the clock; anyone else gets a BusinessException.
			if (!currentUser.isHardcoded()) {
				throw new BusinessException(I18n.i18n("SystemInfoDialog.NoPrivilegeToSetDateAndTime.Text", "You don't have privilege to set date and time"));
			}

			Date timestamp = timeChooser.getDate();
			// A cleared chooser yields null and is rejected before any confirmation is asked.
			if (timestamp == null) {
				throw new UserException(I18n.i18n("SystemInfoDialog.EnterDateAndTime.Text", "Please enter the date and time!"));
			}

			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog((JComponent) e.getSource(),
				I18n.i18n("SystemInfoDialog.ConfirmDateAndTimeChange.Text", "Are you sure you want to change the system date/time?\n(Advantik will restart!)"),
				I18n.i18n("SystemInfoDialog.Confirmation.Title", "Confirmation"),
				MgOptionPane.OptionType.YES_NO_OPTION);

			// Nothing changes unless the user answers YES, and the pending payment check runs only
			// after that confirmation.
			if (answer == MgOptionPaneAnswer.YES) {
				// Check if there are pending bankart payment tasks
				if (!BankartTaskExecutor.getInstance().isEmpty()) {
					throw new UserException("BankartTaskExecutor.NotEmpty",
						"Bankart payment tasks are in progress.\n" +
						"Please wait until they are finished.");
				}

				// Chooses by os.name prefix: "Windows 10" goes to the Windows branch, "Linux" to
				// the Linux one, and any other name such as "Mac OS X" raises a UserException.
				String operatingSystem = getOperatingSystem();
				if (operatingSystem.startsWith("Windows")) {
					setWindowsTime(timestamp);
				} else if (operatingSystem.startsWith("Linux")) {
					setLinuxTime(timestamp);
				} else {
					throw new UserException(I18n.i18n("SystemInfoDialog.UnsupportedOperatingSystem.Text", "Unsupported Operating System: ") + operatingSystem);
				}

				// Runtime.exec starts the command and returns without waiting for it, so the exit
				// follows the launch, not the command's completion.
				System.exit(0);
			}
		}

		private void setLinuxTime(Date timestamp) {
			try {
				// The pattern uses English month abbreviations so the string does not depend on
				// the default locale.
				Runtime.getRuntime().exec("date --set=\"" + new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(timestamp) + "\"");
			} catch (IOException e) {
				throw new UserException(I18n.i18n("SystemInfoDialog.CouldNotSetDate.Text", "Could not set date: ") + e);
			}
		}

		private void setWindowsTime(Date timestamp) {
			try {
				// Windows sets date and time through two separate commands; if launching the first
				// fails, the UserException stops the method before the time is attempted.
				Runtime.getRuntime().exec("cmd /C date " + new SimpleDateFormat("dd.MM.yyyy").format(timestamp));
			} catch (IOException e) {
				throw new UserException(I18n.i18n("SystemInfoDialog.CouldNotSetDate.Text", "Could not set date: ") + e);
			}
			try {
				// Only hours, minutes and seconds are passed, for example 14:07:09.
				Runtime.getRuntime().exec("cmd /C time " + new SimpleDateFormat("HH:mm:ss").format(timestamp));
			} catch (IOException e) {
				throw new UserException(I18n.i18n("SystemInfoDialog.CouldNotSetTime.Text", "Could not set time: ") + e);
			}
		}


		/**
		 * Returns the operating system name.
		 *
		 * @return the operating system name
		 *
		 */
		private String getOperatingSystem() {
			return System.getProperty("os.name");
		}
	}
}
