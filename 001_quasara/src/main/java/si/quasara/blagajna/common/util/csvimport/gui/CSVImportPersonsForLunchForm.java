/*
 * Builds a Swing form that imports persons for meals from a CSV or TXT file. The user picks an
 * encoding, the file, an optional payer and a row format. On OK the form validates the file, asks
 * about a missing payer, runs LunchPersonCsvImporter through LongRunningTaskUtils, stores the
 * chosen encoding and format in the current user's internal properties and fires "Close". Choosing
 * a format drives the rest of the form through updatePersonRowParserField, which can lock the
 * encoding, hide the payer field and change the file filter, while the payer field in turn gates
 * the delete check box.
 */
package si.quasara.blagajna.common.util.csvimport.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.charset.Charset;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.common.util.csvimport.LunchPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.person.AbstractPersonRowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.person.PersonRowParserWithPredefinedValues;
import si.quasara.blagajna.common.util.csvimport.parsers.person.PersonRowParsersProvider;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.CsvRowParserComboBox;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Implements ActionComponent by keeping listeners in the inherited JComponent listenerList. The
 * hosting container learns the form is finished only through the "Close" action command, fired
 * after both OK and Cancel.
 */
public class CSVImportPersonsForLunchForm extends JPanel implements ActionComponent {
    /**
     * Key under which the last used row format name is kept in the user's internal properties;
     * getDefaultRowParser reads it back and saveInternalProperties writes it.
     */
    public static final String PERSON_ROW_PARSER_INTERNAL_PROPERTY_KEY = "CSVImportForm.partiesRowParser";
    /**
     * Key for the last used charset name; getDefaultEncoding falls back to windows-1250 when
     * nothing is stored under it.
     */
    public static final String FILE_ENCODING_INTERNAL_PROPERTY_KEY = "CSVImportForm.fileEncodingComboBox";

    /**
     * Grid panel built in $$$setupUI$$$ that holds every input; OkCancelPanel wraps it and
     * $$$getRootComponent$$$ returns it.
     */
    private JPanel browseSCVFilesPanel;
    private MgComboBox fileEncodingComboBox;
    private MgFileBrowseField personsForLunchFileBrowseField;
    private JPartySummaryField payerPartySummaryField;
    private MgCheckBox deletePersonsWithSamePayerCheckBox;
    private CsvRowParserComboBox csvPersonRowParserField;
    /**
     * Outer container: the constructor adds the OkCancelPanel to it, and the completion message
     * dialog uses it as its parent.
     */
    private JPanel mainPanel = new JPanel();


    public CSVImportPersonsForLunchForm() {
        // Must run first, because every field used below is created here; moving it later would
        // leave those fields null.
        $$$setupUI$$$();

        putClientProperty("title", I18n.i18n("CSVImportForm.Title", "Import CSV data"));

        FileExtensionFilter filter = new FileExtensionFilter("csv", "Comma separated values");
        personsForLunchFileBrowseField.setFileFilter(filter);

        // Offers every charset the running JVM supports, preselecting the user's last choice or
        // windows-1250.
        fileEncodingComboBox.addItems(Charset.availableCharsets().keySet());
        fileEncodingComboBox.setDefaultSelectedItem(getDefaultEncoding());

        // OkCancelPanel wraps the grid panel, and the action command it sends decides between
        // importing and a plain close.
        OkCancelPanel okCancelPanel = new OkCancelPanel(browseSCVFilesPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    if (!checkFileSelectedAndValid()) {
                        return;
                    }
                    // If the user chooses to cancel and set a payer, no import runs and the
                    // form stays open so the payer can be set.
                    if (!checkEmptyPayer()) {
                        return;
                    }
                    // Reached only when the file passes validation and the payer check lets the
                    // import go ahead; saving the properties and firing Close follow the import
                    // call.
                    handleImport();

                    saveInternalProperties();
                    fireActionPerformed("Close");
                } else {
                    // Any command other than OK closes the form without importing or saving
                    // preferences.
                    fireActionPerformed("Close");
                }
            }
        });

        payerPartySummaryField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The delete option only applies when a payer is chosen, so the check box is
                // enabled exactly while the payer field holds a party.
                deletePersonsWithSamePayerCheckBox.setEnabled(payerPartySummaryField.getPartySummary() != null);
            }
        });


        csvPersonRowParserField.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updatePersonRowParserField();
            }
        });
        // The explicit update call below makes the dependent fields match this default even if
        // selecting it fires no item event.
        csvPersonRowParserField.setDefaultSelectedItem(getDefaultRowParser());
        // Changing the format is allowed for a hardcoded user, or when the default party passes
        // neither of the two party checks; otherwise the form stays on the default format.
        csvPersonRowParserField.setEnabled(User.currentUser().isHardcoded()
            || (!Party.defaultParty().isVivo() && !Party.defaultParty().isDomelIgorMarin()));
        updatePersonRowParserField();


        putClientProperty("IsResizable", Boolean.FALSE);
        mainPanel.add(okCancelPanel);
        this.add(mainPanel);
    }

    /**
     * Remembers the charset name and the parser's format name so the next form opens with them; it
     * expects both combo boxes to have a selection.
     */
    private void saveInternalProperties() {
        User.currentUser().getInternalProperties().setProperty(FILE_ENCODING_INTERNAL_PROPERTY_KEY,
                fileEncodingComboBox.getSelectedItem().toString());
        User.currentUser().getInternalProperties().setProperty(PERSON_ROW_PARSER_INTERNAL_PROPERTY_KEY,
                ((RowParser) csvPersonRowParserField.getSelectedItem()).getFormatName());
    }

    /**
     * Returns the parser for the stored format name. When none is stored, the fallback format name
     * depends on which of the two default-party checks holds, with a general fallback name when
     * neither does.
     */
    private RowParser getDefaultRowParser() {
        String rowParserName = User.currentUser().getInternalProperties().getProperty(PERSON_ROW_PARSER_INTERNAL_PROPERTY_KEY);
        if (StringUtils.isEmptyOrNull(rowParserName)) {
            if (Party.defaultParty().isVivo()) {
                return PersonRowParsersProvider.getParserForName("Lek");
            } else if (Party.defaultParty().isDomelIgorMarin()) {
                return PersonRowParsersProvider.getParserForName("Domel");
            }
            return PersonRowParsersProvider.getParserForName("Microgram");
        }
        return PersonRowParsersProvider.getParserForName(rowParserName);
    }

    /**
     * Example: with no stored value, coalesce returns windows-1250, and the constructor preselects
     * that charset.
     */
    private String getDefaultEncoding() {
        return ObjectUtils.coalesce(User.currentUser().getInternalProperties().getProperty(FILE_ENCODING_INTERNAL_PROPERTY_KEY), "windows-1250");
    }

    /**
     * Shows an information dialog and returns false when no file is entered or the path doesn't
     * end in csv or txt, ignoring case. The suffix is matched without a dot, so report.TXT passes
     * and data.xlsx fails.
     */
    private boolean checkFileSelectedAndValid() {
        if (!personsForLunchFileBrowseField.isEntered()) {

            MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("CSVImportTask.FileNotSelectedDialog.Message", "Please select file for import"),
                    I18n.i18n("CSVImportTask.FileNotSelectedDialog.Title", "File not selected"),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
            return false;
        }
        String personsForLunchCsvFile = personsForLunchFileBrowseField.getFile().getAbsolutePath();
        if (personsForLunchCsvFile == null || personsForLunchCsvFile.length() == 0 ||
                !(personsForLunchCsvFile.toLowerCase().endsWith("csv") || personsForLunchCsvFile.toLowerCase().endsWith("txt"))) {
            MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("CSVImportTask.FileNotValidDialog.Message", "Please select valid file for import!"),
                    I18n.i18n("CSVImportTask.FileNotValidDialog.Title", "File not valid"),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Returns false only when no payer is chosen, the format supplies no payer itself, and the
     * user answers YES to cancelling. Answering NO lets the import run without a payer.
     */
    private boolean checkEmptyPayer() {
        RowParser rowParser = (RowParser) csvPersonRowParserField.getData();
        if (payerPartySummaryField.getPartySummary() == null && !rowParser.hasPayer()) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("CSVImportTask.PayerNotSelectedWarning", "Payer not selected. Do you want to cancel import and set the payer?"),
                    I18n.i18n("CSVImportTask.PayerNotSelected", "Payer not selected"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (answer == MgOptionPaneAnswer.YES) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the selected format's predefined settings: a fixed encoding is selected and the
     * combo box locked; otherwise the combo box is unlocked for free choice.
     */
    private void updatePersonRowParserField() {
        // The selected data is cast to AbstractPersonRowParser, so a parser of any other type in
        // the combo box would throw ClassCastException here.
        PersonRowParserWithPredefinedValues rowParser = (AbstractPersonRowParser) csvPersonRowParserField.getData();
        if (!StringUtils.isEmptyOrNull(rowParser.getPredefinedFileEncoding())) {
            fileEncodingComboBox.setSelectedItem(rowParser.getPredefinedFileEncoding());
            fileEncodingComboBox.setEnabled(false);
        } else {
            fileEncodingComboBox.setEnabled(true);
        }

        // Clears the payer on every format change. When the format reads payers from the file
        // itself, the payer field is also disabled and hidden.
        payerPartySummaryField.setPartySummary(null);
        payerPartySummaryField.setEnabled(!rowParser.hasPayer());
        payerPartySummaryField.setVisible(!rowParser.hasPayer());
        // Replaces the file filter with one for the format's predefined extension, dropping the
        // csv filter set in the constructor.
        personsForLunchFileBrowseField.resetChoosableFileFilters();
        personsForLunchFileBrowseField.setFileFilter(new FileExtensionFilter(rowParser.getPredefinedFileExtension(), "Comma separated values"));
        // With the payer just cleared, this enables the delete check box only when the format
        // carries its own payer.
        deletePersonsWithSamePayerCheckBox.setEnabled(payerPartySummaryField.getPartySummary() != null || rowParser.hasPayer());
    }

    /**
     * Wraps importPersonsForLunch in a LongRunningTask with a title and major text and no minor
     * text. When the task completes, an "Import done!" message is shown with mainPanel as its
     * parent.
     */
    public void handleImport() {
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                importPersonsForLunch(progressCallBack);
            }

            public String getTitle() {
                return I18n.i18n("CSVImportTask.CSVDataImport", "CSV data import");
            }

            public String getMajorText() {
                return I18n.i18n("CSVImportTask.ImportingData", "Importing data ...");
            }

            public String getMinorText() {
                return null;
            }

            public boolean isMinorTextVisible() {
                return false;
            }

            public void performAfterCompletion() {
                MgOptionPane.showMessageDialog(mainPanel, I18n.i18n("CSVImportForm.ImportDone", "Import done!"));
            }
        });
    }

    /**
     * Reads the file field again and repeats the path check. Returns true when no file is entered,
     * false for a path with a wrong suffix, and true once the importer has run.
     */
    private boolean importPersonsForLunch(ProgressCallBack progressCallBack) {
        if (!personsForLunchFileBrowseField.isEntered()) {
            return true;
        }
        String personsForLunchCsvFile = personsForLunchFileBrowseField.getFile().getAbsolutePath();
        if (personsForLunchCsvFile == null || personsForLunchCsvFile.length() == 0 ||
                !(personsForLunchCsvFile.toLowerCase().endsWith("csv") || personsForLunchCsvFile.toLowerCase().endsWith("txt"))) {
            return false;
        }

        // The session is used here only to resolve the payer party, and finally closes it even if
        // the importer throws.
        Session session = HibernateUtils.createSession();
        try {
            // The importer gets the absolute path, the selected parser, the payer resolved through
            // this session, the delete flag and the charset; the session stays open until doImport
            // returns.
            CsvImporter importer = new LunchPersonCsvImporter(personsForLunchCsvFile,
                    csvPersonRowParserField.getParser(), payerPartySummaryField.getPartySummary(session),
                    deletePersonsWithSamePayerCheckBox.isSelected(), fileCharset());
            importer.doImport(progressCallBack);
        } finally {
            session.close();
        }

        return true;
    }

    /**
     * Turns the selected charset name into a Charset; Charset.forName throws for a name the JVM
     * doesn't support.
     */
    private Charset fileCharset() {
        return Charset.forName(fileEncodingComboBox.getSelectedItem().toString());
    }

    /**
     * Lays out a six-row, two-column grid: encoding, separator, file, payer, delete check box in
     * the right column only, and format.
     */
    private void $$$setupUI$$$() {
        browseSCVFilesPanel = new JPanel();
        browseSCVFilesPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Choose file encoding");
        mgLabel1.setZz_i18n("CSVImportForm.ChooseFileEncodingLabel");
        browseSCVFilesPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fileEncodingComboBox = new MgComboBox();
        browseSCVFilesPanel.add(fileEncodingComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        browseSCVFilesPanel.add(separator1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Persons (meal) CSV file");
        mgLabel2.setZz_i18n("CSVImportForm.LunchPersonsCSVFileLabel");
        browseSCVFilesPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        personsForLunchFileBrowseField = new MgFileBrowseField();
        browseSCVFilesPanel.add(personsForLunchFileBrowseField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Payer");
        mgLabel3.setZz_i18n("CSVImportForm.PayerLabel");
        browseSCVFilesPanel.add(mgLabel3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        payerPartySummaryField = new JPartySummaryField();
        browseSCVFilesPanel.add(payerPartySummaryField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        deletePersonsWithSamePayerCheckBox = new MgCheckBox();
        deletePersonsWithSamePayerCheckBox.setEnabled(false);
        // The delete option starts checked but disabled until a payer is chosen or the format
        // supplies one.
        deletePersonsWithSamePayerCheckBox.setSelected(true);
        deletePersonsWithSamePayerCheckBox.setText("Delete persons with same payer that aren't present in file");
        deletePersonsWithSamePayerCheckBox.setZz_i18n("CSVImportForm.DeletePersonsWithSamePayerCheckBox");
        browseSCVFilesPanel.add(deletePersonsWithSamePayerCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("File format:");
        mgLabel4.setZz_i18n("CSVImportForm.FileFormatLabel");
        browseSCVFilesPanel.add(mgLabel4, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        csvPersonRowParserField = new CsvRowParserComboBox();
        browseSCVFilesPanel.add(csvPersonRowParserField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        mgLabel3.setLabelFor(payerPartySummaryField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return browseSCVFilesPanel;
    }

    //***** Action component implementation *****//

    public void addActionListener(ActionListener actionListener) {
        // Listeners live in the inherited listenerList, so each form instance keeps its own set.
        listenerList.add(ActionListener.class, actionListener);
    }


    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Notifies all registered action listeners with the given action command.
     */
    protected void fireActionPerformed(String actionCommand) {
        // Every registered listener receives the same event, with the form as its source.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
