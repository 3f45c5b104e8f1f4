/*
 * Builds the File menu of the main window's menu bar. The constructor adds entries in a fixed
 * order: an import submenu for hardcoded users, the CSV import items, the export items and then
 * the two database backup items. Each entry is gated by user type, enabled modules, branding,
 * configuration properties or the default party. Most entries are OpenInternalFrameMenuItem
 * instances that open a form class, some with a required privilege. The spreadsheet and contact
 * exports instead go through addExportItem, whose click handler opens a Hibernate session, runs an
 * Exporter into a fixed file, reports the path and opens the file.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.aspiro.dataimport.gui.AspiroConverterForm;
import si.quasara.blagajna.common.util.csvimport.gui.CSVImportForm;
import si.quasara.blagajna.common.util.csvimport.gui.CSVImportPersonsForLunchForm;
import si.quasara.blagajna.common.util.dbbackup.gui.DBBackupForm;
import si.quasara.blagajna.common.util.dbbackup.gui.DbBackupLogForm;
import si.quasara.blagajna.common.util.dbfimport.gui.DBFImportForm;
import si.quasara.blagajna.common.util.export.ExportDursForm;
import si.quasara.blagajna.common.util.export.ExportMainForm;
import si.quasara.blagajna.common.util.export.Exporter;
import si.quasara.blagajna.common.util.export.gstock.ExportGStock;
import si.quasara.blagajna.common.util.export.normasoft.ExportNormasoftEurotasConsumption;
import si.quasara.blagajna.common.util.export.normasoft.NormasoftProductsImportForm;
import si.quasara.blagajna.common.util.export.pantheon.ExportToPantheon;
import si.quasara.blagajna.common.util.export.parties.ExcelMgContactsGoogleExporter;
import si.quasara.blagajna.common.util.export.parties.ExcelPartiesExporter;
import si.quasara.blagajna.common.util.export.parties.ExcelUsersExporter;
import si.quasara.blagajna.common.util.export.products.ExcelProductExporter;
import si.quasara.blagajna.common.util.mcimport.McImportForm;
import si.quasara.blagajna.common.util.mgimport.gui.ImportExcelOrganizationsForm;
import si.quasara.blagajna.common.util.mgimport.gui.ImportExcelProductsForm;
import si.quasara.blagajna.common.util.mgimport.gui.ImportExcelServicePointsForm;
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
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.DesktopUtils;
import si.quasara.common.util.FileUtils;

class FileMenu extends MgMenu {

    /**
     * Used only to log IOExceptions from the export click handler before they are rethrown to the
     * user.
     */
    private static final Logger LOG = Logger.getLogger(FileMenu.class);

    /**
     * Items appear in the order they are added here, so moving a call moves the item in the menu.
     */
    public FileMenu() {
        super(I18n.widgetI18n("MenuBar.File", "&File", "File"));
        // The import submenu is created and attached only for hardcoded users; other users never
        // get any of its entries.
        if(User.currentUser().isHardcoded()) {
            add(createImportMenu());
        }
        createImportItems();
        createExportItems();
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DBBackup",
            "&Backup database"), DBBackupForm.class, Privilege.TOOLS_DATABASE_BACKUP));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DBBackupLog",
            "Database backup log"), DbBackupLogForm.class, Privilege.TOOLS_DATABASE_BACKUP));
    }

    /**
     * Nothing is added unless the DATA_IMPORT module is enabled. The lunch import is then always
     * offered, but the general CSV import also needs a hardcoded user or a store organization
     * unit.
     */
    private void createImportItems() {
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DATA_IMPORT)) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ImportPersonsLunchDataFromCSVFiles",
                    "Import persons lunch data"), CSVImportPersonsForLunchForm.class,
                Privilege.TOOLS_IMPORT_CSV_DATA));
            if(User.currentUser().isHardcoded() || OrganizationUnitSettings.getInstance().isStore()) {
                add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Service.ImportDataFromCSVFiles",
                        "Import CSV data"), CSVImportForm.class, Privilege.TOOLS_IMPORT_CSV_DATA));
            }
        }
    }

    /**
     * Adds export items under independent conditions, so any combination of them can appear,
     * followed by the Excel exports that are always added.
     */
    private void createExportItems() {
        // With MicroPos branding the two bookkeeping exports are hidden, and the sales journal
        // check below then always passes. Without that branding the journal appears only when
        // FISCALISATION_AUT is enabled.
        if(!Branding.isMicroPos()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.ExportDurs",
                "Export DURS"), ExportDursForm.class, Privilege.EXPORT_MAIN));
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.ExportBookKeeping",
                "Book keeping exports"), ExportMainForm.class, Privilege.EXPORT_MAIN));
        }
        if(Branding.isMicroPos() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Statistics.SalesJournal", "Sales journal"),
                SalesJournalForm.class, Privilege.VIEW_SALES_JOURNAL));
        }
        // This item and the G-stock item below pass no privilege, unlike the entries above.
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NORMASOFT_EUROTAS)) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.File.Export.ExportNormasoftEurotasConsumption",
                    "Normasoft Eurotas consumption"), ExportNormasoftEurotasConsumption.class));
        }
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.EXPORT_GSTOCK)) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.File.Export.ExportGStock", "G-stock export"), ExportGStock.class));
        }
        // Any value of the property, including an empty string, adds the scale upload item; only
        // an absent property hides it.
        if(Configuration.getProperty("Libela.GatewayConfig") != null) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.File.Export.ExportToLibelaElsi",
                    "Upload to Libela Elsi scale"), LibelaElsiUploadForm.class));
        }
        // Pantheon export is only offered on one customer's database
        if(Configuration.getProperty("database.name").startsWith("advantik_northwind")) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Tools.ExportToPantheonLassana",
                    "Export to Pantheon Northwind"), ExportToPantheon.class));
        }
        // These three items are added unconditionally. Products is a plain item, while parties and
        // users go in as service items.
        addExportProductsToExcelItem();
        addExportPartiesToExcelItem();
        addExportUsersToExcelItem();
        // The Google contacts export is offered only when the default party is Quasara.
        if(Party.defaultParty().isQuasara()) {
            addExportMgContactsToGoogleContactsItem();
        }
    }

    /**
     * The file name embeds the default party's name passed through toFilenameSafeString. It is
     * computed once when the menu is built, so a later change to the party name does not affect
     * the file used.
     */
    private void addExportProductsToExcelItem() {
        addExportItem(
            I18n.widgetI18n("MenuBar.File.Export.ExportProducts", "Export products to Excel"),
            "ExportProductsToExcel",
            "izvoz_artiklov_advantik_" + FileUtils.toFilenameSafeString(
                Party.defaultParty().getName()) + ".xls", new ExcelProductExporter(), false);

    }

    /**
     * Same pattern as the products export, but passes true so the item is registered with
     * addServiceItem.
     */
    private void addExportPartiesToExcelItem() {
        addExportItem(
            I18n.widgetI18n("MenuBar.File.Export.ExportParties",
                "Export parties to Excel"), "ExportPartiesToExcel",
            "izvoz_partnerjev_advantik_" + FileUtils.toFilenameSafeString(
                Party.defaultParty().getName()) + ".xls", new ExcelPartiesExporter(), true);
    }

    private void addExportUsersToExcelItem() {
        addExportItem(
            I18n.widgetI18n("MenuBar.File.Export.ExportUsers", "Export users to Excel"),
            "ExportUsersToExcel",
            "izvoz_uporabnikov_advantik_" + FileUtils.toFilenameSafeString(
                Party.defaultParty().getName()) + ".xls", new ExcelUsersExporter(),
            true);
    }

    /**
     * Uses a fixed file name with no party name in it and is added as a plain item.
     */
    private void addExportMgContactsToGoogleContactsItem() {
        addExportItem(
            I18n.widgetI18n("MenuBar.File.Export.ExportContacts",
                "Export contacts for import to Google"), "ExportContactsToGoogle",
            "mg_kontakti_izvoz.csv", new ExcelMgContactsGoogleExporter(), false);
    }

    /**
     * Creates one menu item whose listener captures pathname and exporter. isServiceItem only
     * chooses between addServiceItem and add.
     */
    private void addExportItem(WidgetI18n widgetI18n, String actionCommand, final String pathname,
            final Exporter exporter, boolean isServiceItem) {
        MgMenuItem menuItem = new MgMenuItem(widgetI18n, actionCommand);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The pathname has no directory part, so java.io.File resolves it against the
                // process's working directory.
                File file = new File(pathname);
                try {
                    // A fresh session is opened for every click and closed in the finally block
                    // even if the export throws.
                    Session session = HibernateUtils.createSession();
                    try {
                        exporter.export(file, session);
                    } finally {
                        session.close();
                    }
                } catch(IOException e1) {
                    LOG.warn("Cannot export to Excel", e1);
                    throw new UserException("Napaka pri izvozu: " + e1);
                }
                // Reached only after a successful export. The dialog shows the resolved file path
                // before the file is handed to the desktop.
                MgOptionPane.showMessageDialog(FileMenu.this,
                    "Vsi podatki so bili izvo\u017eeni v:\n    " + file, "Izvoz kon\u010dan",
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
                DesktopUtils.openFile(file);
            }
        });
        // Service items go through the inherited addServiceItem; all other items are added
        // directly.
        if(isServiceItem) {
            addServiceItem(menuItem);
        } else {
            add(menuItem);
        }
    }

    /**
     * Always holds the seven conversion and import forms as service items without a privilege. The
     * Normasoft import is appended with a plain add, and only when its module is enabled.
     */
    private MgMenu createImportMenu() {
        MgMenu importMenu = new MgMenu(I18n.widgetI18n("MenuBar.File.Import", "Import"));
        importMenu.addServiceItem(
            new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ImportProductsFromExcel",
                    "Excel products import"), ImportExcelProductsForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
            I18n.widgetI18n("MenuBar.Service.ImportOrganizationsFromExcel",
                "Excel organizations import"), ImportExcelOrganizationsForm.class));
        importMenu.addServiceItem(
            new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.ImportUsersFromExcel",
                    "Excel users import"), ImportExcelUsersForm.class));
        importMenu.addServiceItem(
            new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ImportServicePointsFromExcel",
                "Excel service point import"), ImportExcelServicePointsForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ConvertAspiroDbfToExcel",
            "Convert Aspiro DBF to Excel"), AspiroConverterForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
            I18n.widgetI18n("MenuBar.Service.ImportDataFromQuasaraForDOS", "Import DBF data"),
            DBFImportForm.class));
        importMenu.addServiceItem(new OpenInternalFrameMenuItem(
            I18n.widgetI18n("MenuBar.Service.ImportDataFromMicroCocktail", "Uvoz MicroCocktail"),
            McImportForm.class));
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NORMASOFT_EUROTAS)) {
            importMenu.add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.File.Import.NormasoftProductsImportForm", "Normasoft Eurotas import"),
                NormasoftProductsImportForm.class));
        }
        return importMenu;
    }

}
