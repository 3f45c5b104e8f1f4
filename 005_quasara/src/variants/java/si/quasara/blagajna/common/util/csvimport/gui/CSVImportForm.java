/*
 * Swing form that lets the user pick several CSV files and import them in one go: parties, parties
 * looked up by VAT number, users, products, persons for meals and cards. The constructor builds
 * the widget grid, fills the encoding, file type and role choosers, and wires the listeners. The
 * OK/Cancel panel built around the grid triggers handleImport and then tells this form's own
 * listeners to close with a "Close" command. handleImport runs each importer in a fixed order and
 * skips any whose file path does not end in "csv". All importers share the one encoding chosen at
 * the top, and the parties and register imports share the skip-existing-VAT checkbox.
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
import si.quasara.blagajna.common.util.csvimport.CardsCsvImporter;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.common.util.csvimport.LunchPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.OrgFromRegisterImporter;
import si.quasara.blagajna.common.util.csvimport.OrganizationCsvImporter;
import si.quasara.blagajna.common.util.csvimport.PersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.ProductCsvImporter;
import si.quasara.blagajna.common.util.csvimport.UserCsvImporter;
import si.quasara.blagajna.common.util.csvimport.parsers.PartiesFileType;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.UserException;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.CsvRowParserComboBox;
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

/**
 * Reports to its listeners only through fireActionPerformed, and only with the "Close" command.
 */
public class CSVImportForm extends JPanel implements ActionComponent {

   /**
    * Outer container added to this panel; it ends up holding only the OK/Cancel panel, which is
    * given the grid panel browseSCVFilesPanel.
    */
   private JPanel mainPanel = new JPanel();

   private MgFileBrowseField partiesFileBrowseField;
   private MgFileBrowseField usersFileBrowseField;
   private MgComboBox fileEncodingComboBox;
   private MgComboBox defaultRoleComboBox;
   private MgFileBrowseField productsFileBrowseField;
   private CatalogComboBox catalogComboBox;
   private MgFileBrowseField personsFileBrowseField;
   /**
    * Read by both importOrganizations and importOrganizationsFromRegister.
    * updatePartiesImportSettings locks it on for every non-QUASARA file type.
    */
   private MgCheckBox skipPartiesWithExistingVatNumberCheckBox;
   private MgCheckBox skipProductsWithExistingCodesCheckBox;
   private MgCheckBox skipProductsWithExistingBarcodeCheckBox;
   /**
    * Its selection feeds the parties importer and decides, through updatePartiesImportSettings,
    * whether the VAT checkbox may be changed.
    */
   private MgComboBox partiesFileTypeComboBox;
   private MgButton branchesMgButton;
   private MgFileBrowseField personsForLunchFileBrowseField;
   private JPartySummaryField payerPartySummaryField;
   private MgFileBrowseField vatNumbersFileBrowseField;
   private MgFileBrowseField cardsFileBrowseField;
   /**
    * Starts disabled in the layout and is enabled only while the payer field holds a party
    * summary.
    */
   private MgCheckBox deletePersonsWithSamePayerCheckBox;
   /**
    * Supplies the row parser handed to the meal-persons importer.
    */
   private CsvRowParserComboBox csvPersonRowParserField;

   /**
    * Builds the form and leaves it ready to show. No import runs until OK is pressed.
    */
   public CSVImportForm () {
      // Must run first: it creates every widget field used below, so touching any of them earlier
      // would throw a NullPointerException.
      $$$setupUI$$$();
      add(mainPanel);

      // One filter object is shared by the browse fields listed below.
      FileExtensionFilter filter = new FileExtensionFilter("csv", "Comma separated values");
      partiesFileBrowseField.setFileFilter(filter);
      usersFileBrowseField.setFileFilter(filter);
      productsFileBrowseField.setFileFilter(filter);
      personsFileBrowseField.setFileFilter(filter);
      personsForLunchFileBrowseField.setFileFilter(filter);
      vatNumbersFileBrowseField.setFileFilter(filter);

      // The list comes from the charsets this JVM supports, so any name picked here can be passed
      // to Charset.forName in fileCharset.
      fileEncodingComboBox.addItems(Charset.availableCharsets().keySet());
      fileEncodingComboBox.setDefaultSelectedItem("windows-1250");

      partiesFileTypeComboBox.addItems(PartiesFileType.values());
      // Installations where the default party is Quasara default to PIRS. All others default to
      // QUASARA, and row 99 hides the chooser there so they stay on it.
      partiesFileTypeComboBox.setDefaultSelectedItem(Party.defaultParty().isQuasara()
               ? PartiesFileType.PIRS : PartiesFileType.QUASARA);
      // The listener only reacts to later changes, so the checkbox is synced once by hand just
      // after it is attached. Swing may report one change as several item events. Each call reads
      // the current selection, so repeated calls give the same result.
      partiesFileTypeComboBox.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged (ItemEvent e) {
            updatePartiesImportSettings();
         }
      });
      // Needed because the default file type was set before the listener existed. Without this
      // call the VAT checkbox would not match that default, for example it would stay unlocked for
      // PIRS.
      updatePartiesImportSettings();
      partiesFileTypeComboBox.setVisible(Party.defaultParty().isQuasara());

      // Short-lived session, used only to load the roles once. The finally block closes it even
      // when findAll throws.
      Session session = HibernateUtils.createSession();
      try {
         defaultRoleComboBox.addItems(RoleDAO.getInstance(session).findAll());
         defaultRoleComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
      }
      finally {
         session.close();
      }

      // The grid panel is handed to the OK/Cancel panel, and that wrapper, not the grid panel
      // itself, is what gets added to mainPanel at the end of the constructor.
      OkCancelPanel okCancelPanel = new OkCancelPanel(browseSCVFilesPanel);
      okCancelPanel.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed (ActionEvent e) {
            // On OK the three steps run in order: import, confirmation message, close. If any
            // importer throws, for example UserException when no catalog is chosen, the message
            // and the close are skipped and the form stays open. Earlier imports in handleImport
            // have already run by then. Every other command only closes the form.
            if ("OK".equals(e.getActionCommand())) {
               handleImport();
               MgOptionPane.showMessageDialog(mainPanel,
                        I18n.i18n("CSVImportForm.ImportDone", "Import done!"));
               fireActionPerformed("Close");
            }
            else {
               fireActionPerformed("Close");
            }
         }
      });

      // Each click builds a new BranchValuesForm and dialog. Any action the panel fires disposes
      // that dialog.
      branchesMgButton.addActionListener(new ActionListener() {
         public void actionPerformed (ActionEvent e) {
            final BranchValuesForm panel = new BranchValuesForm();
            final MgDialog dialog = new MgDialog(null,
                     I18n.i18n("CSVImportForm.PossibleBranches.Title", "Possible branches."), panel);
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            panel.addActionListener(new ActionListener() {
               public void actionPerformed (ActionEvent actionEvent) {
                  dialog.dispose();
               }
            });
            dialog.setVisible(true);
         }
      });

      // Keeps the delete option tied to the payer: with no payer there is nothing to match, so the
      // checkbox stays disabled.
      payerPartySummaryField.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed (ActionEvent e) {
            deletePersonsWithSamePayerCheckBox.setEnabled(payerPartySummaryField.getPartySummary() != null);
         }
      });

      mainPanel.add(okCancelPanel);
   }

   /**
    * Only the QUASARA file type lets the user decide about skipping existing VAT numbers. For
    * any other type the option is forced on and locked. The same checkbox value is also passed to
    * the register import.
    */
   private void updatePartiesImportSettings () {
      PartiesFileType selectedType = (PartiesFileType) partiesFileTypeComboBox.getSelectedItem();
      boolean isQuasaraType = selectedType == PartiesFileType.QUASARA;
      skipPartiesWithExistingVatNumberCheckBox.setEnabled(isQuasaraType);
      if (!isQuasaraType) {
         skipPartiesWithExistingVatNumberCheckBox.setSelected(true);
      }
   }

   /**
    * Runs six importers in a fixed order: organizations, register lookup, users, products, meal
    * persons, cards. Each is skipped when its file path fails the csv check. An exception stops
    * the rest: if products throw for a missing catalog, the organizations and users imports are
    * already done, while meal persons and cards never run. importPersons is not part of this
    * sequence.
    */
   public void handleImport () {
      importOrganizations();
      importOrganizationsFromRegister();
      importUsers();
      importProducts();
      importPersonsForLunch();
      importCards();
   }

   /**
    * Same guard as the other imports: the absolute path must be non-empty and end with "csv".
    * "C:\data\cards.csv" passes. "cards.CSV" and "cards.txt" fail the case-sensitive endsWith and
    * are skipped without a message.
    */
   private void importCards () {
      String cardsCsvFile = cardsFileBrowseField.getFile().getAbsolutePath();
      if (cardsCsvFile != null && cardsCsvFile.length() != 0 && cardsCsvFile.endsWith("csv")) {
         CsvImporter importer = new CardsCsvImporter(cardsCsvFile, fileCharset());
         importer.doImport();
      }
   }

   /**
    * Hands the importer the chosen row parser, the payer summary (null when none is picked), the
    * delete-same-payer flag and the shared charset.
    */
   private void importPersonsForLunch () {
      String personsForLunchCsvFile = personsForLunchFileBrowseField.getFile().getAbsolutePath();
      if (personsForLunchCsvFile != null && personsForLunchCsvFile.length() != 0 && personsForLunchCsvFile.endsWith("csv")) {
         CsvImporter importer = new LunchPersonCsvImporter(personsForLunchCsvFile, csvPersonRowParserField.getParser(),
                                                           payerPartySummaryField.getPartySummary(), deletePersonsWithSamePayerCheckBox.isSelected(),
                                                           fileCharset());
         importer.doImport();
      }
   }

   /**
    * Reads VAT numbers from the file and hands them to OrgFromRegisterImporter, reusing the
    * parties skip-existing-VAT checkbox as its skip flag.
    */
   private void importOrganizationsFromRegister () {
      String vatNumbersFile = vatNumbersFileBrowseField.getFile().getAbsolutePath();
      if (vatNumbersFile != null && vatNumbersFile.length() != 0 && vatNumbersFile.endsWith("csv")) {
         CsvImporter importer = new OrgFromRegisterImporter(vatNumbersFile, fileCharset(),
                                                            skipPartiesWithExistingVatNumberCheckBox.isSelected());
         importer.doImport();
      }
   }

   /**
    * Imports the persons file through PersonCsvImporter, using the shared charset and the same csv
    * path guard.
    */
   @SuppressWarnings ("unused")
   private void importPersons () {
      String personsCSVFile = personsFileBrowseField.getFile().getAbsolutePath();
      if (personsCSVFile != null && personsCSVFile.length() != 0 && personsCSVFile.endsWith("csv")) {
         CsvImporter importer = new PersonCsvImporter(personsCSVFile, fileCharset());
         importer.doImport();
      }
   }

   /**
    * The catalog is required only when a products file passes the guard. It is checked before the
    * importer is built, so a missing catalog aborts without importing any product.
    */
   private void importProducts () {
      String productsCSVFile = productsFileBrowseField.getFile().getAbsolutePath();
      if (productsCSVFile != null && productsCSVFile.length() != 0 && productsCSVFile.endsWith("csv")) {
         Catalog catalog = catalogComboBox.getCatalog();
         if (catalog == null) {
            throw new UserException("You should select catalog!");
         }
         ProductCsvImporter importer = new ProductCsvImporter(productsCSVFile, catalog, fileCharset(),
                                                              skipProductsWithExistingCodesCheckBox.isSelected(),
                                                              skipProductsWithExistingBarcodeCheckBox.isSelected());
         importer.doImport();
      }
   }

   /**
    * The users chooser and role chooser are hidden in the layout, so the role passed is whatever
    * the role combo holds as its selection.
    */
   private void importUsers () {
      String usersCSVFile = usersFileBrowseField.getFile().getAbsolutePath();
      if (usersCSVFile != null && usersCSVFile.length() != 0 && usersCSVFile.endsWith("csv")) {
         UserCsvImporter importer = new UserCsvImporter(usersCSVFile, (Role) defaultRoleComboBox.getSelectedItem(),
                                                        fileCharset());
         importer.doImport();

      }
   }

   /**
    * Passes the selected PartiesFileType and the skip-VAT flag. For any type other than QUASARA,
    * updatePartiesImportSettings has forced that flag to true.
    */
   private void importOrganizations () {
      String csvFile = partiesFileBrowseField.getFile().getAbsolutePath();
      if (csvFile != null && csvFile.length() != 0 && csvFile.endsWith("csv")) {
         CsvImporter importer = new OrganizationCsvImporter(csvFile, fileCharset(),
                                                            (PartiesFileType) partiesFileTypeComboBox.getSelectedItem(),
                                                            skipPartiesWithExistingVatNumberCheckBox.isSelected());
         importer.doImport();
      }
   }

   /**
    * Re-read on every call, so each importer uses the encoding selected when OK was pressed, for
    * example windows-1250 unless the user changed it.
    */
   private Charset fileCharset () {
      return Charset.forName(fileEncodingComboBox.getSelectedItem().toString());
   }

   /**
    * Stores the listener in the listenerList inherited from JComponent, which fireActionPerformed
    * reads.
    */
   public void addActionListener (ActionListener actionListener) {
      listenerList.add(ActionListener.class, actionListener);
   }

   public void removeActionListener (ActionListener actionListener) {
      listenerList.remove(ActionListener.class, actionListener);
   }

   /**
    * The event's source is this form and its command is the given string; the constructor only
    * ever passes "Close". getListeners returns an array copy, so a listener that removes itself
    * during the loop does not disturb it.
    */
   protected void fireActionPerformed (String actionCommand) {
      ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
      for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
         actionListener.actionPerformed(actionEvent);
      }
   }

   /**
    * Runs inside the layout setup before any widget is placed, so catalogComboBox exists when it
    * is added to row 9.
    */
   private void createUIComponents () {
      catalogComboBox = new CatalogComboBox(true, false);
   }

   // Builds the form layout and creates all of its widgets.
   private void $$$setupUI$$$ () {
      createUIComponents();
      // The grid has 23 rows and 3 columns. Rows in order: 0 encoding, 1 separator, 2 parties
      // file, 3 VAT numbers file, 4 file type, 5 skip-VAT checkbox, 6 branches, 7 separator, 8
      // products file, 9 catalog and skip-code, 10 skip-barcode, 11 to 13 hidden separator, users
      // file and role, 14 separator, 15 meal persons file, 16 payer, 17 delete checkbox, 18 row
      // format, 19 separator, 20 persons file, 21 separator, 22 cards file.
      browseSCVFilesPanel = new JPanel();
      browseSCVFilesPanel.setLayout(new GridLayoutManager(23, 3, new Insets(0, 0, 0, 0), -1, -1));
      MgLabel mgLabel1 = new MgLabel();
      mgLabel1.setText("Parties CSV file");
      mgLabel1.setZz_i18n("CSVImportForm.PartiesCSVFileLabel");
      // The first four GridConstraints arguments are row, column, row span and column span. Labels
      // sit in column 0, and most inputs start at column 1 and span two columns.
      browseSCVFilesPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      MgLabel mgLabel2 = new MgLabel();
      mgLabel2.setText("Users CSV file");
      mgLabel2.setVisible(false);
      mgLabel2.setZz_i18n("CSVImportForm.UsersCSVFileLabel");
      browseSCVFilesPanel.add(mgLabel2, new GridConstraints(12, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      partiesFileBrowseField = new MgFileBrowseField();
      browseSCVFilesPanel.add(partiesFileBrowseField,
                              new GridConstraints(2, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      usersFileBrowseField = new MgFileBrowseField();
      usersFileBrowseField.setVisible(false);
      browseSCVFilesPanel.add(usersFileBrowseField,
                              new GridConstraints(12, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      MgLabel mgLabel3 = new MgLabel();
      mgLabel3.setText("Choose file encoding");
      mgLabel3.setZz_i18n("CSVImportForm.ChooseFileEncodingLabel");
      browseSCVFilesPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      fileEncodingComboBox = new MgComboBox();
      browseSCVFilesPanel.add(fileEncodingComboBox,
                              new GridConstraints(0, 1, 1, 2, 8, 0, 2, 0, null, null, null, 0, false));
      MgLabel mgLabel4 = new MgLabel();
      mgLabel4.setText("Select default users role");
      mgLabel4.setVisible(false);
      mgLabel4.setZz_i18n("CSVImportForm.SelectDefaultUsersRoleLabel");
      browseSCVFilesPanel.add(mgLabel4, new GridConstraints(13, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      defaultRoleComboBox = new MgComboBox();
      defaultRoleComboBox.setVisible(false);
      browseSCVFilesPanel.add(defaultRoleComboBox,
                              new GridConstraints(13, 1, 1, 2, 8, 0, 2, 0, null, null, null, 0, false));
      MgLabel mgLabel5 = new MgLabel();
      mgLabel5.setText("Products CSV file");
      mgLabel5.setZz_i18n("CSVImportForm.ProductsCSVFileLabel");
      browseSCVFilesPanel.add(mgLabel5, new GridConstraints(8, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      productsFileBrowseField = new MgFileBrowseField();
      browseSCVFilesPanel.add(productsFileBrowseField,
                              new GridConstraints(8, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      MgLabel mgLabel6 = new MgLabel();
      mgLabel6.setText("Select catalog");
      mgLabel6.setZz_i18n("CSVImportForm.SelectCatalogLabel");
      browseSCVFilesPanel.add(mgLabel6, new GridConstraints(9, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      browseSCVFilesPanel.add(catalogComboBox,
                              new GridConstraints(9, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      personsFileBrowseField = new MgFileBrowseField();
      browseSCVFilesPanel.add(personsFileBrowseField,
                              new GridConstraints(20, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      MgLabel mgLabel7 = new MgLabel();
      mgLabel7.setText("Persons CSV file");
      mgLabel7.setZz_i18n("CSVImportForm.PersonsCSVFileLabel");
      browseSCVFilesPanel.add(mgLabel7, new GridConstraints(20, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      skipProductsWithExistingCodesCheckBox = new MgCheckBox();
      skipProductsWithExistingCodesCheckBox.setText("skip products with existing code");
      skipProductsWithExistingCodesCheckBox.setZz_i18n("CSVImportForm.SkipProductsWithExistingCodeCheckBox");
      browseSCVFilesPanel.add(skipProductsWithExistingCodesCheckBox,
                              new GridConstraints(9, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
      skipProductsWithExistingBarcodeCheckBox = new MgCheckBox();
      skipProductsWithExistingBarcodeCheckBox.setText("skip products with existing barcode");
      skipProductsWithExistingBarcodeCheckBox.setZz_i18n("CSVImportForm.SkipProductsWithExistingBarcodeCheckBox");
      browseSCVFilesPanel.add(skipProductsWithExistingBarcodeCheckBox,
                              new GridConstraints(10, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
      JSeparator separator1 = new JSeparator();
      separator1.setVisible(false);
      // Separators span all three columns. This one sits in row 11, above the users block, and is
      // hidden together with that block.
      browseSCVFilesPanel.add(separator1, new GridConstraints(11, 0, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
      JSeparator separator2 = new JSeparator();
      browseSCVFilesPanel.add(separator2, new GridConstraints(7, 0, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
      JSeparator separator3 = new JSeparator();
      browseSCVFilesPanel.add(separator3, new GridConstraints(1, 0, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
      JSeparator separator4 = new JSeparator();
      browseSCVFilesPanel.add(separator4, new GridConstraints(14, 0, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
      partiesFileTypeComboBox = new MgComboBox();
      browseSCVFilesPanel.add(partiesFileTypeComboBox,
                              new GridConstraints(4, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
      MgLabel mgLabel8 = new MgLabel();
      mgLabel8.setText("File type");
      mgLabel8.setZz_i18n("CSVImportForm.PartiesFileTypeLabel");
      browseSCVFilesPanel.add(mgLabel8, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      skipPartiesWithExistingVatNumberCheckBox = new MgCheckBox();
      skipPartiesWithExistingVatNumberCheckBox.setText("skip parties with existing VAT number");
      skipPartiesWithExistingVatNumberCheckBox.setZz_i18n("CSVImportForm.SkipPartiesWithExistingVatNumbersCheckBox");
      browseSCVFilesPanel.add(skipPartiesWithExistingVatNumberCheckBox,
                              new GridConstraints(5, 1, 1, 2, 8, 0, 3, 0, null, null, null, 0, false));
      branchesMgButton = new MgButton();
      branchesMgButton.setText("Branches");
      branchesMgButton.setZz_i18n("CSVImportForm.BranchesButton");
      browseSCVFilesPanel.add(branchesMgButton,
                              new GridConstraints(6, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
      MgLabel mgLabel9 = new MgLabel();
      mgLabel9.setText("Possible branches:");
      mgLabel9.setZz_i18n("CSVImportForm.PossibleBranchesLabel");
      browseSCVFilesPanel.add(mgLabel9, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      JSeparator separator5 = new JSeparator();
      browseSCVFilesPanel.add(separator5, new GridConstraints(19, 0, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
      MgLabel mgLabel10 = new MgLabel();
      mgLabel10.setText("Persons (meal) CSV file");
      mgLabel10.setZz_i18n("CSVImportForm.LunchPersonsCSVFileLabel");
      browseSCVFilesPanel.add(mgLabel10, new GridConstraints(15, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      personsForLunchFileBrowseField = new MgFileBrowseField();
      browseSCVFilesPanel.add(personsForLunchFileBrowseField,
                              new GridConstraints(15, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      MgLabel mgLabel11 = new MgLabel();
      mgLabel11.setText("Payer");
      mgLabel11.setZz_i18n("CSVImportForm.PayerLabel");
      browseSCVFilesPanel.add(mgLabel11, new GridConstraints(16, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      payerPartySummaryField = new JPartySummaryField();
      browseSCVFilesPanel.add(payerPartySummaryField,
                              new GridConstraints(16, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      MgLabel mgLabel12 = new MgLabel();
      mgLabel12.setText("Vat numbers file");
      mgLabel12.setZz_i18n("CSVImportForm.VatCsvFileLabel");
      browseSCVFilesPanel.add(mgLabel12, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      vatNumbersFileBrowseField = new MgFileBrowseField();
      browseSCVFilesPanel.add(vatNumbersFileBrowseField,
                              new GridConstraints(3, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      MgLabel mgLabel13 = new MgLabel();
      mgLabel13.setText("Cards CSV file");
      mgLabel13.setZz_i18n("CSVImportForm.CardsCSVFileLabel");
      browseSCVFilesPanel.add(mgLabel13, new GridConstraints(22, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      cardsFileBrowseField = new MgFileBrowseField();
      browseSCVFilesPanel.add(cardsFileBrowseField,
                              new GridConstraints(22, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      JSeparator separator6 = new JSeparator();
      browseSCVFilesPanel.add(separator6, new GridConstraints(21, 0, 1, 3, 0, 3, 4, 4, null, null, null, 0, false));
      MgLabel mgLabel14 = new MgLabel();
      mgLabel14.setText("File format:");
      mgLabel14.setZz_i18n("CSVImportForm.FileFormatLabel");
      browseSCVFilesPanel.add(mgLabel14, new GridConstraints(18, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      csvPersonRowParserField = new CsvRowParserComboBox();
      browseSCVFilesPanel.add(csvPersonRowParserField,
                              new GridConstraints(18, 1, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
      deletePersonsWithSamePayerCheckBox = new MgCheckBox();
      // Disabled from the start to match the empty payer field; the payer listener enables it
      // later.
      deletePersonsWithSamePayerCheckBox.setEnabled(false);
      deletePersonsWithSamePayerCheckBox.setText("Delete persons with same payer that aren't present in file");
      deletePersonsWithSamePayerCheckBox.setZz_i18n("CSVImportForm.DeletePersonsWithSamePayerCheckBox");
      browseSCVFilesPanel.add(deletePersonsWithSamePayerCheckBox,
                              new GridConstraints(17, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
      // Ties the "File type" label to the file type chooser, so the two are linked for Swing
      // accessibility.
      mgLabel8.setLabelFor(partiesFileTypeComboBox);
   }

   /**
    * Returns the grid panel, not this form or mainPanel. The OK/Cancel wrapper is not included.
    */
   public JComponent $$$getRootComponent$$$ () {
      return browseSCVFilesPanel;
   }

   /**
    * Assigned only in the layout setup, and given to the OK/Cancel panel in the constructor right
    * after that setup has run.
    */
   private JPanel browseSCVFilesPanel;
}
