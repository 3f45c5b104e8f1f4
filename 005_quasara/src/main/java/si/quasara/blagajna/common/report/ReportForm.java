/*
 * Abstract Swing panel for a report parameter form with OK/Cancel buttons along the bottom. OK
 * runs the subclass's validateForm, saves the form state, asks the subclass for a ReportData,
 * shows it through JasperUtils and then closes that data. Any other button is passed on to
 * registered listeners as a "Close" action. Saved form state is reloaded when the panel is added
 * to a displayable hierarchy.
 */
package si.quasara.blagajna.common.report;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.FormStateSaver;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.util.JasperUtils;

/**
 * ReportForm container for displaying a report.
 */
public abstract class ReportForm extends JPanel implements ActionComponent{
    // fields ---------------------------------------------------------------------------

    private FormStateSaver formStateSaver;

    // constructor ----------------------------------------------------------------------

    protected ReportForm() {
        super(new BorderLayout(0, 10));
        formStateSaver = new FormStateSaver(this);
        JOkCancel okCancel = new JOkCancel();
        add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any command other than OK, Cancel included, asks the listeners holding this form
                // to close it.
                if ("OK".equals(e.getActionCommand())) {
                    showReport();
                } else {
                    fireActionPerformed("Close");
                }
            }
        });
    }

    // form handling --------------------------------------------------------------------

    @Override
    public void addNotify() {
        super.addNotify();
        // Loading state here rather than in the constructor lets subclass constructors finish
        // adding their components first.
        formStateSaver.loadFormState();
    }

    private void showReport() {
        // If validateForm throws, the later steps are skipped, so no state is stored and no report
        // is shown.
        validateForm();
        formStateSaver.storeFormState();
        ReportData reportData = getReportData();
        // The finally block closes the report data even when showing the report fails.
        try {
            JasperUtils.showReport(this, reportData);
        } finally {
            reportData.close();
        }
    }

    protected abstract void validateForm();
    protected abstract ReportData getReportData();

    // api ------------------------------------------------------------------------------

    protected void setMainPanel(JComponent mainPanel) {
        // Added with no constraint, which BorderLayout places in the centre, above the OK/Cancel
        // row in SOUTH.
        add(mainPanel);
    }

    // action listener ------------------------------------------------------------------

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in JComponent's listenerList under the ActionListener key, which is
        // where fireActionPerformed looks them up.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Each registered listener gets the same event, with this form as its source.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
