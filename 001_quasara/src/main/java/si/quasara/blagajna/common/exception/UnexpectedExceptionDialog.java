/*
 * Shows a modal error dialog for an unexpected Throwable, with a localized summary chosen from the
 * kind of failure, an expandable stack trace plus recent-events log, and buttons to send a report,
 * upgrade, close the dialog or exit the process. The constructor builds the layout, fills the
 * texts, wires the listeners and records the packed compact size that the details toggle later
 * resizes against. Showing the dialog outside development mode immediately clicks the send button,
 * which swaps that button for a progress bar and hands the throwable, optional comment and
 * screenshot to a background submitter. Must-upgrade errors hide the technical detail and start a
 * five-second countdown on the upgrade button.
 */
package si.quasara.blagajna.common.exception;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.postgresql.util.PSQLException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.common.upgrade.UpgradeManagerListener;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.common.util.TouchScreenUtils;

public class UnexpectedExceptionDialog extends MgDialog {

    public final static Logger LOG = Logger.getLogger(UnexpectedExceptionDialog.class);

    /**
     * Root of the layout, made the dialog's content pane; grid rows are summary (0), buttons (1)
     * and details (2).
     */
    private JPanel mainPanel;

    private JTextArea summaryTextArea;
    private MgButton detailsButton;
    private MgButton sendButton;
    private JScrollPane detailsScrollPane;
    private JTextArea detailsTextArea;
    private Throwable throwable;
    /**
     * User comment sent with the report; only prompted for in development mode, so automatic sends
     * pass null here.
     */
    private String comment;
    private RenderedImage screenshotImage;
    private JPanel sendPanel;
    private AdvantikErrorReportProgressBar progressBar;

    private MgButton upgradeButton;
    private MgButton closeApplicationButton;

    private MgButton closeButton;

    /**
     * Height after the initial pack with details hidden; the details toggle sizes the dialog to
     * this height or this height plus 400.
     */
    private Dimension compactSize;

    /**
     * Stays null until the send button fires; the exit button checks it to warn about a report
     * still in flight.
     */
    private AdvantikExceptionReportSubmitter exceptionReportSubmitter;

    /**
     * Builds the dialog for one throwable; the screenshot is passed unchanged to the report
     * submitter, and the frame has no owner since null is given as parent.
     */
    public UnexpectedExceptionDialog(Throwable e, RenderedImage screenshot) {
        super(null, I18n.i18n("ExceptionDialog.Title", "Error"), true);
        $$$setupUI$$$();
        this.throwable = e;
        this.screenshotImage = screenshot;
        this.setSizeAndPositionSaveable(false);
        this.setResizable(false);
        setContentPane(mainPanel);
        // Closing by the window frame is ignored, so the dialog ends only through the exit or
        // close buttons.
        setDefaultCloseOperation(MgDialog.DO_NOTHING_ON_CLOSE);
        detailsButton.setIcon(new ArrowIcon(detailsButton, false));
        detailsScrollPane.setVisible(false);
        // Uses the same predicate as setVisible, so a visible send button and automatic sending go
        // together.
        sendButton.setVisible(maySendErrorReport(e));
        summaryTextArea.putClientProperty("Padding", Boolean.FALSE);

        closeApplicationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (exceptionReportSubmitter != null && exceptionReportSubmitter.isSendingErrorReport()) {
                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(mainPanel, I18n.i18n("ExceptionDialog.CloseApplicationWhileSendingErrorReportConfirmation", "The error report is still being sent. Do you still want to close the application?\nThis may result in the report not being sent at all!"), I18n.i18n("ExceptionDialog.Warning", "Warning"), MgOptionPane.OptionType.YES_NO_OPTION);
                    if (answer == MgOptionPaneAnswer.NO) {
                        return;
                    }
                }
                // Exits with a non-zero status; reached at once when nothing is being sent, or
                // after the user answers anything other than NO.
                System.exit(1);
            }
        });

        // True for the must-upgrade case, which replaces the technical summary, hides details and
        // triggers the automatic upgrade countdown.
        boolean error = ExceptionUtils.isMustUpgradeError(e);
        // Plain dismissal is offered only in development mode; elsewhere the only ways out are
        // exiting or upgrading.
        closeButton.setVisible(Application.isDevelopmentMode());
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        sendButton.addActionListener(new SendButtonActionListener());
        detailsButton.addActionListener(new DetailsButtonActionListener());
        // For ordinary errors the localized summary is followed by a blank line and the
        // exception's own summary; must-upgrade errors show only the localized text.
        summaryTextArea.setText(getSummaryText(e) + (error ? "" : "\n\n" + ExceptionUtils.getExceptionSummary(e)));
        // Tabs from stack traces are widened to four spaces so the details area shows indentation
        // consistently.
        detailsTextArea.setText(getExceptionDetails(e).replaceAll("\\t", "    "));
        boolean newVersionAvailable = UpgradeManager.getInstance().isNewAdvantikVersionAvailable();
        // When no newer version is known yet, a listener is registered before asking the upgrade
        // server, so a later positive answer can still enable the upgrade button; failures here
        // are only logged and the dialog still opens.
        if (!newVersionAvailable) {
            try {
                UpgradeManager.getInstance().addListener(new UpgradeManagerListener() {
                    @Override
                    public void newUpgradesAvailable(boolean newVersionAvailable) {
                        if (newVersionAvailable) {
                            upgradeButton.setEnabled(true);
                        }
                    }
                });
                UpgradeManager.getInstance().refreshFromUpgradeServer();
            } catch (Exception ex) {
                LOG.error("Cannot check for new version.", ex);
            }
        }
        upgradeButton.setEnabled(newVersionAvailable);
        upgradeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                upgradeAdvantik();
            }
        });
        if (TouchScreenUtils.isTouchScreenModeActive()) {
            TouchScreenUtils.decorate(mainPanel);
        }
        // Pins the summary area and its panel to their preferred sizes so the multi-line text is
        // not squeezed when the dialog is packed or resized.
        summaryTextArea.setMinimumSize(summaryTextArea.getPreferredSize());
        summaryTextArea.getParent().setMinimumSize(summaryTextArea.getParent().getPreferredSize());

        detailsButton.setVisible(!error);
        detailsTextArea.setVisible(!error);
        // The exit button is hidden only when an upgrade is both required and available, leaving
        // upgrade as the way forward.
        closeApplicationButton.setVisible(!error || !newVersionAvailable);

        pack();

        // Taken after pack while the details pane is still hidden, so it is the collapsed size.
        compactSize = getPreferredSize();

        setLocationRelativeTo(getOwner());
        // Raises the centred dialog by 200 pixels so that expanding by 400 leaves it centred
        // again: top moves from cy-h/2 to cy-h/2-200, and height h+400 puts the new centre at cy.
        setLocation(getLocation().x, getLocation().y - 200);
        setSizeAndPositionSaveable(false);

        if (error) {
            startAutoUpgradeThread();
        }
    }

    private void upgradeAdvantik() {
        UpgradeManager.getInstance().performAdvantikUpgrade((JComponent) getContentPane());
    }

    /**
     * Counts down from 5 on a separate thread, sleeping one second per step and posting each label
     * update to the event dispatch thread, since Swing components must be changed there; labels
     * read (5) to (1).
     */
    private void startAutoUpgradeThread() {
        new Thread() {
            private final static int SECONDS = 5;

            @Override
            public void run() {
                int seconds = SECONDS;
                while (seconds > 0) {
                    final int currentSeconds = seconds;
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            upgradeButton.setText(I18n.i18n("ExceptionForm.AutoUpgradeApplicationButton", "Upgrade application {0}", new Object[]{"(" + currentSeconds + ")"}));
                        }
                    });
                    try {
                        Thread.sleep(1000);
                        seconds--;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }.start();
    }

    /**
     * Automatic sending happens before super.setVisible, because for a modal dialog the super call
     * blocks until the dialog is closed.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            boolean isErrorReportSubmittedAutomatically = true;
            try {
                // Any failure while checking the mode keeps the default of sending automatically.
                isErrorReportSubmittedAutomatically = !Application.isDevelopmentMode();
            } catch (Exception e) {
                // keep submitting automatically
            }
            if (isErrorReportSubmittedAutomatically && maySendErrorReport(this.throwable)) {
                // Runs SendButtonActionListener synchronously; since the comment prompt only
                // appears in development mode, the automatic path sends without asking.
                sendButton.doClick();
            }
        }
        super.setVisible(b);
    }

    /**
     * Database shutdown, disk-full, connection and other database problems, out-of-memory and
     * must-upgrade errors are not reported; any other throwable may be.
     */
    private static boolean maySendErrorReport(Throwable throwable) {
        return !(ExceptionUtils.isDatabaseShutdownByAdminException(throwable) ||
                ExceptionUtils.isDatabaseOutOfDiskSpace(throwable) ||
                ExceptionUtils.isDatabaseConnectionException(throwable) ||
                ExceptionUtils.isOtherDatabaseProblem(throwable) ||
                ExceptionUtils.isOutOfMemoryError(throwable) ||
                ExceptionUtils.isMustUpgradeError(throwable));
    }

    /**
     * Checks run in order and the first match wins, so a throwable matching both the connection
     * and shutdown tests gets the connection message.
     */
    private static String getSummaryText(Throwable throwable) {
        if (ExceptionUtils.isDatabaseConnectionException(throwable)) {
            return I18n.i18n("ExceptionDialog.JDBCConnectionException", "A database connection error has occured!");
        } else if (ExceptionUtils.isDatabaseShutdownByAdminException(throwable)) {
            return I18n.i18n("ExceptionDialog.GenericJDBCException.TerminatedByAdministrator", "An administrator has shut down the database!");
        } else if (ExceptionUtils.isDatabaseOutOfDiskSpace(throwable)) {
            return I18n.i18n("ExceptionDialog.GenericJDBCException.NoSpaceLeftOnDevice", "The database has run out of disk space. Free up some space yourself or contact service!");
        } else if (ExceptionUtils.isOtherDatabaseProblem(throwable)) {
            return I18n.i18n("ExceptionDialog.GenericJDBCException.OtherDatabaseProblem", "The database has run into an error. Try again, restart the database or contact service!\nThe actual error was: {0}", new Object[]{ExceptionUtils.getPSQLExceptionMessage(throwable)});
        } else if (ExceptionUtils.isMustUpgradeError(throwable)) {
            return I18n.i18n("ExceptionDialog.UpgradeNecessary", "Please upgrade the application. Someone is already using a newer version of the application and your version is not compatible with the database anymore.");
        } else if (throwable instanceof HibernateException && throwable.getCause() instanceof PSQLException &&
                throwable.getCause().getMessage() != null && throwable.getCause().getMessage().contains("\"quasara.")) {
            return I18n.i18n("ExceptionDialog.NoQuasaraCustomDBParameterException", "postgresql.conf doesn't contain custom_variable_classes='quasara'");
        } else {
            // Unclassified errors get extra upgrade advice only when a newer version is already
            // known.
            if (UpgradeManager.getInstance().isNewAdvantikVersionAvailable()) {
                return I18n.i18n("ExceptionDialog.UnexpectedErrorHasOccured.NewVersionAvailable", "An unexpected error has occured! Please upgrade to the newest version.");
            } else {
                return I18n.i18n("ExceptionDialog.UnexpectedErrorHasOccured", "An unexpected error has occured!");
            }
        }
    }

    /**
     * Appends the recent action-command log after the stack trace, so the details show what the
     * user did just before the failure.
     */
    public String getExceptionDetails(Throwable throwable) {
        return ExceptionUtils.getStackTraceAsString(throwable) + "\n\nRecent events:\n" + ActionCommandLog.getListAsString();
    }

    /**
     * Builds the widget tree: row 0 holds the error icon and summary, row 1 the button bar, row 2
     * the hidden details scroll pane with a 300x300 preferred size.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(10, 8, 8, 8), -1, 10));
        detailsScrollPane = new JScrollPane();
        detailsScrollPane.setHorizontalScrollBarPolicy(30);
        detailsScrollPane.setVerticalScrollBarPolicy(20);
        mainPanel.add(detailsScrollPane, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 300), null, 0, false));
        detailsScrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Details", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        detailsTextArea = new JTextArea();
        detailsTextArea.setEditable(false);
        detailsTextArea.setMargin(new Insets(4, 4, 4, 4));
        detailsTextArea.setRows(0);
        detailsScrollPane.setViewportView(detailsTextArea);
        JPanel buttonPanel = new JPanel();
        // Button bar columns: 0 holds details and send, 1 is a growing spacer pushing the rest
        // right, then upgrade, exit and close in columns 2 to 4.
        buttonPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        buttonPanel.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(120, -1), null, 0, false));
        closeApplicationButton = new MgButton();
        closeApplicationButton.setText("Close application");
        closeApplicationButton.setZz_i18n("ExceptionForm.CloseApplicationButton");
        buttonPanel.add(closeApplicationButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new MgButton();
        closeButton.setText("Close");
        closeButton.setZz_i18n("ExceptionForm.CloseButton");
        buttonPanel.add(closeButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        buttonPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        detailsButton = new MgButton();
        detailsButton.setActionCommand("Details");
        detailsButton.setText("Details");
        detailsButton.setZz_i18n("ExceptionForm.DetailsButton");
        panel1.add(detailsButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sendPanel = new JPanel();
        // A BorderLayout holder lets SendButtonActionListener swap the send button for a progress
        // bar in the same place.
        sendPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(sendPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        sendButton = new MgButton();
        sendButton.setActionCommand("Send");
        sendButton.setLabel("Send report");
        sendButton.setText("Send report");
        sendButton.setZz_i18n("ExceptionForm.SendButton");
        sendPanel.add(sendButton, java.awt.BorderLayout.CENTER);
        upgradeButton = new MgButton();
        upgradeButton.setText("Upgrade application");
        upgradeButton.setZz_i18n("ExceptionForm.UpgradeApplicationButton");
        buttonPanel.add(upgradeButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 10, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setIcon(new ImageIcon(getClass().getResource("/icons48/Symbol Error.png")));
        label1.setText("");
        panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        summaryTextArea = new JTextArea();
        summaryTextArea.setEditable(false);
        summaryTextArea.setOpaque(false);
        summaryTextArea.setRows(3);
        panel2.add(summaryTextArea, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    // --------- Listeners ----------

    private class SendButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // In development mode the user is asked for a description; the returned text, possibly
            // null, becomes the report comment.
            if (Application.isDevelopmentMode()) {
                comment = TextInputDialog.showMultiLineTextInputDialog(sendButton, I18n.i18n("ExceptionDialog.EnterComment.Title", "An error has occured"), I18n.i18n("ExceptionDialog.EnterComment.Message", "An unexpected error has occured. Please describe what you were doing before the error occured:"), null);
            }
            // Removing the button leaves nothing to click again, so each dialog starts at most one
            // submission through its button.
            sendPanel.removeAll();
            progressBar = new AdvantikErrorReportProgressBar(0, 0, 100);
            // Taking the button's current size keeps the bar the same size as the button it
            // replaces.
            progressBar.setPreferredSize(sendButton.getSize());
            progressBar.setString(I18n.i18n("ExceptionDialog.ProgressBar.SendingText", "Sending [{0}%]", new Object[]{"0"}));
            progressBar.setStringPainted(true);
            sendPanel.add(progressBar);
            progressBar.revalidate();

            exceptionReportSubmitter = new AdvantikExceptionReportSubmitter();
            // Runs in the background and reports through the progress bar, leaving the event
            // thread free; the exit button then sees isSendingErrorReport while this runs.
            exceptionReportSubmitter.submitInBackground(throwable, comment, screenshotImage, progressBar);
        }
    }

    private class DetailsButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Sizes are chosen before toggling visibility: expanding adds 400 pixels to the
            // compact height, collapsing returns to it, and the width is kept.
            if (!detailsScrollPane.isVisible()) {
                setSize(new Dimension(getWidth(), compactSize.height + 400));
            } else {
                setSize(new Dimension(getWidth(), compactSize.height));
            }
            detailsScrollPane.setVisible(!detailsScrollPane.isVisible());
            // The arrow icon follows the new visibility so it shows whether details are open.
            detailsButton.setIcon(new ArrowIcon(detailsButton, detailsScrollPane.isVisible()));
            mainPanel.revalidate();
            // A rectangle at negative coordinates scrolls the details view back to its top-left
            // corner.
            detailsTextArea.scrollRectToVisible(new Rectangle(-40, -40, 0, 0));
            mainPanel.repaint();
        }
    }
}
