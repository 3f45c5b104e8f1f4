/*
 * Builds the File menu: import, export and backup entries chosen from the default party, the
 * current user, enabled modules and configuration properties, plus an exit item in the older
 * layout. The constructor decides which groups appear and calls the private builders in a fixed
 * order, and items show in the order they are added. The three Excel export items carry their own
 * listeners. Each opens a new Hibernate session, writes an .xls file named after the default
 * party, closes the session, reports the path in a dialog and then opens the file. The exit item
 * has only its "Exit" action command; MainMenu's walk over the bar attaches the shared listener to
 * leaf items.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.aspiro.dataimport.gui.AspiroConverterForm;
import si.quasara.blagajna.common.util.csvimport.gui.CSVImportForm;
import si.quasara.blagajna.common.util.csvimport.gui.CSVImportPersonsForLunchForm;
import si.quasara.blagajna.common.util.dbbackup.gui.DBBackupForm;
import si.quasara.blagajna.common.util.dbbackup.gui.DbBackupLogForm;
import si.quasara.blagajna.common.util.export.ExportDursForm;
import si.quasara.blagajna.common.util.export.ExportMainForm;
import si.quasara.blagajna.common.util.export.normasoft.ExportNormasoftEurotasConsumption;
import si.quasara.blagajna.common.util.export.normasoft.NormasoftProductsImportForm;
import si.quasara.blagajna.common.util.export.pantheon.ExportToPantheon;
import si.quasara.blagajna.common.util.export.parties.ExcelPartiesExporter;
import si.quasara.blagajna.common.util.export.parties.ExcelUsersExporter;
import si.quasara.blagajna.common.util.export.products.ExcelProductExporter;
import si.quasara.blagajna.common.util.mgimport.gui.ImportExcelOrganizationsForm;
import si.quasara.blagajna.common.util.mgimport.gui.ImportExcelProductsForm;
import si.quasara.blagajna.common.util.mgimport.gui.ImportExcelUsersForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.scale.gui.LibelaElsiUploadForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.gui.SalesJournalForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DesktopUtils;
import si.quasara.common.util.FileUtils;

class FileMenu extends MgMenu {
    /**
     * This logger is used only by the Excel export handlers, to record a failed write.
     */
    private static final Logger LOG = Logger.getLogger(FileMenu.class);

    public FileMenu() {
        super(I18n.widgetI18n("MenuBar.File", "&File", "File"));
        // When Party.isDefaultPartyInCroatia() is true, the menu holds only the two backup items
        // and, in the older layout, the exit item.
        if (!Party.isDefaultPartyInCroatia()) {
            // The Import submenu comes first and is added only for a hardcoded user.
            // createImportItems applies its own checks independently of this one.
            if (User.currentUser().isHardcoded()) {
                add(createImportMenu());
            }
            createImportItems();
            createExportItems();
        }
        // Both backup entries share TOOLS_DATABASE_BACKUP and are added regardless of the party,
        // user and module checks above.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DBBackup", "&Backup database"), DBBackupForm.class, Privilege.TOOLS_DATABASE_BACKUP));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DBBackupLog", "Database backup log"), DbBackupLogForm.class, Privilege.TOOLS_DATABASE_BACKUP));

        // When isShowAdvantik40Features() is on, MainMenu places exit on the bar itself with F12,
        // so exactly one exit entry exists in either layout. This item carries only the "Exit"
        // command and KeyboardShortcuts.EXIT, with no listener of its own.
        if (!GlobalSettings.getInstance().isShowAdvantik40Features()) {
            add(new JSeparator());
            MgMenuItem exitMenuItem = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.ExitButton.Text", "E&xit", "Application exit"),
                    "Exit", null, KeyboardShortcuts.EXIT);
            add(exitMenuItem);
        }
    }

    private void createImportItems() {
        // Nothing is added unless DATA_IMPORT is enabled. Both entries share
        // TOOLS_IMPORT_CSV_DATA. The general CSV import additionally needs a hardcoded user or a
        // store organisation unit.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DATA_IMPORT)) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Service.ImportPersonsLunchDataFromCSVFiles", "Import persons lunch data"),
                    CSVImportPersonsForLunchForm.class, Privilege.TOOLS_IMPORT_CSV_DATA));
            if (User.currentUser().isHardcoded() || OrganizationUnitSettings.getInstance().isStore()) {
                add(new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Service.ImportDataFromCSVFiles", "Import CSV data"),
                        CSVImportForm.class, Privilege.TOOLS_IMPORT_CSV_DATA));
            }
        }
    }

    private void createExportItems() {
        // The blocks below are independent of each other, so any combination can appear. Items
        // follow the order of the checks, and the three Excel exports always come last.
        if (!Branding.isMicroPos()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Tools.ExportDurs", "Export DURS"),
                    ExportDursForm.class, Privilege.EXPORT_MAIN));

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.ExportBookKeeping", "Book keeping exports"),
                    ExportMainForm.class, Privilege.EXPORT_MAIN));
        }

        // The sales journal appears when Branding.isMicroPos() is true or FISCALISATION_AUT is
        // enabled. Builds where isMicroPos() is true get it here even though they skip the two
        // export items above.
        if (Branding.isMicroPos() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SalesJournal",
                    "Sales journal"), SalesJournalForm.class, Privilege.VIEW_SALES_JOURNAL));
        }

        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NORMASOFT_EUROTAS)) {
            // This item and the next two use the constructor without a privilege argument, unlike
            // the items above.
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.File.Export.ExportNormasoftEurotasConsumption",
                    "Normasoft Eurotas consumption"),
                    ExportNormasoftEurotasConsumption.class));
        }

        // The check only tests whether the property is set; its value is not read here.
        if (Configuration.getProperty("Libela.GatewayConfig") != null) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.File.Export.ExportToLibelaElsi",
                    "Upload to Libela Elsi scale"),
                    LibelaElsiUploadForm.class));
        }

        // This is a prefix match, so the exact name and any longer name that begins with it both
        // enable the item.
        if (Configuration.getProperty("database.name").startsWith("advantik_lassana")) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.ExportToPantheonLassana",
                    "Export to Pantheon Lassana"), ExportToPantheon.class));
        }

        // These three are added every time createExportItems runs, with no module or setting
        // check.
        addExportProductsToExcelItem();
        addExportPartiesToExcelItem();
        addExportUsersToExcelItem();
    }

    /**
     * The products export is added with plain add, while the parties and users exports use
     * addServiceItem. Its handler follows the same steps as those two, differing only in file
     * prefix, exporter and messages.
     */
    private void addExportProductsToExcelItem() {
        MgMenuItem exportProductsToExcel = new MgMenuItem(I18n.widgetI18n("MenuBar.File.Export.ExportProducts", "Export products to Excel"), "ExportProductsToExcel");
        exportProductsToExcel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The relative name resolves against the process working directory. The default
                // party's name is made filename-safe and placed between the fixed prefix and
                // ".xls".
                File file = new File("izvoz_artiklov_advantik_" + FileUtils.toFilenameSafeString(Party.defaultParty().getName()) + ".xls");
                try {
                    // A new session is created for each click. The inner finally closes it whether
                    // the exporter returns or throws.
                    Session session = HibernateUtils.createSession();
                    try {
                        new ExcelProductExporter().exportProducts(file, session);
                    } finally {
                        session.close();
                    }
                } catch (IOException e1) {
                    LOG.warn("Cannot export products to Excel", e1);
                    throw new UserException("Napaka pri izvozu artiklov: " + e1);
                }
                // This point is reached only after a successful export. The dialog call comes
                // before the file is handed to DesktopUtils.openFile.
                MgOptionPane.showMessageDialog(FileMenu.this,
                        "Vsi prodajni artikli so bili izvo\u017eeni v:\n    " + file,
                        "Izvoz kon\u010dan",
                        MgOptionPane.MessageType.INFORMATION_MESSAGE);
                DesktopUtils.openFile(file);
            }
        });
        add(exportProductsToExcel);
    }

    /**
     * The steps are the same as the products export, but with ExcelPartiesExporter and a parties
     * file prefix, and registration goes through addServiceItem.
     */
    private void addExportPartiesToExcelItem() {
        MgMenuItem exportProductsToExcel = new MgMenuItem(I18n.widgetI18n("MenuBar.File.Export.ExportParties", "Export parties to Excel"), "ExportPartiesToExcel");
        exportProductsToExcel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = new File("izvoz_partnerjev_advantik_" + FileUtils.toFilenameSafeString(Party.defaultParty().getName()) + ".xls");
                try {
                    Session session = HibernateUtils.createSession();
                    try {
                        new ExcelPartiesExporter().exportParties(file, session);
                    } finally {
                        session.close();
                    }
                } catch (IOException e1) {
                    LOG.warn("Cannot export parties to Excel", e1);
                    throw new UserException("Napaka pri izvozu partnerjev: " + e1);
                }
                MgOptionPane.showMessageDialog(FileMenu.this,
                        "Vsi partnerji so bili izvo\u017eeni v:\n    " + file,
                        "Izvoz kon\u010dan",
                        MgOptionPane.MessageType.INFORMATION_MESSAGE);
                DesktopUtils.openFile(file);
            }
        });
        addServiceItem(exportProductsToExcel);
    }

    /**
     * The steps are the same as the products export, but with ExcelUsersExporter and a users file
     * prefix, and registration goes through addServiceItem.
     */
    private void addExportUsersToExcelItem() {
        MgMenuItem exportProductsToExcel = new MgMenuItem(I18n.widgetI18n("MenuBar.File.Export.ExportUsers", "Export users to Excel"), "ExportUsersToExcel");
        exportProductsToExcel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = new File("izvoz_uporabnikov_advantik_" + FileUtils.toFilenameSafeString(Party.defaultParty().getName()) + ".xls");
                try {
                    Session session = HibernateUtils.createSession();
                    try {
                        new ExcelUsersExporter().exportUsers(file, session);
                    } finally {
                        session.close();
                    }
                } catch (IOException e1) {
                    LOG.warn("Cannot export users to Excel", e1);
                    throw new UserException("Napaka pri izvozu uporabnikov: " + e1);
                }
                MgOptionPane.showMessageDialog(FileMenu.this,
                        "Vsi uporabniki so bili izvo\u017eeni v:\n    " + file,
                        "Izvoz kon\u010dan",
                        MgOptionPane.MessageType.INFORMATION_MESSAGE);
                DesktopUtils.openFile(file);
            }
        });
        addServiceItem(exportProductsToExcel);
    }

    /**
     * The four fixed import entries take no privilege argument and are registered through
     * addServiceItem.
     */
    private MgMenu createImportMenu() {
        MgMenu importMenu = new MgMenu(I18n.widgetI18n("MenuBar.File.Import", "Import"));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ImportProductsFromExcel", "Excel products import"),
                ImportExcelProductsForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ImportOrganizationsFromExcel", "Excel organizations import"),
                ImportExcelOrganizationsForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ImportUsersFromExcel", "Excel users import"),
                ImportExcelUsersForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ConvertAspiroDbfToExcel", "Convert Aspiro DBF to Excel"),
                AspiroConverterForm.class));

        // This module-dependent entry is registered with plain add, unlike the four fixed entries
        // above.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NORMASOFT_EUROTAS)) {
            importMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.File.Import.NormasoftProductsImportForm",
                    "Normasoft Eurotas import"),
                    NormasoftProductsImportForm.class));
        }
        // The constructor adds the returned submenu only for a hardcoded user.
        return importMenu;
    }
}
