/*
 * Shows a long task's progress in a panel built in code by $$$setupUI$$$ as a four-row grid of
 * text, bar, text and button. The task's owner updates the labels and bar through the setters, and
 * either polls isCancelled or registers action listeners. A Cancel press sets the flag before any
 * listener runs.
 */
package si.quasara.blagajna.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Shows the progress of a long task: a text above and below a progress bar, and a Cancel button
 * that marks the task cancelled and tells the action listeners with the command "Cancel".
 */
public class ProgressPanel extends JPanel {

    private JPanel mainPanel;
    private MgLabel topLabel;
    private JProgressBar progressBar;
    private MgLabel bottomLabel;
    private MgButton cancelButton;

    /**
     * Volatile so a worker thread polling isCancelled sees a press made on the event thread. It is
     * never cleared, so one panel serves one task.
     */
    private volatile boolean cancelled;

    public ProgressPanel() {
        super(new BorderLayout());
        $$$setupUI$$$();
        // mainPanel holds the widgets; added with no constraint, it fills the BorderLayout's
        // center.
        add(mainPanel);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                // The source is the panel, not the button, and the command is "Cancel" whatever
                // the button's text.
                ActionEvent event = new ActionEvent(ProgressPanel.this, ActionEvent.ACTION_PERFORMED, "Cancel");
                for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                    listener.actionPerformed(event);
                }
            }
        });
    }

    /**
     * Listeners hear only Cancel presses; the panel fires no other event.
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public JProgressBar getProgressBar() {
        // The bar itself, so callers set its range, value or indeterminate mode directly.
        return progressBar;
    }

    public void setTopLabelText(String text) {
        topLabel.setText(text);
    }

    public void setBottomLabelText(String text) {
        bottomLabel.setText(text);
    }

    public void setBottomLabelVisible(boolean visible) {
        bottomLabel.setVisible(visible);
    }

    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    public void setCancelVisible(boolean visible) {
        cancelButton.setVisible(visible);
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
        topLabel = new MgLabel();
        // A single space keeps the empty label one text line high, so the layout does not jump
        // when text arrives.
        topLabel.setText(" ");
        mainPanel.add(topLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        progressBar = new JProgressBar();
        // The preferred width of 350 sets the panel's width; only the bar grows into extra width.
        mainPanel.add(progressBar, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(350, -1), null, 0, false));
        bottomLabel = new MgLabel();
        bottomLabel.setText(" ");
        mainPanel.add(bottomLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setText("Cancel");
        cancelButton.setZz_i18n("ProgressPanel.CancelButton");
        mainPanel.add(cancelButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
