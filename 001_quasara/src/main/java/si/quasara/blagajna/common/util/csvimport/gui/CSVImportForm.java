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
import si.quasara.blagajna.common.util.csvimport.CardsCsvImporter;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.common.util.csvimport.OrgFromRegisterImporter;
import si.quasara.blagajna.common.util.csvimport.OrganizationCsvImporter;
import si.quasara.blagajna.common.util.csvimport.PersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.ProductCsvImporter;
import si.quasara.blagajna.common.util.csvimport.UserCsvImporter;
import si.quasara.blagajna.common.util.csvimport.parsers.PartiesFileType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class CSVImportForm extends JPanel implements ActionComponent {

    public static final String FILE_ENCODING_INTERNAL_PROPERTY_KEY = "CSVImportForm.fileEncodingComboBox";
    private JPanel mainPanel = new JPanel();
    private JPanel browseSCVFilesPanel;
    private MgFileBrowseField partiesFileBrowseField;
    private MgFileBrowseField usersFileBrowseField;
    private MgComboBox fileEncodingComboBox;
    private MgComboBox defaultRoleComboBox;
    private MgFileBrowseField productsFileBrowseField;
    private CatalogComboBox catalogComboBox;
    private MgFileBrowseField personsFileBrowseField;
    private MgCheckBox skipPartiesWithExistingVatNumberCheckBox;
    private MgCheckBox skipProductsWithExistingCodesCheckBox;
    private MgCheckBox skipProductsWithExistingBarcodeCheckBox;
    private MgComboBox partiesFileTypeComboBox;
    private MgButton branchesMgButton;
    private MgFileBrowseField vatNumbersFileBrowseField;
    private MgFileBrowseField cardsFileBrowseField;
    private JSeparator cardsSeparator;
    private JSeparator personsSeparator;
    private JSeparator usersSeparator;
    private JSeparator partiesSeparator;
    private MgLabel branchesLabel;
    private JSeparator productsSeparator;

    public CSVImportForm() {
        $$$setupUI$$$();
        add(mainPanel);
        putClientProperty("title", I18n.i18n("CSVImportForm.Title", "Import CSV data"));
        FileExtensionFilter filter = new FileExtensionFilter("csv", "Comma separated values");
        partiesFileBrowseField.setFileFilter(filter);
        usersFileBrowseField.setFileFilter(filter);
        productsFileBrowseField.setFileFilter(filter);
        personsFileBrowseField.setFileFilter(filter);
        vatNumbersFileBrowseField.setFileFilter(filter);
        fileEncodingComboBox.addItems(Charset.availableCharsets().keySet());
        fileEncodingComboBox.setDefaultSelectedItem(getDefaultEncoding());
        partiesFileTypeComboBox.addItems(PartiesFileType.values());
        partiesFileTypeComboBox.setDefaultSelectedItem(getDefaultFileType());
        partiesFileTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updatePartiesImportSettings();
            }
        });
        updatePartiesImportSettings();

        Session session = HibernateUtils.createSession();
        try {
            defaultRoleComboBox.addItems(RoleDAO.getInstance(session).findAll());
            defaultRoleComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
        OkCancelPanel okCancelPanel = new OkCancelPanel(browseSCVFilesPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    if (checkFileSelected()) {
                        handleImport();
                        saveInternalProperties();
                        fireActionPerformed("Close");
                    }
                } else {
                    fireActionPerformed("Close");
                }
            }
        });

        branchesMgButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final BranchValuesForm panel = new BranchValuesForm();
                final MgDialog dialog = new MgDialog(null, I18n.i18n("CSVImportForm.PossibleBranches.Title", "Possible branches."), panel);
                dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                panel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);
            }
        });
        handleElementVisibility();
        mainPanel.add(okCancelPanel);
        putClientProperty("IsResizable", Boolean.FALSE);
    }

    private void saveInternalProperties() {
        User.currentUser().getInternalProperties().setProperty(FILE_ENCODING_INTERNAL_PROPERTY_KEY, fileEncodingComboBox.getSelectedItem().toString());
    }

    private PartiesFileType getDefaultFileType() {
        return Party.defaultParty().isQuasara() ? PartiesFileType.PIRS : PartiesFileType.QUASARA;
    }

    private String getDefaultEncoding() {
        return ObjectUtils.coalesce(
                User.currentUser().getInternalProperties().getProperty(FILE_ENCODING_INTERNAL_PROPERTY_KEY),
                "windows-1250");
    }

    private boolean checkFileSelected() {
        boolean isFileSelected = partiesFileBrowseField.isEntered() ||
                usersFileBrowseField.isEntered() ||
                productsFileBrowseField.isEntered() ||
                personsFileBrowseField.isEntered() ||
                vatNumbersFileBrowseField.isEntered() ||
                cardsFileBrowseField.isEntered();
        if (!isFileSelected) {
            MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("CSVImportTask.FileNotSelectedDialog.Message", "Please select file for import"),
                    I18n.i18n("CSVImportTask.FileNotSelectedDialog.Title", "File not selected"),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }
        return isFileSelected;
    }

    private void handleElementVisibility() {
        boolean isHardcodedUser = User.currentUser().isHardcoded();
        boolean isQuasara = Party.defaultParty().isQuasara();
        boolean isStore = OrganizationUnitSettings.getInstance().isStore();
        partiesSeparator.setVisible(isHardcodedUser);
        partiesFileBrowseField.setVisible(isHardcodedUser);
        vatNumbersFileBrowseField.setVisible(isHardcodedUser);
        partiesFileTypeComboBox.setVisible(isHardcodedUser && isQuasara);
        skipPartiesWithExistingVatNumberCheckBox.setVisible(isHardcodedUser);
        branchesLabel.setVisible(isHardcodedUser);
        branchesMgButton.setVisible(isHardcodedUser);
        productsSeparator.setVisible(isStore);
        productsFileBrowseField.setVisible(isStore);
        catalogComboBox.setVisible(isStore);
        skipProductsWithExistingCodesCheckBox.setVisible(isStore);
        skipProductsWithExistingBarcodeCheckBox.setVisible(isStore);
        usersSeparator.setVisible(isHardcodedUser);
        usersFileBrowseField.setVisible(isHardcodedUser);
        defaultRoleComboBox.setVisible(isHardcodedUser);
        personsSeparator.setVisible(isHardcodedUser);
        personsFileBrowseField.setVisible(isHardcodedUser);
        cardsSeparator.setVisible(isHardcodedUser);
        cardsFileBrowseField.setVisible(isHardcodedUser);
    }

    private void updatePartiesImportSettings() {
        PartiesFileType selectedType = (PartiesFileType) partiesFileTypeComboBox.getSelectedItem();
        boolean isQuasaraType = selectedType == PartiesFileType.QUASARA;
        skipPartiesWithExistingVatNumberCheckBox.setEnabled(isQuasaraType);
        if (!isQuasaraType) {
            skipPartiesWithExistingVatNumberCheckBox.setSelected(true);
        }
    }

    public void handleImport() {
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {

            boolean isImportOK;

            @Override
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                isImportOK = importOrganizations();
                if (isImportOK) isImportOK = importOrganizationsFromRegister();
                if (isImportOK) isImportOK = importUsers();
                if (isImportOK) isImportOK = importProducts(progressCallBack);
                if (isImportOK) isImportOK = importCards();
                if (isImportOK) isImportOK = importPersons();
            }

            @Override
            public String getTitle() {
                return I18n.i18n("CSVImportTask.CSVDataImport", "CSV data import");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("CSVImportTask.ImportingData", "Importing data ...");
            }

            @Override
            public String getMinorText() {
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
                if (isImportOK) {
                    MgOptionPane.showMessageDialog(mainPanel, I18n.i18n("CSVImportForm.ImportDone", "Import done!"));
                } else {
                    showFileNotValid();
                }
            }
        });
    }

    private boolean importCards() {
        if (!cardsFileBrowseField.isEntered()) return true;
        String cardsCsvFile = cardsFileBrowseField.getFile().getAbsolutePath();
        if (cardsCsvFile != null && cardsCsvFile.length() != 0 && cardsCsvFile.toLowerCase().endsWith("csv")) {
            CsvImporter importer = new CardsCsvImporter(cardsCsvFile, fileCharset());
            importer.doImport();
            return true;
        } else {
            return false;
        }
    }

    private boolean importOrganizationsFromRegister() {
        if (!vatNumbersFileBrowseField.isEntered()) return true;
        String vatNumbersFile = vatNumbersFileBrowseField.getFile().getAbsolutePath();
        if (vatNumbersFile != null && vatNumbersFile.length() != 0 && vatNumbersFile.toLowerCase().endsWith("csv")) {
            CsvImporter importer = new OrgFromRegisterImporter(vatNumbersFile, fileCharset(), skipPartiesWithExistingVatNumberCheckBox.isSelected());
            importer.doImport();
            return true;
        } else {
            return false;
        }
    }

    private boolean importPersons() {
        if (!personsFileBrowseField.isEntered()) return true;
        String personsCSVFile = personsFileBrowseField.getFile().getAbsolutePath();
        if (personsCSVFile != null && personsCSVFile.length() != 0 && personsCSVFile.toLowerCase().endsWith("csv")) {
            CsvImporter importer = new PersonCsvImporter(personsCSVFile, fileCharset());
            importer.doImport();
            return true;
        } else {
            return false;
        }
    }

    private boolean importProducts(ProgressCallBack progressCallBack) {
        if (!productsFileBrowseField.isEntered()) return true;
        String productsCSVFile = productsFileBrowseField.getFile().getAbsolutePath();
        if (productsCSVFile != null && productsCSVFile.length() != 0 && productsCSVFile.toLowerCase().endsWith("csv")) {
            Catalog catalog = catalogComboBox.getCatalog();
            if (catalog == null) {
                throw new UserException("You should select catalog!");
            }
            ProductCsvImporter importer =  new ProductCsvImporter(productsCSVFile, catalog, fileCharset(),
                    skipProductsWithExistingCodesCheckBox.isSelected(), skipProductsWithExistingBarcodeCheckBox.isSelected());
            importer.doImport(progressCallBack);
            return true;
        } else {
            return false;
        }
    }

    private boolean importUsers() {
        if (!usersFileBrowseField.isEntered()) return true;
        String usersCSVFile = usersFileBrowseField.getFile().getAbsolutePath();
        if (usersCSVFile != null && usersCSVFile.length() != 0 && usersCSVFile.toLowerCase().endsWith("csv")) {
            UserCsvImporter importer = new UserCsvImporter(usersCSVFile, (Role) defaultRoleComboBox.getSelectedItem(), fileCharset());
            importer.doImport();
            return true;
        } else {
            return false;
        }
    }

    private boolean importOrganizations() {
        if (!partiesFileBrowseField.isEntered()) return true;
        String csvFile = partiesFileBrowseField.getFile().getAbsolutePath();
        if (csvFile != null && csvFile.length() != 0 && csvFile.toLowerCase().endsWith("csv")) {
            CsvImporter importer = new OrganizationCsvImporter(csvFile, fileCharset(),
                    (PartiesFileType) partiesFileTypeComboBox.getSelectedItem(),
                    skipPartiesWithExistingVatNumberCheckBox.isSelected());
            importer.doImport();
            return true;
        } else {
            return false;
        }
    }

    private Charset fileCharset() {
        return Charset.forName(fileEncodingComboBox.getSelectedItem().toString());
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, 1001, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    private void createUIComponents() {
        catalogComboBox = new CatalogComboBox(true);
    }

    private void showFileNotValid() {
        MgOptionPane.showConfirmDialog(this,
                I18n.i18n("CSVImportTask.FileNotValidDialog.Message", "Please select valid file for import!"),
                I18n.i18n("CSVImportTask.FileNotValidDialog.Title", "File not valid"),
                MgOptionPane.OptionType.OK_OPTION,
                MgOptionPane.MessageType.INFORMATION_MESSAGE);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        browseSCVFilesPanel = new JPanel();
        browseSCVFilesPanel.setLayout(new GridLayoutManager(19, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel partiesLabel = new MgLabel();
        partiesLabel.setText("Parties CSV file");
        partiesLabel.setZz_i18n("CSVImportForm.PartiesCSVFileLabel");
        browseSCVFilesPanel.add(partiesLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel usersLabel = new MgLabel();
        usersLabel.setText("Users CSV file");
        usersLabel.setVisible(true);
        usersLabel.setZz_i18n("CSVImportForm.UsersCSVFileLabel");
        browseSCVFilesPanel.add(usersLabel, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partiesFileBrowseField = new MgFileBrowseField();
        browseSCVFilesPanel.add(partiesFileBrowseField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        usersFileBrowseField = new MgFileBrowseField();
        usersFileBrowseField.setVisible(true);
        browseSCVFilesPanel.add(usersFileBrowseField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel encodingLabel = new MgLabel();
        encodingLabel.setText("Choose file encoding");
        encodingLabel.setZz_i18n("CSVImportForm.ChooseFileEncodingLabel");
        browseSCVFilesPanel.add(encodingLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fileEncodingComboBox = new MgComboBox();
        browseSCVFilesPanel.add(fileEncodingComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel roleLabel = new MgLabel();
        roleLabel.setText("Select default users role");
        roleLabel.setVisible(true);
        roleLabel.setZz_i18n("CSVImportForm.SelectDefaultUsersRoleLabel");
        browseSCVFilesPanel.add(roleLabel, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultRoleComboBox = new MgComboBox();
        defaultRoleComboBox.setVisible(true);
        browseSCVFilesPanel.add(defaultRoleComboBox, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel productsLabel = new MgLabel();
        productsLabel.setText("Products CSV file");
        productsLabel.setZz_i18n("CSVImportForm.ProductsCSVFileLabel");
        browseSCVFilesPanel.add(productsLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productsFileBrowseField = new MgFileBrowseField();
        browseSCVFilesPanel.add(productsFileBrowseField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel catalogLabel = new MgLabel();
        catalogLabel.setText("Select catalog");
        catalogLabel.setZz_i18n("CSVImportForm.SelectCatalogLabel");
        browseSCVFilesPanel.add(catalogLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        browseSCVFilesPanel.add(catalogComboBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        personsFileBrowseField = new MgFileBrowseField();
        browseSCVFilesPanel.add(personsFileBrowseField, new GridConstraints(16, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel personsLabel = new MgLabel();
        personsLabel.setText("Persons CSV file");
        personsLabel.setZz_i18n("CSVImportForm.PersonsCSVFileLabel");
        browseSCVFilesPanel.add(personsLabel, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        usersSeparator = new JSeparator();
        usersSeparator.setVisible(true);
        browseSCVFilesPanel.add(usersSeparator, new GridConstraints(12, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        productsSeparator = new JSeparator();
        browseSCVFilesPanel.add(productsSeparator, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        partiesFileTypeComboBox = new MgComboBox();
        browseSCVFilesPanel.add(partiesFileTypeComboBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel fileTypeLabel = new MgLabel();
        fileTypeLabel.setText("File type");
        fileTypeLabel.setZz_i18n("CSVImportForm.PartiesFileTypeLabel");
        browseSCVFilesPanel.add(fileTypeLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        skipPartiesWithExistingVatNumberCheckBox = new MgCheckBox();
        skipPartiesWithExistingVatNumberCheckBox.setText("skip parties with existing VAT number");
        skipPartiesWithExistingVatNumberCheckBox.setZz_i18n("CSVImportForm.SkipPartiesWithExistingVatNumbersCheckBox");
        browseSCVFilesPanel.add(skipPartiesWithExistingVatNumberCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        branchesMgButton = new MgButton();
        branchesMgButton.setText("Branches");
        branchesMgButton.setZz_i18n("CSVImportForm.BranchesButton");
        browseSCVFilesPanel.add(branchesMgButton, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        branchesLabel = new MgLabel();
        branchesLabel.setText("Possible branches:");
        branchesLabel.setZz_i18n("CSVImportForm.PossibleBranchesLabel");
        browseSCVFilesPanel.add(branchesLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        personsSeparator = new JSeparator();
        browseSCVFilesPanel.add(personsSeparator, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel vatNumbersLabel = new MgLabel();
        vatNumbersLabel.setText("Vat numbers file");
        vatNumbersLabel.setZz_i18n("CSVImportForm.VatCsvFileLabel");
        browseSCVFilesPanel.add(vatNumbersLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vatNumbersFileBrowseField = new MgFileBrowseField();
        browseSCVFilesPanel.add(vatNumbersFileBrowseField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel cardsLabel = new MgLabel();
        cardsLabel.setText("Cards CSV file");
        cardsLabel.setZz_i18n("CSVImportForm.CardsCSVFileLabel");
        browseSCVFilesPanel.add(cardsLabel, new GridConstraints(18, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardsFileBrowseField = new MgFileBrowseField();
        browseSCVFilesPanel.add(cardsFileBrowseField, new GridConstraints(18, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        cardsSeparator = new JSeparator();
        browseSCVFilesPanel.add(cardsSeparator, new GridConstraints(17, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        partiesSeparator = new JSeparator();
        browseSCVFilesPanel.add(partiesSeparator, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        skipProductsWithExistingCodesCheckBox = new MgCheckBox();
        skipProductsWithExistingCodesCheckBox.setText("skip products with existing code");
        skipProductsWithExistingCodesCheckBox.setZz_i18n("CSVImportForm.SkipProductsWithExistingCodeCheckBox");
        browseSCVFilesPanel.add(skipProductsWithExistingCodesCheckBox, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        skipProductsWithExistingBarcodeCheckBox = new MgCheckBox();
        skipProductsWithExistingBarcodeCheckBox.setText("skip products with existing barcode");
        skipProductsWithExistingBarcodeCheckBox.setZz_i18n("CSVImportForm.SkipProductsWithExistingBarcodeCheckBox");
        browseSCVFilesPanel.add(skipProductsWithExistingBarcodeCheckBox, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partiesLabel.setLabelFor(partiesFileBrowseField);
        usersLabel.setLabelFor(usersFileBrowseField);
        roleLabel.setLabelFor(defaultRoleComboBox);
        productsLabel.setLabelFor(productsFileBrowseField);
        catalogLabel.setLabelFor(catalogComboBox);
        personsLabel.setLabelFor(personsFileBrowseField);
        fileTypeLabel.setLabelFor(partiesFileTypeComboBox);
        vatNumbersLabel.setLabelFor(vatNumbersFileBrowseField);
        cardsLabel.setLabelFor(cardsFileBrowseField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return browseSCVFilesPanel;
    }
}
