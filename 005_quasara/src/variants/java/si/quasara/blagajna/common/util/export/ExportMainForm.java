/*
 * Builds the export dialog and runs the chosen export. The user picks an export type, which
 * replaces the shared `settings` field; the data types that settings supports then refill the
 * second combo box, and each change of data type rebuilds the settings tabs, the date/org-unit
 * filter visibility and the output path field from those same settings. On OK, every tab form
 * writes its values back into `settings`, the settings are saved, the output path is checked, and
 * an `ExportTask` is handed to `LongRunningTaskUtils`. The task exports through a Hibernate
 * session, collects a warning message and the exported invoice ids through callbacks, and
 * afterwards flags those invoices as exported and reports the result.
 */
package si.quasara.blagajna.common.util.export;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.common.I18n.widgetI18n;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.util.gastrodat.GastrodatPaymentMethodsManager;
import si.quasara.blagajna.common.util.gastrodat.GastrodatProductTypeGroupsManager;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.dao.ReceivedInvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;

/**
 * Serves as the dialog's root panel and as an `ActionComponent` whose listeners receive "Close"
 * when Cancel is pressed.
 */
public class ExportMainForm extends JPanel implements ActionComponent {
    public static final Logger LOG = Logger.getLogger(ExportMainForm.class);

    private JTabbedPane tabbedPane;
    private MgComboBox exportTypeComboBox;
    private MgComboBox exportDataTypeComboBox;
    private JPanel mainPanel;
    private JPanel exportPanel;
    private MgFileBrowseField outputFileField;
    private JDateIntervalAndOrgUnitField issuedDateIntervalAndOrgUnitField;
    private MgLabel outputFileLabel;
    private MgLabel issuedLabel;
    private MgLabel instructionsLabel;
    private MgLabel relevantDateNoteLabel;
    /**
     * The settings of the currently selected export type; replaced whenever the type changes and
     * read by nearly every method below.
     */
    private ExportSettings settings;

    /**
     * One form per visible settings tab; `redrawTabs` rebuilds it and `saveSettings` walks it to
     * copy edits into `settings`.
     */
    private Set<ExportSettingsForm> settingsForms = new HashSet<ExportSettingsForm>();

    public ExportMainForm() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        putClientProperty("title", i18n("ExportMainForm.Title", "Export form"));

        // `mainPanel` is wrapped in the OK/Cancel panel, which is the only child added to this
        // panel, at the end of the constructor.
        OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);

        // The tab pane is created here rather than in `$$$setupUI$$$`, and is placed in the centre
        // of `exportPanel`'s BorderLayout.
        tabbedPane = new JTabbedPane();
        exportPanel.add(tabbedPane);

        Set<ExportType> availableSettings = getAvailableSettings();
        exportTypeComboBox.addItems(availableSettings);
        exportTypeComboBox.setRenderer(new LocalizedListCellRenderer());
        exportTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // `settings` must be swapped before `handleDataTypeComboBox` refills the data
                // types, because that refill fires the data-type listener, which rebuilds the tabs
                // and file field from `settings`.
                settings = ((ExportType) exportTypeComboBox.getSelectedItem()).getSettings();
                updateInstructions();
                handleDataTypeComboBox();
            }
        });
        // With a single export type there is nothing to choose, so the combo box is disabled.
        exportTypeComboBox.setEnabled(availableSettings.size() != 1);

        issuedDateIntervalAndOrgUnitField.setDateIntervalRequired(true);
        issuedDateIntervalAndOrgUnitField.setPredefinedDateInterval(JDateIntervalChooser.Interval.LAST_MONTH);

        // Takes the settings of the preselected export type, so a type must already be selected
        // here or the call fails.
        settings = ((ExportType) exportTypeComboBox.getSelectedItem()).getSettings();

        exportDataTypeComboBox.setRenderer(new LocalizedListCellRenderer());
        exportDataTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Refilling the combo box clears the selection for a moment, so events with no
                // selection are skipped rather than redrawing with a null data type.
                if (exportDataTypeComboBox.getSelectedItem() != null) {
                    redrawTabs();
                    redrawOrgUnitAndDateIntervalFields();
                    enableAndSetFileField(settings);
                    updateRelevantDateNoteLabel((ExportDataType) exportDataTypeComboBox.getSelectedItem());
                }
            }
        });
        // The listeners react only to later changes, so the initial state is built by calling the
        // same steps directly, with `settings` already set.
        handleDataTypeComboBox();
        updateRelevantDateNoteLabel((ExportDataType) exportDataTypeComboBox.getSelectedItem());
        updateInstructions();

        redrawTabs();
        redrawOrgUnitAndDateIntervalFields();
        enableAndSetFileField(settings);

        okCancelPanel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) throws IllegalFormatException {
                if ("OK".equals(e.getActionCommand())) {
                    // Settings are persisted before validation, so tab edits are kept even when
                    // the checks below reject the output path.
                    saveSettings();

                    File outputFile = outputFileField.getFile();

                    validateOutputFile(outputFile);

                    // The file is read again because `validateOutputFile` may have replaced it in
                    // the field with a copy that has an added extension.
                    outputFile = outputFileField.getFile();
                    LongRunningTaskUtils.runTask(ExportMainForm.this, new ExportTask(outputFile));
                } else {
                    fireActionPerformed("Close");
                }
            }
        });
        add(okCancelPanel);
    }

    /**
     * Picks the hint that tells which date the interval filters on; the argument must be non-null,
     * since a switch on a null enum throws, and any type other than received invoices gets the
     * issued-invoice text.
     */
    private void updateRelevantDateNoteLabel(ExportDataType exportDataType) {
        switch (exportDataType) {
            case INVOICES:
                relevantDateNoteLabel.setText(
                        i18n("ExportMainForm.IssuedDescriptionLabel.Text", "Relevant is VAT date of Invoice"));
                break;
            case RECEIVED_INVOICES:
                relevantDateNoteLabel.setText(i18n("ExportMainForm.ReceivedDescriptionLabel.Text",
                                                           "Relevant is date of receiving of an invoice"));
                break;
            default:
                relevantDateNoteLabel.setText(
                        i18n("ExportMainForm.IssuedDescriptionLabel.Text", "Relevant is VAT date of Invoice"));
                break;
        }
    }

    /**
     * Refills the data types from the current settings and disables the combo box when there is
     * exactly one; an empty list leaves it enabled but with nothing to select.
     */
    private void handleDataTypeComboBox() {
        exportDataTypeComboBox.removeAllItems();
        exportDataTypeComboBox.addItems(settings.getSupportedExportDataTypes());
        exportDataTypeComboBox.setEnabled(settings.getSupportedExportDataTypes().size() != 1);
    }

    /**
     * Package-private so the set of offered export types can be supplied differently, for instance
     * by a subclass.
     */
    Set<ExportType> getAvailableSettings() {
        return ExportType.getAvailableTypes();
    }

    /**
     * Throws a `UserException` on the first broken rule, which stops the OK handler before the
     * task starts. For VASCO, a path such as "out" is written back to the field with an "xml"
     * extension added.
     */
    private void validateOutputFile(File outputFile) {
        // With no path, the message is chosen by `isOutputFileFieldRequired`: a file is asked for
        // if a file is required, otherwise a folder.
        if (outputFile == null || outputFile.getPath().isEmpty()) {
            if (settings.isOutputFileFieldRequired()) {
                throw new UserException(i18n("ExportMainForm.OutputFileIsMandatory", "Please choose a output file!"));
            } else {
                throw new UserException(
                        i18n("ExportMainForm.OutputDirectoryIsMandatory", "Please choose a output folder!"));
            }
        }
        if (outputFile.isDirectory() && settings.isOutputFileFieldRequired()) {
            throw new UserException(i18n("ExportMainForm.OutputFileIsDirectoryException",
                                         "Please choose a valid file and not a directory!"));
        }
        if (!outputFile.isDirectory() && settings.isOutputDirectoryRequired()) {
            throw new UserException(i18n("ExportMainForm.OutputDirectoryIsFileException",
                                         "Please choose a valid folder and not a file!"));
        }
        ExportType exportType = (ExportType) exportTypeComboBox.getSelectedItem();
        if (exportType == ExportType.VASCO) {
            outputFileField.setFile(FileUtils.ensureExtensionIsSet(outputFile, "xml"));
        }
    }

    private void updateInstructions() {
        if (settings.getInstructions() != null) {
            instructionsLabel.setText(settings.getInstructions());
        }
        instructionsLabel.setVisible(settings.getInstructions() != null);
    }

    /**
     * The parameter hides the field of the same name; every caller passes the field. The path
     * widgets show only when the settings need a file or a folder, and the folder label is used
     * whenever a folder is required.
     */
    private void enableAndSetFileField(ExportSettings settings) {
        boolean enable = settings.isOutputFileFieldRequired() || settings.isOutputDirectoryRequired();
        outputFileField.setVisible(enable);
        outputFileLabel.setVisible(enable);
        outputFileField.setEnabled(enable);
        if (settings.isOutputDirectoryRequired()) {
            outputFileLabel.setWidgetI18n(widgetI18n("ExportMainForm.OutputFolderLabel"));
            outputFileField.setMode(1);
        } else {
            outputFileLabel.setWidgetI18n(widgetI18n("ExportMainForm.OutputFileLabel"));
            // This branch limits the chooser to plain files.
            outputFileField.setMode(JFileChooser.FILES_ONLY);
        }

        // Prefills the path last saved for the selected data type, so each data type remembers its
        // own output location.
        outputFileField.setFilenameWithPath(
                settings.getPreviousOutputFilePath((ExportDataType) exportDataTypeComboBox.getSelectedItem()));
    }

    /**
     * Shows or hides the interval and org-unit filter together with its label, as the settings
     * decide for the selected data type.
     */
    private void redrawOrgUnitAndDateIntervalFields() {
        boolean showComponent =
                settings.showDateIntervalAndOrgUnitFilter((ExportDataType) exportDataTypeComboBox.getSelectedItem());
        issuedDateIntervalAndOrgUnitField.setVisible(showComponent);
        issuedLabel.setVisible(showComponent);
    }

    /**
     * The tab forms are flushed first so that `settings.save()` stores their current values.
     */
    private void saveSettings() {
        for (ExportSettingsForm settingsForm : settingsForms) {
            settingsForm.updateSettings();
        }
        // The previous path is stored only for a user that is not hardcoded and only when a file
        // is chosen.
        if (!User.currentUser().isHardcoded() && outputFileField.getFile() != null) {
            settings.setPreviousOutputFilePath((ExportDataType) exportDataTypeComboBox.getSelectedItem(),
                                               outputFileField.getFile().getAbsolutePath());
        }
        settings.save();

    }

    /**
     * Discards every tab and form, then makes one `ExportSettingsForm` for each page of the
     * selected data type, titled by the page key and given that page's note.
     */
    private void redrawTabs() {
        tabbedPane.removeAll();
        settingsForms.clear();

        ExportDataType selectedDataType = (ExportDataType) exportDataTypeComboBox.getSelectedItem();

        Set<Map.Entry<String, List<ExportSettingKey>>> pageEntries =
                settings.getSettingsPages(selectedDataType).entrySet();

        for (Map.Entry<String, List<ExportSettingKey>> pageEntry : pageEntries) {
            String pageNote = settings.getPageNote(pageEntry.getKey());
            ExportSettingsForm exportTabForm =
                    new ExportSettingsForm(pageEntry.getValue(), settings, selectedDataType, pageNote);
            settingsForms.add(exportTabForm);
            tabbedPane.add(pageEntry.getKey(), exportTabForm);
        }

        // Gastrodat invoices get two extra mapping tabs, built from the payment methods and
        // product type groups those managers return; their forms join `settingsForms`, so OK saves
        // them too.
        if (selectedDataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
            ExportSettingsForm paymentsExportSettingsForm =
                    new ExportSettingsForm(new ArrayList(new GastrodatPaymentMethodsManager().getPaymentMethods()),
                                           settings, selectedDataType);
            settingsForms.add(paymentsExportSettingsForm);
            tabbedPane.addTab(i18n("ExportMainForm.GastrodatPaymentMethodsMappingTab.Title",
                                   "Gastodat payments mapping"), paymentsExportSettingsForm);
            ExportSettingsForm productTypeGroupsExportSettingsForm =
                    new ExportSettingsForm(
                            new ArrayList(new GastrodatProductTypeGroupsManager().getProductTypeGroups()), settings,
                            selectedDataType);
            settingsForms.add(productTypeGroupsExportSettingsForm);
            tabbedPane.addTab(i18n("ExportMainForm.GastrodatProductTypesMappingTab.Title",
                                   "Gastodat product types mapping"), productTypeGroupsExportSettingsForm);
        }
        // Visibility depends only on the configured pages; the two Gastrodat tabs are not counted.
        tabbedPane.setVisible(!pageEntries.isEmpty());

    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners go into the `listenerList` inherited from JComponent, which
        // `fireActionPerformed` reads.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Called with "Close" when Cancel is pressed. No event is built when no listener is
     * registered.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = null;
        // Every listener gets the same ActionEvent.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            // Create the event lazily, if necessary.
            if (actionEvent == null) {
                actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
            }

            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Builds `mainPanel` as a 7×2 grid: type in row 0, data type in row 1, output path in row 2,
     * issued filter in row 3, date note in row 4, the settings panel across both columns in row 5,
     * and instructions across both columns in row 6. The label texts set here are defaults that
     * the i18n keys and the update methods replace.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel exportTypeLabel = new MgLabel();
        exportTypeLabel.setText("Export type:");
        exportTypeLabel.setZz_i18n("ExportMainForm.ExportType");
        mainPanel.add(exportTypeLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        exportTypeComboBox = new MgComboBox();
        mainPanel.add(exportTypeComboBox, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel exportDataForLabel = new MgLabel();
        exportDataForLabel.setText("Export data for:");
        exportDataForLabel.setZz_i18n("ExportMainForm.ExportDataForLabel");
        mainPanel.add(exportDataForLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        exportDataTypeComboBox = new MgComboBox();
        mainPanel.add(exportDataTypeComboBox,
                      new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        exportPanel = new JPanel();
        exportPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(exportPanel, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 5, null, null, null, 0, false));
        outputFileField = new MgFileBrowseField();
        mainPanel.add(outputFileField, new GridConstraints(2, 1, 1, 1, 0, 1, 3, 3, null, null, null, 0, false));
        outputFileLabel = new MgLabel();
        outputFileLabel.setText("Output file:");
        outputFileLabel.setZz_i18n("ExportMainForm.OutputFileLabel");
        mainPanel.add(outputFileLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        issuedLabel = new MgLabel();
        issuedLabel.setText("Issued:");
        issuedLabel.setZz_i18n("ExportMainForm.IssuedLabel");
        mainPanel.add(issuedLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        issuedDateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
        mainPanel.add(issuedDateIntervalAndOrgUnitField.$$$getRootComponent$$$(),
                      new GridConstraints(3, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        instructionsLabel = new MgLabel();
        instructionsLabel.setText("InstructionsLabel");
        mainPanel.add(instructionsLabel, new GridConstraints(6, 0, 1, 2, 8, 0, 0, 0, null, null, null, 0, false));
        relevantDateNoteLabel = new MgLabel();
        relevantDateNoteLabel.setText("relevant is VAT date of invoice");
        relevantDateNoteLabel.setZz_i18n("ExportMainForm.IssuedDescriptionLabel");
        mainPanel.add(relevantDateNoteLabel,
                      new GridConstraints(4, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // Ties the output label to the file field, so activating the label moves focus to the
        // field.
        outputFileLabel.setLabelFor(outputFileField);
    }

    /**
     * Returns the grid panel built above; the constructor has already wrapped it in the OK/Cancel
     * panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Does the export for one chosen output file. Its two fields are filled by callbacks during
     * `run` and read in `performAfterCompletion`.
     */
    private class ExportTask extends AbstractExportLongRunningTask {
        /**
         * Stays null unless the export reports a message; when set, it adds a line to the final
         * dialog and turns it into a warning.
         */
        private String extraMessage;
        /**
         * Replaced as a whole by the callback, not added to; if the callback never runs, it stays
         * empty and no invoice is marked.
         */
        private Set<Long> exportedInvoicesIds = new HashSet<Long>();

        public ExportTask(File outputFile) {
            super(outputFile);
        }

        @Override
        public void run(ProgressCallBack progressCallBack) {
            progressCallBack.updateProgress(null);

            Session session = HibernateUtils.createSession();
            try {
                settings.export(session, getOutputFile(),
                                (ExportDataType) exportDataTypeComboBox.getSelectedItem(),
                                issuedDateIntervalAndOrgUnitField.getDateInterval(),
                                new HashSet<>(
                                        issuedDateIntervalAndOrgUnitField.getSelectedOrganizationUnits()),
                                progressCallBack,
                                new ExportDataSourceMessageHandler() {
                                    public void handleMessage(String message) {
                                        extraMessage = message;
                                    }
                                },
                                new ExportProcessedInvoicesCallback() {
                                    @Override
                                    public void processedInvoices(Set<Long> invoicesIds) {
                                        exportedInvoicesIds = invoicesIds;
                                    }
                                });
            } catch (FileNotFoundException e1) {
                LOG.debug(e1.getMessage(), e1);
                throw new UserException(i18n("ExportMainForm.CanNotOpenFIleException",
                                             "Can not open file {0} for writing.",
                                             new Object[]{getOutputFile().getAbsolutePath()}));
            } catch (UnsupportedEncodingException e1) {
                // An encoding failure is likewise shown as a short user message, with the detail
                // only in the debug log.
                LOG.debug(e1.getMessage(), e1);
                throw new UserException(i18n("ExportMainForm.UnsupportedFileEncodingException",
                                             "Unsupported file encoding."));
            } finally {
                session.close();
            }
        }

        @Override
        public String getMinorText() {
            return StringUtils.emptyIfNull(settings.getProgressDescription());
        }

        @Override
        public void performAfterCompletion() {
            ExportDataType exportType = (ExportDataType) exportDataTypeComboBox.getSelectedItem();
            if (exportType == ExportDataType.INVOICES || exportType == ExportDataType.RECEIVED_INVOICES) {
                markInvoicesAsExported(exportedInvoicesIds, exportType);
            }
            MgOptionPane.showMessageDialog(mainPanel,
                                           i18n("ExportMainForm.ExportDone", "Export done!") +
                                                   (extraMessage != null ? "\n" + extraMessage : ""),
                                           i18n("ExportMainForm.Title", "Export form"),
                                           extraMessage == null ? MgOptionPane.MessageType.INFORMATION_MESSAGE :
                                                   MgOptionPane.MessageType.WARNING_MESSAGE);
        }

        /**
         * Marks all ids in one transaction, committed only after every invoice is updated; if any
         * update throws, the session is closed without a commit, so no invoice is marked. An empty
         * set commits an empty transaction.
         */
        private void markInvoicesAsExported(Set<Long> exportedInvoicesIds, ExportDataType invoiceType) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                for (Long invoiceId : exportedInvoicesIds) {
                    markAsExported(session, invoiceId, invoiceType);
                }
                tx.commit();
            } finally {
                session.close();
            }

        }

        /**
         * Loads the invoice of the matching kind by id, sets its exported-to-accounting flag and
         * saves it in the caller's session; any other data type is ignored.
         */
        private void markAsExported(Session session, Long invoiceId, ExportDataType invoiceType) {
            switch (invoiceType) {
                case INVOICES:
                    Invoice invoice = (Invoice) InvoiceDAO.getInstance(session).findById(invoiceId, false);
                    invoice.setExportedToAccounting(true);
                    session.save(invoice);
                    break;
                case RECEIVED_INVOICES:
                    ReceivedInvoice receivedInvoice =
                            (ReceivedInvoice) ReceivedInvoiceDAO.getInstance(session).findById(invoiceId, false);
                    receivedInvoice.setExportedToAccounting(true);
                    session.save(receivedInvoice);
                    break;
                default:
                    break;
            }
        }
    }
}
