/*
 * Builds the File menu of the main window in the constructor. The optional parts come from two
 * helpers: createImportMenu builds an Import submenu, and createExportItems adds export entries
 * straight into this menu. Both are skipped when Party reports the default party as being in
 * Croatia. Within them, each entry depends on Branding, enabled modules or Configuration
 * properties, all read once at construction. The backup entries, a separator and Exit are always
 * added last. Only the Excel product export runs code directly from its listener: it opens a
 * Hibernate session, exports, reports the resulting files and opens them.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.csvimport.gui.CSVImportForm;
import si.quasara.blagajna.common.util.dbbackup.gui.DBBackupForm;
import si.quasara.blagajna.common.util.dbbackup.gui.DbBackupLogForm;
import si.quasara.blagajna.common.util.dbfimport.gui.DBFImportForm;
import si.quasara.blagajna.common.util.export.ExportDursForm;
import si.quasara.blagajna.common.util.export.ExportMainForm;
import si.quasara.blagajna.common.util.export.gstock.ExportGStock;
import si.quasara.blagajna.common.util.export.normasoft.ExportNormasoftEurotasConsumption;
import si.quasara.blagajna.common.util.export.normasoft.NormasoftProductsImportForm;
import si.quasara.blagajna.common.util.export.pantheon.ExportToPantheon;
import si.quasara.blagajna.common.util.export.products.ExcelProductExporter;
import si.quasara.blagajna.common.util.mcimport.McImportForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.device.scale.gui.LibelaElsiUploadForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.gui.SalesJournalForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DesktopUtils;
import si.quasara.common.util.StringUtils;

class FileMenu extends MgMenu {

	/**
	 * Used only to log IOException failures of the Excel product export.
	 */
	private static final Logger LOG = Logger.getLogger(FileMenu.class);

	public FileMenu() {
		super(I18n.widgetI18n("MenuBar.File", "&File", "File"));

		// Import and export entries are omitted for a default party in Croatia. The backup entries
		// and Exit are added either way.
		if (!Party.isDefaultPartyInCroatia()) {

			// The whole Import submenu is added only with the DATA_IMPORT module, even though
			// createImportMenu checks another module inside.
			if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DATA_IMPORT)) {
				add(createImportMenu());
			}
			createExportItems();
		}

		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Sales.DBBackup", "&Backup database"),
				DBBackupForm.class,
				Privilege.TOOLS_DATABASE_BACKUP
		));

		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Sales.DBBackupLog", "Database backup log"),
				DbBackupLogForm.class,
				Privilege.TOOLS_DATABASE_BACKUP
		));

		add(new JSeparator());
		// Exit carries only its label and the action command "Exit". No listener is attached in
		// this class.
		add(new MgMenuItem(I18n.widgetI18n("MenuBar.ExitButton.Text", "E&xit", "Application exit"), "Exit"));
	}

	private void createExportItems() {
		// MicroPos branding hides the DURS and bookkeeping exports. Both require EXPORT_MAIN.
		if (!Branding.isMicroPos()) {
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.ExportDurs", "Export DURS"),
					ExportDursForm.class,
					Privilege.EXPORT_MAIN
			));
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.ExportBookKeeping", "Book keeping exports"),
					ExportMainForm.class,
					Privilege.EXPORT_MAIN
			));
		}

		// The sales journal appears under MicroPos branding, or under any branding when
		// FISCALISATION_AUT is enabled.
		if (Branding.isMicroPos() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Statistics.SalesJournal", "Sales journal"),
					SalesJournalForm.class,
					Privilege.VIEW_SALES_JOURNAL
			));
		}

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NORMASOFT_EUROTAS)) {
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.File.Export.ExportNormasoftEurotasConsumption", "Normasoft Eurotas consumption"),
					ExportNormasoftEurotasConsumption.class
			));
		}

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.EXPORT_GSTOCK)) {
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.File.Export.ExportGStock", "G-stock export"),
					ExportGStock.class
			));
		}

		// Any non-null value of Libela.GatewayConfig adds the upload item; the value itself is not
		// inspected here.
		if (Configuration.getProperty("Libela.GatewayConfig") != null) {
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.File.Export.ExportToLibelaElsi", "Upload to Libela Elsi scale"),
					LibelaElsiUploadForm.class
			));
		}

		// Pantheon export is only offered on one customer's database
		if (Configuration.getProperty("database.name").startsWith("advantik_northwind")) {
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.ExportToPantheonLassana", "Export to Pantheon Northwind"),
					ExportToPantheon.class
			));
		}

		MgMenuItem exportProductsToExcel = new MgMenuItem(
				I18n.widgetI18n("MenuBar.File.Export.ExportProducts", "Export products to Excel"),
				"ExportProductsToExcel"
		);
		exportProductsToExcel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// files is final and assigned only inside the try. When the export throws, the
				// method never reaches the dialog.
				final List<File> files;
				try {
					// The finally block closes the session whether exportProducts returns or
					// throws.
					Session session = HibernateUtils.createSession();
					try {
						files = new ExcelProductExporter().exportProducts(session);
					} finally {
						session.close();
					}
				} catch (IOException e1) {
					// Only IOException is logged and rethrown as a UserException carrying its
					// text. Other exceptions from the export propagate unchanged.
					LOG.warn("Cannot export products to Excel", e1);
					throw new UserException("Napaka pri izvozu artiklov: " + e1);
				}
				// The dialog lists the files joined with "\n    ", which puts each one on its own
				// indented line after the first.
				MgOptionPane.showMessageDialog(FileMenu.this,
						"Vsi prodajni artikli so bili izvo\u017eeni v:\n    " + StringUtils.build(files, "\n    "),
						"Izvoz kon\u010dan", MgOptionPane.MessageType.INFORMATION_MESSAGE);
				// Files are opened one by one, in list order, after the dialog is dismissed.
				for (File file : files) {
					DesktopUtils.openFile(file);
				}
			}
		});
		addServiceItem(exportProductsToExcel);
	}

	/**
	 * The submenu holds the CSV import under TOOLS_IMPORT_CSV_DATA, and the DBF and MicroCocktail
	 * imports as service items. The Normasoft import is added only when NORMASOFT_EUROTAS is
	 * enabled, the same module that gates the Normasoft consumption export.
	 */
	private MgMenu createImportMenu() {
		MgMenu importMenu = new MgMenu(I18n.widgetI18n("MenuBar.File.Import", "Import"));
		importMenu.add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ImportDataFromCSVFiles", "Import CSV data"),
				CSVImportForm.class,
				Privilege.TOOLS_IMPORT_CSV_DATA
		));
		importMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ImportDataFromQuasaraForDOS", "Import DBF data"),
				DBFImportForm.class));

		importMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ImportDataFromMicroCocktail", "Uvoz MicroCocktail"),
				McImportForm.class));

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NORMASOFT_EUROTAS)) {
			importMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.File.Import.NormasoftProductsImportForm", "Normasoft Eurotas import"),
					NormasoftProductsImportForm.class
			));
		}

		return importMenu;
	}
}
