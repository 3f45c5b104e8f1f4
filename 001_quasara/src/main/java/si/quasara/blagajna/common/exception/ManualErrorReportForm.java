/*
 * Builds a five-row grid with summary, description, a send area and a close button; the screenshot
 * comes from the caller and is kept for the form's lifetime. Send checks the summary, swaps the
 * send button for a progress bar, and hands the summary, description, screenshot and bar to
 * AdvantikExceptionReportSubmitter. Close builds its own event rather than reusing the button's,
 * so listeners see this form as the source.
 */
package si.quasara.blagajna.common.exception;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Lets the user report a problem that raised no error: a summary, a description and a screenshot
 * of the screen as it was are sent as an error report. Close tells the action listeners with the
 * command "Close".
 */
public class ManualErrorReportForm extends JPanel {

    private JPanel mainPanel;
    private MgTextField summaryField;
    private MgTextArea commentTextArea;
    private JPanel sendPanel;
    private MgButton sendButton;
    private MgButton closeButton;

    private final BufferedImage screenshot;

    public ManualErrorReportForm(BufferedImage screenshot) {
        this.screenshot = screenshot;
        $$$setupUI$$$();
        add(mainPanel);
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ActionEvent event = new ActionEvent(ManualErrorReportForm.this, ActionEvent.ACTION_PERFORMED, "Close");
                // Each registered listener is called directly, in the order getListeners returns
                // them, with the same event.
                for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                    listener.actionPerformed(event);
                }
            }
        });
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    private void send() {
        // Only the summary is required and trimmed; the description is sent as typed and may be
        // empty.
        String summary = summaryField.getText().trim();
        if (summary.isEmpty()) {
            // Thrown before the panel changes, so a missing summary leaves the send button in
            // place for another try.
            throw new UserException(I18n.i18n("ManualErrorReportForm.SummaryMissing", "Please enter a short summary of the problem."));
        }
        // Removing the send button means one form can submit only once; the close button sits
        // outside this panel and stays usable.
        sendPanel.removeAll();
        AdvantikErrorReportProgressBar progressBar = new AdvantikErrorReportProgressBar(0, 0, 100);
        // Takes the button's size, which the button keeps after removal, so the bar fills the same
        // space and the layout does not shift.
        progressBar.setPreferredSize(sendButton.getSize());
        progressBar.setStringPainted(true);
        sendPanel.add(progressBar);
        // Needed after changing the children of a shown container; otherwise the bar would not be
        // laid out until the next layout pass.
        sendPanel.revalidate();
        // The progress bar is passed in with the report, so progress is shown in place of the
        // removed button.
        new AdvantikExceptionReportSubmitter(true).submitManualErrorReport(summary, commentTextArea.getText(), screenshot, progressBar);
    }

    /**
     * Five rows by two columns: summary label and field, description label, the scrollable text
     * area with a 400 by 200 preferred size, then the send panel in the left cell and close in the
     * right cell of the last row.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel summaryLabel = new MgLabel();
        summaryLabel.setText("Summary:");
        summaryLabel.setZz_i18n("ManualErrorReportForm.SummaryLabel");
        mainPanel.add(summaryLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        summaryField = new MgTextField();
        mainPanel.add(summaryField, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(400, -1), null, 0, false));
        final MgLabel commentLabel = new MgLabel();
        commentLabel.setText("Please describe what you were doing and what went wrong:");
        commentLabel.setZz_i18n("ManualErrorReportForm.CommentLabel");
        mainPanel.add(commentLabel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane = new JScrollPane();
        mainPanel.add(scrollPane, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(400, 200), null, 0, false));
        commentTextArea = new MgTextArea();
        // Word wrapping keeps long descriptions inside the 400-pixel-wide area instead of
        // scrolling sideways.
        commentTextArea.setLineWrap(true);
        commentTextArea.setWrapStyleWord(true);
        scrollPane.setViewportView(commentTextArea);
        sendPanel = new JPanel();
        sendPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        mainPanel.add(sendPanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sendButton = new MgButton();
        sendButton.setText("Send");
        sendButton.setZz_i18n("ManualErrorReportForm.SendButton");
        sendPanel.add(sendButton);
        closeButton = new MgButton();
        closeButton.setText("Close");
        closeButton.setZz_i18n("ManualErrorReportForm.CloseButton");
        mainPanel.add(closeButton, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
