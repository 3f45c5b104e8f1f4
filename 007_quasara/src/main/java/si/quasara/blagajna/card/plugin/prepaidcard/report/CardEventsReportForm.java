/*
 * Swing panel that prints prepaid card events for a chosen date interval on the workstation's POS
 * printer, then notifies its own listeners with the command "Ok". The constructor builds the
 * layout through $$$setupUI$$$, adds it to this panel, presets the interval and wires the button.
 * On a click, the chooser's date-time interval goes into a CardEventsReportDataSource, which
 * CardEventsReportPrint prints with the POS printer; the preview box's state is passed to
 * performPrint. Listeners added through addActionListener are kept in the listenerList inherited
 * from JComponent.
 */
package si.quasara.blagajna.card.plugin.prepaidcard.report;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;

/**
 * Prints the prepaid card events of a chosen date interval on the POS printer, then fires "Ok".
 */
public class CardEventsReportForm extends JPanel {
    private JPanel mainPanel;
    private MgButton printOnPosButton;
    private JDateIntervalChooser dateIntervalChooser;
    private MgCheckBox previewCheckBox;

    public CardEventsReportForm() {
        // Must run first: it creates mainPanel, the button, the check box and the chooser, and
        // every later line of the constructor dereferences one of them.
        $$$setupUI$$$();
        add(mainPanel);
        // Defaults to an interval starting today with an open end.
        dateIntervalChooser.setDateInterval(new DateInterval(DateUtils.truncToDate(new Date()), null));
        // The button's enabled state is read once, here, from the current workstation; a printer
        // configured later does not enable it on this panel.
        printOnPosButton.setEnabled(Workstation.currentWorkstation().isPosPrinterSet());
        printOnPosButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new CardEventsReportPrint(PrintUtils.getPosPrinter(),
                        new CardEventsReportDataSource(dateIntervalChooser.getDateTimeInterval())).performPrint(previewCheckBox.isSelected());
                // Fired only after performPrint returns, so if printing throws, listeners get no
                // event.
                fireActionPerformed("Ok");
            }
        });
    }

    /**
     * Listeners go into the per-component listenerList, which is where fireActionPerformed looks
     * them up.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // getListeners returns a new array, so a listener may add or remove listeners while this
        // loop runs without disturbing it.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two-by-two grid: the "From:" label and the interval chooser fill row 0, and the panel
        // holding the button and the preview box sits in row 1, column 1, under the chooser.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, 4, 2, 3, 3, null, null, null, 0, false));
        printOnPosButton = new MgButton();
        printOnPosButton.setText("Print on POS printer");
        printOnPosButton.setZz_i18n("CardEventsReportForm.PrintOnPosButton");
        panel1.add(printOnPosButton, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        previewCheckBox = new MgCheckBox();
        previewCheckBox.setText("Preview");
        previewCheckBox.setZz_i18n("CardEventsReportForm.PreviewCheckBox");
        panel1.add(previewCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("From:");
        mgLabel1.setZz_i18n("CardEventsReportForm.FromLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
