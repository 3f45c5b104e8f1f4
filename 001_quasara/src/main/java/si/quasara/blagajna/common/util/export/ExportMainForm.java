package si.quasara.blagajna.common.util.export;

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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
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

	private ExportSettings settings;
    private Set<ExportSettingsForm> settingsForms = new HashSet<ExportSettingsForm>();

	public ExportMainForm() {
		super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("ExportMainForm.Title", "Export form"));
        OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);

        tabbedPane = new JTabbedPane();
        exportPanel.add(tabbedPane);

        Set<ExportType> availableSettings = getAvailableSettings();

        exportTypeComboBox.addItems(availableSettings);
        exportTypeComboBox.setRenderer(new LocalizedListCellRenderer());
        exportTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                settings = ((ExportType) exportTypeComboBox.getSelectedItem()).getSettings();
                updateInstructions();
                handleDataTypeComboBox();
            }
        });
        exportTypeComboBox.setEnabled(availableSettings.size() != 1);

        issuedDateIntervalAndOrgUnitField.setDateIntervalRequired(true);
        issuedDateIntervalAndOrgUnitField.setPredefinedDateInterval(JDateIntervalTimeHideableChooser.Interval.LAST_MONTH);

        this.settings = ((ExportType) exportTypeComboBox.getSelectedItem()).getSettings();

        exportDataTypeComboBox.setRenderer(new LocalizedListCellRenderer());
        exportDataTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (exportDataTypeComboBox.getSelectedItem() != null) {
                    redrawTabs();
                    redrawOrgUnitAndDateIntervalFields();
                    enableAndSetFileField(settings);
                    updateRelevantDateNoteLabel(((ExportDataType) exportDataTypeComboBox.getSelectedItem()));
                }
            }
        });
        handleDataTypeComboBox();

        updateRelevantDateNoteLabel(((ExportDataType) exportDataTypeComboBox.getSelectedItem()));

        updateInstructions();
        redrawTabs();
        redrawOrgUnitAndDateIntervalFields();

        enableAndSetFileField(settings);

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) throws IllegalFormatException {
                if ("OK".equals(e.getActionCommand())) {
                    File outputFile = outputFileField.getFile();

                    if (outputFileField.isVisible()) {
                        validateOutputFile(outputFile);
                        outputFile = outputFileField.getFile();
                    }

                    saveSettings();
                    LongRunningTaskUtils.runTask(ExportMainForm.this, new ExportTask(outputFile));
                } else {
                    fireActionPerformed("Close");
                }
            }
        });
        this.add(okCancelPanel);
    }

    private void updateRelevantDateNoteLabel(ExportDataType exportDataType) {
        switch(exportDataType) {
            case INVOICES:
                relevantDateNoteLabel.setText(I18n.i18n("ExportMainForm.IssuedDescriptionLabel.Text", "Relevant is VAT date of Invoice"));
                break;
            case RECEIVED_INVOICES:
                relevantDateNoteLabel.setText(I18n.i18n("ExportMainForm.ReceivedDescriptionLabel.Text", "Relevant is date of receiving of an invoice"));
                break;
            default:
                relevantDateNoteLabel.setText(I18n.i18n("ExportMainForm.IssuedDescriptionLabel.Text", "Relevant is VAT date of Invoice"));
                break;
        }
    }

    private void handleDataTypeComboBox() {
        exportDataTypeComboBox.removeAllItems();
        exportDataTypeComboBox.addItems(settings.getSupportedExportDataTypes());
        exportDataTypeComboBox.setEnabled(settings.getSupportedExportDataTypes().size() != 1);
    }

    Set<ExportType> getAvailableSettings() {
        return ExportType.getAvailableTypes();
    }

    private void validateOutputFile(File outputFile) {
        if (outputFile == null || outputFile.getPath().isEmpty()) {
            if (settings.isOutputFileFieldRequired()) {
                throw new UserException(I18n.i18n("ExportMainForm.OutputFileIsMandatory", "Please choose a output file!"));
            } else {
                throw new UserException(I18n.i18n("ExportMainForm.OutputDirectoryIsMandatory", "Please choose a output folder!"));
            }
        }
        if (outputFile.isDirectory() && settings.isOutputFileFieldRequired()) {
            throw new UserException(I18n.i18n("ExportMainForm.OutputFileIsDirectoryException", "Please choose a valid file and not a directory!"));
        } else if (!outputFile.isDirectory() && settings.isOutputDirectoryRequired()) {
            throw new UserException(I18n.i18n("ExportMainForm.OutputDirectoryIsFileException", "Please choose a valid folder and not a file!"));
        }
        if (settings.isOutputFileFieldRequired() && settings.isOutputFileExtensionKnown()) {
            outputFileField.setFile(FileUtils.ensureExtensionIsSet(outputFile, settings.getOutputFileExtension()));
        }
    }

    private void updateInstructions() {
        if (settings.getInstructions() != null) {
            instructionsLabel.setText(settings.getInstructions());
        }
        instructionsLabel.setVisible(settings.getInstructions() != null);
    }

    private void enableAndSetFileField(ExportSettings settings) {
        boolean enable = !OrganizationUnitSettings.getInstance().isOpalERPServiceInUse() &&
                (settings.isOutputFileFieldRequired() || settings.isOutputDirectoryRequired());
        outputFileLabel.setVisible(enable);
        outputFileField.setVisible(enable);
        outputFileField.setEnabled(enable);
        if (settings.isOutputDirectoryRequired()) {
            outputFileLabel.setWidgetI18n(I18n.widgetI18n("ExportMainForm.OutputFolderLabel"));
            outputFileField.setMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            outputFileLabel.setWidgetI18n(I18n.widgetI18n("ExportMainForm.OutputFileLabel"));
            outputFileField.setMode(JFileChooser.FILES_ONLY);
        }
        outputFileField.setFilenameWithPath(settings.getPreviousOutputFilePath((ExportDataType) exportDataTypeComboBox.getSelectedItem()));
    }

    private void redrawOrgUnitAndDateIntervalFields() {
        boolean showComponent = settings.showDateIntervalAndOrgUnitFilter((ExportDataType) exportDataTypeComboBox.getSelectedItem());
        issuedDateIntervalAndOrgUnitField.setVisible(showComponent);
        issuedLabel.setVisible(showComponent);
    }

	private void saveSettings() {
		for (ExportSettingsForm form : settingsForms) {
			form.updateSettings();
		}
        if (!User.currentUser().isHardcoded() && outputFileField.getFile() != null) {
            settings.setPreviousOutputFilePath(((ExportDataType) exportDataTypeComboBox.getSelectedItem()), outputFileField.getFile().getAbsolutePath());
        }
        settings.save();
	}

	private void redrawTabs() {
		tabbedPane.removeAll();
        settingsForms.clear();
        ExportDataType selectedDataType = (ExportDataType) exportDataTypeComboBox.getSelectedItem();

        Set<Map.Entry<String, List<ExportSettingKey>>> pageEntries = settings.getSettingsPages(selectedDataType).entrySet();
		for (Map.Entry<String, List<ExportSettingKey>> pageEntry : pageEntries) {
            String pageNote = settings.getPageNote(pageEntry.getKey());
            ExportSettingsForm exportTabForm = new ExportSettingsForm(pageEntry.getValue(), settings, selectedDataType, pageNote);
			settingsForms.add(exportTabForm);
			tabbedPane.add(pageEntry.getKey(), exportTabForm);
		}
        tabbedPane.setVisible(!pageEntries.isEmpty());
	}

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Export type:");
        mgLabel1.setZz_i18n("ExportMainForm.ExportType");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportTypeComboBox = new MgComboBox();
        mainPanel.add(exportTypeComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Export data for:");
        mgLabel2.setZz_i18n("ExportMainForm.ExportDataForLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportDataTypeComboBox = new MgComboBox();
        mainPanel.add(exportDataTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportPanel = new JPanel();
        exportPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(exportPanel, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        outputFileField = new MgFileBrowseField();
        mainPanel.add(outputFileField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        outputFileLabel = new MgLabel();
        outputFileLabel.setText("Output file:");
        outputFileLabel.setZz_i18n("ExportMainForm.OutputFileLabel");
        mainPanel.add(outputFileLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuedLabel = new MgLabel();
        issuedLabel.setText("Issued:");
        issuedLabel.setZz_i18n("ExportMainForm.IssuedLabel");
        mainPanel.add(issuedLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuedDateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
        mainPanel.add(issuedDateIntervalAndOrgUnitField.$$$getRootComponent$$$(), new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        instructionsLabel = new MgLabel();
        instructionsLabel.setText("InstructionsLabel");
        mainPanel.add(instructionsLabel, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        relevantDateNoteLabel = new MgLabel();
        relevantDateNoteLabel.setText("relevant is VAT date of invoice");
        relevantDateNoteLabel.setZz_i18n("ExportMainForm.IssuedDescriptionLabel");
        mainPanel.add(relevantDateNoteLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        outputFileLabel.setLabelFor(outputFileField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private class ExportTask extends AbstractExportLongRunningTask {

        private String extraMessage;
        private Set<Long> exportedDocumentsIds = new HashSet<>();

        public ExportTask(File outputFile) {
            super(outputFile);
        }

        @Override
        public void run(ProgressCallBack progressCallBack) {
            progressCallBack.updateProgress(null);
            Session session = HibernateUtils.createSession();
            try {
                settings.export(session, getOutputFile(),
                        ((ExportDataType) exportDataTypeComboBox.getSelectedItem()),
                        issuedDateIntervalAndOrgUnitField.getDateInterval(),
                        new HashSet<>(issuedDateIntervalAndOrgUnitField.getSelectedOrganizationUnits()),
                        progressCallBack,
                        new ExportDataSourceMessageHandler() {
                            @Override
                            public void handleMessage(String message) {
                                extraMessage = message;
                            }
                        },
                        new ProcessedDocumentsCallback() {
                            @Override
                            public void addProcessedDocumentIds(Set<Long> ids) {
                                exportedDocumentsIds = ids;
                            }

                            @Override
                            public void removeProcessedDocumentId(Long id) {
                                exportedDocumentsIds.remove(id);
                            }
                        });
            } catch (FileNotFoundException e1) {
                LOG.debug(e1.getMessage(), e1);
                throw new UserException(I18n.i18n("ExportMainForm.CanNotOpenFIleException", "Can not open file {0} for writing.", getOutputFile().getAbsolutePath()));
            } catch (UnsupportedEncodingException e1) {
                LOG.debug(e1.getMessage(), e1);
                throw new UserException(I18n.i18n("ExportMainForm.UnsupportedFileEncodingException", "Unsupported file encoding."));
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
            ExportDataType exportType = ((ExportDataType) exportDataTypeComboBox.getSelectedItem());
            if (exportType == ExportDataType.INVOICES || exportType == ExportDataType.RECEIVED_INVOICES || exportType.equals(ExportDataType.DISPATCH_DOCUMENTS)) {
                markDocumentsAsExported(exportType);
            }
            MgOptionPane.showMessageDialog(mainPanel,
                    I18n.i18n("ExportMainForm.ExportDone", "Export done!") + (extraMessage != null ? "\n" + extraMessage : ""),
                    I18n.i18n("ExportMainForm.Title", "Export form"),
                    extraMessage == null ? MgOptionPane.MessageType.INFORMATION_MESSAGE : MgOptionPane.MessageType.WARNING_MESSAGE);
        }

        private void markDocumentsAsExported(ExportDataType documentType) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                switch (documentType) {
                    case INVOICES:
                        if (settings.isExportToExternalSystem()) {
                            new InvoiceExportedToExternalSystemChunkedUpdater(session).executeUpdate(exportedDocumentsIds);
                        } else {
                            new InvoiceExportedChunkedUpdater(session).executeUpdate(exportedDocumentsIds);
                        }
                        break;
                    case RECEIVED_INVOICES:
                        new ReceivedInvoiceExportedChunkedUpdater(session).executeUpdate(exportedDocumentsIds);
                        break;
                    case DISPATCH_DOCUMENTS:
                        new DispatchDocumentExportedToExternalSystemChunkedUpdater(session).executeUpdate(exportedDocumentsIds);
                        break;
                    default:
                        throw new IllegalArgumentException("Not implemented for " + documentType);
                }
                tx.commit();
            } finally {
                session.close();
            }
        }
    }
}
