/*
 * Lets the user pick a date interval, which starts today by default, and print a registrations
 * report on the workstation's POS printer or on its A4 printer, optionally as a preview. Each
 * button is enabled only when the matching printer is set for the current workstation. The POS
 * path builds a RegistrationsReport with a printer chosen by getPosPrinter and then fires an "Ok"
 * action event to listeners. The A4 path hands an A4RegistrationsReport to JasperUtils and fires
 * nothing. The add, remove and fire methods share the listener list inherited from JComponent.
 */
package si.quasara.blagajna.registration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.registration.A4RegistrationsReport;
import si.quasara.blagajna.registration.RegistrationsReport;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.PrintUtils;

public class RegistrationsReportForm
        extends JPanel
        implements ActionComponent
{
    private JPanel mainPanel;
    private MgButton printOnA4Button;
    private MgButton printOnPosButton;
    private JDateIntervalChooser dateIntervalChooser;
    private MgCheckBox previewCheckBox;

    public RegistrationsReportForm()
    {
        // The widgets must exist before anything below touches them, so the layout setup runs
        // first.
        $$$setupUI$$$();
        add(mainPanel);
        // Defaults the interval to start at today's midnight, through truncToDate, with no end
        // set.
        dateIntervalChooser.setDateInterval(new DateInterval(DateUtils.truncToDate(new Date()), null));
        // The enabled state is read once at construction, so a printer set later does not change
        // this button while the panel exists.
        printOnPosButton.setEnabled(Workstation.currentWorkstation().isPosPrinterSet());
        printOnPosButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                new RegistrationsReport(dateIntervalChooser.getDateInterval(), getPosPrinter()).
                        print(previewCheckBox.isSelected());
                // Fires only after print returns, so a listener such as the report dialog in
                // ShowRegistrationsForm closes after printing.
                fireActionPerformed("Ok");
            }
        });
        printOnA4Button.setEnabled(Workstation.currentWorkstation().isA4PrinterSet());
        printOnA4Button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only the second flag comes from the form, carrying the preview checkbox; the
                // other five are fixed.
                PrintOptions printOptions = new PrintOptions(
                        false, previewCheckBox.isSelected(), false, false, true, false);
                // No action event follows this print, so a dialog listening to this form stays
                // open after A4 printing.
                JasperUtils.printReport(RegistrationsReportForm.this,
                        new A4RegistrationsReport(dateIntervalChooser.getDateInterval()), true, printOptions);
            }
        });
    }

    /**
     * Picks the printer from the workstation's POS printer name: a name PrintUtils treats as a
     * draft printer yields a DraftPrint for that name, and any other name yields a
     * MgPosFastReportBuilder with an empty parameter map.
     */
    private static PosPrinter getPosPrinter()
    {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        return PrintUtils.isDraftPrinter(posPrinter) ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(new HashMap<String, Object>());
    }

    @Override
    public void addActionListener(ActionListener actionListener)
    {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Every listener receives the same event object, with this form as its source.
     */
    protected void fireActionPerformed(String actionCommand)
    {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        // Two rows by two columns: the From label and the date chooser share row 0, and the button
        // panel sits in row 1, column 1; gaps of -1 fall back to the layout's defaults.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        // Inner two-by-two grid: the POS button at column 0 and the A4 button at column 1 of row
        // 0, with the preview checkbox under the A4 button.
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, 4, 2, 3, 3, null, null, null, 0, false));
        printOnA4Button = new MgButton();
        printOnA4Button.setText("Print on A4 printer");
        printOnA4Button.setZz_i18n("RegistrationsReportForm.PrintOnA4Button");
        panel1.add(printOnA4Button, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        printOnPosButton = new MgButton();
        printOnPosButton.setText("Print on POS printer");
        printOnPosButton.setZz_i18n("RegistrationsReportForm.PrintOnPosButton");
        panel1.add(printOnPosButton, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        previewCheckBox = new MgCheckBox();
        previewCheckBox.setText("Preview");
        previewCheckBox.setZz_i18n("RegistrationsReportForm.PreviewCheckBox");
        panel1.add(previewCheckBox, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("From:");
        mgLabel1.setZz_i18n("RegistrationsReportForm.FromLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return mainPanel;
    }

}
