/*
 * A fixed-size Swing frame that collects a date interval, an output directory and a VAT number,
 * then runs the Gastrodat ZDavP-2f export as a long-running task. export() checks the interval and
 * the directory. A failed check throws ValidationException, which the same method catches and
 * shows as an error dialog. ExportTask wraps DursZdavp2fGastrodatExporter: it stores each progress
 * message for getMinorText and records a failure flag. That flag decides whether the completion
 * message appears.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

import si.quasara.blagajna.common.exception.DefaultExceptionHandler;
import si.quasara.blagajna.common.util.export.AbstractExportLongRunningTask;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;

public class Zdavp2fGastrodatStandaloneForm extends JFrame {

    private JDateIntervalChooser intervalChooser;
    private MgButton exportButton;
    private JPanel mainPanel;
    private MgFileBrowseField outputFileBrowseField;
    private MgTextField vatNumberTextField;
    private MgLabel instructionsLabel;

    public Zdavp2fGastrodatStandaloneForm() {

        super("Gastrodat ZDavP-2f izvoz");
        // Must come first: it creates every component field, and the setText, setMode and
        // addActionListener calls below would hit null fields without it.
        $$$setupUI$$$();
        // Replaces whatever default handler was set before; it applies to any thread that has no
        // handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        // Closing the window ends the whole JVM, including an export still in progress.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);

        String informationText =
                "<html>Pred za\u010detkom izvoza morate izbrati mapo kamor bo program zapisal datoteke, ki jih morate posredovati na FURS.<br/>" +
                        "To naredite tako, da kliknete na gumb 'Brskaj'. Odprlo se vam bo okno, v katerem lahko izberete \u017eeljeno mapo.<br/>" +
                        "Pred izvozom morate nastaviti tudi \u010dasovno obdobje za katerega \u017eelite izvoziti podatke. Izvoz za\u010dnete s klikom na gumb 'Potrdi'<br/><br/>" +
                        "Program bo v izbrano mapo zapisal 4 datoteke. Datoteki IZPIS RA\u010cUNI GLAVE.TXT in IZPIS RA\u010cUNI POSTAVKE.TXT presnamite na CD ali drug medij.<br/><br/>" +
                        "Datoteki IZPIS RA\u010cUNI GLAVE META PODATKI.TXT in IZPIS RA\u010cUNI POSTAVKE META PODATKI.TXT pa natisnite na A4 list in prilo\u017eite mediju.</html>";

        instructionsLabel.setText(informationText);
        // Only a folder can be picked, because the export writes several files into it.
        outputFileBrowseField.setMode(JFileChooser.DIRECTORIES_ONLY);
        exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                export();
            }
        });

        add(mainPanel);

        // pack sizes the frame to the layout's preferred size, and setResizable(false) keeps it at
        // that size.
        pack();
        setVisible(true);
    }


    /**
     * Every exception raised here, whether a ValidationException from the checks or an error from
     * starting the task, ends in the same error dialog. The dialog shows the exception message
     * after a fixed prefix.
     */
    private void export() {
        try {

            DateTimeInterval dateInterval = intervalChooser.getDateTimeInterval();

            // All three nulls are rejected, so an interval with only one end filled in never
            // reaches the exporter.
            if (dateInterval == null || dateInterval.getFromDate() == null || dateInterval.getToDate() == null) {
                throw new ValidationException("Vnesite obdobje za katerega \u017eelite izvoziti podatke.");
            }

            File outputFile = outputFileBrowseField.getFile();

            // A path that does not exist, or that names a plain file, fails isDirectory and is
            // rejected here.
            if (!outputFile.isDirectory()) {
                throw new ValidationException("Vnesite izhodno mapo kamor se bodo shranile izvo\u017eene datoteke.");
            }

            // The panel is passed as the parent component, and the validated folder and interval
            // are fixed in the task at this point.
            LongRunningTaskUtils.runTask(mainPanel, new ExportTask(outputFile, dateInterval));

        } catch (Exception e) {
            MgOptionPane.showMessageDialog(mainPanel,
                    "Pri\u0161lo je do napake.\n\n" + e.getMessage(),
                    "Napaka pri izvozu",
                    MgOptionPane.MessageType.ERROR_MESSAGE);
        }
    }

    // Builds the form layout generated by the GUI designer
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Five rows and two columns, with 10-pixel insets and 10-pixel gaps. Rows 0 to 2 hold
        // label and field pairs, row 3 holds the instructions across both columns, and row 4 holds
        // the button.
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), 10, 10));

        intervalChooser = new JDateIntervalChooser();
        intervalChooser.setUseDefaultDayBoundary(true);
        mainPanel.add(intervalChooser, new GridConstraints(0, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));

        MgLabel periodLabel = new MgLabel();
        periodLabel.setText("Za obdobje:");
        mainPanel.add(periodLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));

        exportButton = new MgButton();
        exportButton.setText("Izvozi");
        // Row 4, column 1, anchored east, so the button sits at the bottom right.
        mainPanel.add(exportButton, new GridConstraints(4, 1, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));

        MgLabel outputFolderLabel = new MgLabel();
        outputFolderLabel.setText("Izhodna mapa:");
        mainPanel.add(outputFolderLabel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));

        outputFileBrowseField = new MgFileBrowseField();
        mainPanel.add(outputFileBrowseField, new GridConstraints(1, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                null, null, null, 0, false));

        MgLabel vatNumberLabel = new MgLabel();
        vatNumberLabel.setText("Va\u0161a ID za DDV:");
        mainPanel.add(vatNumberLabel, new GridConstraints(2, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));

        vatNumberTextField = new MgTextField();
        mainPanel.add(vatNumberTextField, new GridConstraints(2, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(150, -1), null, 0, false));

        instructionsLabel = new MgLabel();
        // Placeholder only; the constructor overwrites it with the HTML instructions.
        instructionsLabel.setText("InstructionsLabel");
        mainPanel.add(instructionsLabel, new GridConstraints(3, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
    }

    /**
     * Returns the panel rather than the frame, so the layout can be placed in another container.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }


    /**
     * Inner class, so run and performAfterCompletion can reach vatNumberTextField and mainPanel
     * directly.
     */
    private class ExportTask extends AbstractExportLongRunningTask {

        private DateTimeInterval dateInterval;
        /**
         * Starts empty, so getMinorText returns "" rather than null before the first progress
         * update.
         */
        private String progressMessage = "";
        /**
         * Marked volatile so that a value set in run is seen by performAfterCompletion even when
         * that runs on another thread.
         */
        private volatile boolean failed;

        public ExportTask(File outputFile, DateTimeInterval dateInterval) {
            super(outputFile);
            this.dateInterval = dateInterval;
        }

        public void run(ProgressCallBack progressCallBack) {
            try {
                // The VAT number is read from the text field only when the exporter calls the
                // provider, not when the task is created.
                new DursZdavp2fGastrodatExporter(dateInterval, getOutputFile(), new AbstractDursZdavp2fExporter.VendorVatNumberProvider() {
                    @Override
                    public String getVatNumber() {
                        return vatNumberTextField.getText();
                    }
                }).export(new DursExportProgressCallback() {
                    @Override
                    public void updateProgressMessage(String message) {
                        progressMessage = message;
                        // The message is not passed on: it is stored for getMinorText, and
                        // updateProgress receives null.
                        progressCallBack.updateProgress(null);
                    }
                });
            } catch (Exception e) {
                // Set before the dialog is shown, so performAfterCompletion skips the success
                // message.
                failed = true;
                MgOptionPane.showMessageDialog(mainPanel,
                        "Pri\u0161lo je do napake.\n\n" + e.getMessage(),
                        "Napaka pri izvozu",
                        MgOptionPane.MessageType.ERROR_MESSAGE);
            }
        }

        @Override
        public String getMinorText() {
            return progressMessage;
        }

        @Override
        public void performAfterCompletion() {
            // Shown only when run finished without an exception.
            if (!failed) {
                MgOptionPane.showMessageDialog(mainPanel, "Izvoz kon\u010dan.");
            }
        }
    }

}
