/*
 * Builds the Tools menu once, when it is constructed, deciding which entries exist from the global
 * settings, the current organization unit's settings, the current user, the workstation and the
 * branding as they stand at that moment. Most entries are OpenInternalFrameMenuItem instances that
 * open a form class. The rest carry anonymous listeners that show a confirmation or input dialog,
 * open a small dialog around a form, or call fiscalisation, certificate or database-fix services.
 * Several groups are first attached as submenus and then filled. Nothing is rebuilt later, so a
 * settings change only shows up in a newly built ToolsMenu.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Set;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.commons.io.IOUtils;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.attachment.gui.AttachmentTypesForm;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.SettingsForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.tools.ChangeProtelReferencesOnOrders;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.CustomPropertyTypesForm;
import si.quasara.blagajna.common.gui.MicroCocktailsTaxCodeMaker;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.gui.UnblockApplicationCodeForm;
import si.quasara.blagajna.common.util.BillOfMaterialCycleDetectorTool;
import si.quasara.blagajna.common.util.ChangePointsOnOrderLinesForm;
import si.quasara.blagajna.common.util.ChangeTaxTypeOnOrders;
import si.quasara.blagajna.common.util.ChangeTaxTypesOnProducts;
import si.quasara.blagajna.common.util.CloneCatalogForm;
import si.quasara.blagajna.common.util.ConvertCatalogToDefaultCurrency;
import si.quasara.blagajna.common.util.CopyNamesToCatalogForm;
import si.quasara.blagajna.common.util.DeleteAttachmentForm;
import si.quasara.blagajna.common.util.EditProductTypeNames;
import si.quasara.blagajna.common.util.HardDeleteDeletedProducts;
import si.quasara.blagajna.common.util.ManualInventoryCalculationForm;
import si.quasara.blagajna.common.util.MassBarcodeGenerator;
import si.quasara.blagajna.common.util.OpenOrCloseOrdersInPeriod;
import si.quasara.blagajna.common.util.OptimizeDatabaseSizeForm;
import si.quasara.blagajna.common.util.ProductLibraryUtils;
import si.quasara.blagajna.common.util.RecalculateTotalsOnDocuments;
import si.quasara.blagajna.common.util.RefiscaliseInvoices;
import si.quasara.blagajna.common.util.ResetOrderLinePropertiesToCatalogForm;
import si.quasara.blagajna.common.util.SetInvoicesNonFiscalized;
import si.quasara.blagajna.common.util.dbfixes.DbFixRunner;
import si.quasara.blagajna.common.util.dbfixes.FillSupplierPriceListFromTalvaVioDocuments;
import si.quasara.blagajna.common.util.dbfixes.FixSequences;
import si.quasara.blagajna.common.util.export.bonitete.BoniteteExportForm;
import si.quasara.blagajna.common.util.labels.gui.LabelTemplatesForm;
import si.quasara.blagajna.common.util.removetestdata.gui.RemoveTestDataForm;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.WorkstationsServiceForm;
import si.quasara.blagajna.party.GeneratePartiesRegistryRenewalCodeForm;
import si.quasara.blagajna.party.PartiesRegisterCreatorForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.FilteredCustomerWorkstationsForm;
import si.quasara.blagajna.proxy.gui.UnknownWorkstationsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.aut.export.DepExportForm;
import si.quasara.fiscalisation.aut.gui.IssueCloseReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueMonthReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueStartReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueSumReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueYearReceiptForm;
import si.quasara.fiscalisation.cro.gui.RecallOrganizationUnitForm;
import si.quasara.fiscalisation.slo.camanager.CertificateStorageService;
import si.quasara.fiscalisation.slo.gui.FiscalisationSettingsWizardDialog;
import si.quasara.fiscalisation.slo.internalact.PrintInternalActAction;

/**
 * Adaptive menu whose whole content comes from the constructor; it keeps no fields of its own.
 */
class ToolsMenu extends MgAdaptiveMenu {
	
	/**
	 * Adds entries in a fixed order: fiscalisation entries, workstation and user settings,
	 * optional list forms, general settings, service-date and certificate tools, batch update
	 * submenus, database tools, and finally the restricted submenu.
	 */
	public ToolsMenu() {
		super(I18n.widgetI18n("MenuBar.Tools", "&Tools"));
		
		// The current unit's settings are read once here and reused by both registration checks
		// below; the listeners re-read settings when they run.
		OrganizationUnitSettings organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
		
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		// The Croatian fiscalisation entry depends only on the module flag, independent of the
		// Slovenian block that follows.
		if (globalSettings.isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
			OpenInternalFrameMenuItem fdrListings = new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.RecallOrganizationUnitForm", "Zatvaranje poslovnog prostora"), RecallOrganizationUnitForm.class);
			addServiceItem(fdrListings);
		}
		// The Slovenian entries need a default party in Slovenia that is not marked non-fiscal;
		// the wizard item is offered even before registration, the other two only after it.
		if (Party.isDefaultPartyInSlovenia() && !Party.defaultParty().isNonFiscalParty()) {
			addRegisterBusinessPremisesItem();
			// Checked at build time, so the entry is only present when the unit was already
			// registered when the menu was made.
			if (organizationUnitSettings.isRegisteredToFurs()) {
				MgMenuItem internalActItem = new MgMenuItem(I18n.widgetI18n("MenuBar.InternalAct", "Izpis internega akta"), null);
				internalActItem.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Poslovni prostor mora biti registriran
						if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) throw new UserException("Najprej je potrebno prijaviti poslovni prostor.");
	
						// Asks for the validity date, preset to the current moment; a null result
						// means the user cancelled, and nothing is printed.
						Date validFromDate = MgOptionPane.showDateInputDialog(ToolsMenu.this, I18n.i18n("MenuBar.InternalAct.CahooseValidityDate", "Izberite datum veljavnosti internega akta"), I18n.i18n("MenuBar.InternalAct.ValidityDate", "Datum veljavnosti"), new Date());
						if (validFromDate == null) return;
						
						// A null PrintOptions is treated as cancellation, so the action only runs
						// once both dialogs were confirmed.
						PrintOptions printOptions = PrintOptionsForm.showDialog(ToolsMenu.this, PrintOptionsForm.Mode.PRINT, true, true, false, false);
						if (printOptions != null) {
							// The internal act is printed for the chosen date with the chosen
							// options, using this menu as the parent component.
							new PrintInternalActAction(validFromDate, printOptions).execute(ToolsMenu.this);
						}
					}
				});
				add(internalActItem);
			}
			// Same build-time registration check as above, repeated for the recall entry.
			if (organizationUnitSettings.isRegisteredToFurs()) {
				MgMenuItem recalOrgUnitItem = new MgMenuItem(I18n.widgetI18n("MenuBar.FiscalisationRecalUnit", "Zaprtje poslovalnice"), null);
				recalOrgUnitItem.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent arg0) {
						boolean hasMultipleOrgUnits;
						// A null set of organization units is treated the same as a single unit.
						Set<Party> orgUnits = Party.defaultParty().getOrganizationUnits();
						// More than one unit adds a second line to the question; for example, with
						// three units the user is told the others need a login on another
						// workstation.
						hasMultipleOrgUnits = orgUnits != null && orgUnits.size() > 1;
						String message = I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Message.1", "Do you want to recall business unit {0}?", new Object[]{Party.currentOrganizationUnit().getName()})
									   + (hasMultipleOrgUnits ? "\n" + I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Message.2", "To recall other business units you have to login on another workstation.") : "");
						// Only an explicit YES starts the recall; NO or closing the dialog leaves
						// the unit registered.
						if (MgOptionPane.showConfirmDialog(ToolsMenu.this, message, I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Title", "Business unit recall"), MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
							// The recall covers only the unit the user is currently logged into.
							FiscalisationManagerFactory.getInstance().recallOrganizationUnit(Party.currentOrganizationUnit());
						}
					}
				});
				addServiceItem(recalOrgUnitItem);
			}
		}
		
		// The Austrian fiscalisation entries are grouped in their own submenu: start and close
		// receipts, then month, year and sum receipts, then the DEP export, with separators
		// between the groups.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
			MgMenu autFiscalisationMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.SubMenu", "Fiscalisation AUT"));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueStartReceipt", "Issue start receipt"), IssueStartReceiptForm.class));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueCloseReceipt", "Issue close receipt"), IssueCloseReceiptForm.class));
			autFiscalisationMenu.add(new JSeparator());
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueMonthReceipt", "Issue month receipt"), IssueMonthReceiptForm.class));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueYearReceipt", "Issue year receipt"), IssueYearReceiptForm.class));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueSumReceipt", "Issue sum receipt"), IssueSumReceiptForm.class));
			autFiscalisationMenu.add(new JSeparator());
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.DepExport", "DEP export"), DepExportForm.class));
			add(autFiscalisationMenu);
		}
		
		
		// The workstation form opens with the shortcut read from the I18n key, falling back to
		// control alt B.
		OpenInternalFrameMenuItem workstationSettings = new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.WorkstationSettings", "Workstation"), 
				WorkstationsServiceForm.class, 
				null, 
				KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Service.WorkstationSettings.KeyStroke", "control alt B")));
		addServiceItem(workstationSettings);
		
		// Hardcoded users do not get the personal settings entry.
		if (!User.currentUser().isHardcoded()) {
			MgMenuItem mySettingsItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Tools.MySettings", "My settings"), null);
			mySettingsItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final SettingsForm settingsForm = new SettingsForm();
					// The personal settings dialog is modal, so the menu's listener blocks until
					// it is disposed.
					final MgDialog dialog = new MgDialog(ToolsMenu.this, 
							I18n.i18n("MenuBar.Tools.MySettings.Text", "My settings"), 
							true, settingsForm);
					dialog.setIcon(AdvantikConstants.getIcon("User Business Male 3 Configuration", 48));
					// The dialog closes only on the OK or Cancel action commands; any other
					// command fired by the form leaves it open.
					settingsForm.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if ("OK".equals(e.getActionCommand()) ||
									"Cancel".equals(e.getActionCommand())) {
								dialog.dispose();
							}
						}
					});
					// The dialog is disposed on close, does not remember its size or position and
					// cannot be resized, so each opening starts from the default layout.
					dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
					dialog.setSizeAndPositionSaveable(false);
					dialog.setResizable(false);
					dialog.setVisible(true);
				}
			});
			add(mySettingsItem);
		}
		
		// The custom property types entry appears only when custom properties are enabled
		// globally.
		if (globalSettings.isCustomPropertiesEnabled()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Customproperties", "Custom properties"), CustomPropertyTypesForm.class));
		}
		
		// Predloge za nalepke
		if (globalSettings.isPrintA4Labels() || globalSettings.isModuleEnabled(AdvantikModule.TICKETS)) {
			// Label templates are reachable when A4 label printing is on or the tickets module is
			// enabled; either one is enough.
			add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Lovs.LabelTemplates", "Label templates"),
					LabelTemplatesForm.class));
		}

		// Attachment types
		if (globalSettings.isModuleEnabled(AdvantikModule.ATTACHMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.AttachmentTypes", "Attachment types"),
					AttachmentTypesForm.class));			
		}		
		
		add(new JSeparator());
		
		//Settings
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Settings.Settings", "Setti&ngs"),
				si.quasara.blagajna.common.workstation.gui.SettingsForm.class,
				Privilege.TOOLS_SETTINGS, false,
				KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Settings.KeyStroke", "control alt N"))));
		
		add(new JSeparator());
		//Enter serive date
		MgMenuItem enterServiceDateMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.EnterServiceDate", "Enter service date"), "EnterServiceDate");
		enterServiceDateMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Today's date is shown in the confirmation in the short zero-padded format.
				Date today = DateUtils.today();
				
				if (MgOptionPane.showConfirmDialog(ToolsMenu.this, "Želite vpisati datum servisa: " + I18n.i18n(today, DateFormatKey.SHORT_DATE_ZEROPAD), "Datum servisa", MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
					// On YES, the global block date is set 18 days after today; for example,
					// confirming on the 1st of a month sets it to the 19th.
					Globals.getInstance().setBlockDate(DateUtils.addDays(today, 18));
				}
			}
		});
		addServiceItem(enterServiceDateMenuItem);
		
		//Upload namestnega certifikata v kamanager
		if (GlobalSettings.getInstance().isSlovenianFiscalisation()
				&& OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
			MgMenuItem uploadCertificateMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.UploadCertificate", "Naloži namensko digitalno potrdilo v shrambo"), "UploadCertificate");
			uploadCertificateMenuItem.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (MgOptionPane.showConfirmDialog(ToolsMenu.this, "Želite naložiti nam. digitalno potrdilo na Vendorix strežnik/shrambo?", "Nalaganje nam. digitalnega potrdila", MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
						// The fiscalisation certificate data comes from the global settings at
						// click time, not from when the menu was built.
						CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
						try {
							// The certificate stream is read fully into bytes and uploaded under
							// the default party's VAT number, together with the stored password.
							CertificateStorageService.getInstance().uploadFursCert(Party.defaultParty().getVatNumber(), new CertPack(IOUtils.toByteArray(certData.getCert()), certData.getPassword(), null));
						} catch (Exception e) {
							// Any failure, including a read or upload error, is logged and then
							// rethrown as a UserException carrying the original cause, so the user
							// sees one generic error message.
							FiscalisationManager.LOG.error(e);
							throw new UserException(e, "Pri nalaganju namenskega digitalnega potrdila v shrambo je prišlo do napake");
						}
					}
				}
			});
			addServiceItem(uploadCertificateMenuItem);
		}
				
		//Manual inventory calculation
		if (globalSettings.isInventoryKeepingEnabled() && Configuration.getBooleanProperty("EnableManualInventoryCalculation")) {
			MgMenuItem manualInventoryCalculation = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.ManualInventoryCalculation", "Manual inventory calculation"), null);
			manualInventoryCalculation.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ManualInventoryCalculationForm form = new ManualInventoryCalculationForm();
					form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
					// Unlike the personal settings dialog, this one is not modal, so the menu
					// returns right away.
					final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("MenuBar.Service.ManualInventoryCalculation", "Manual inventory calculation"), false, form);
					dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
					// Any action fired by the form closes the dialog, whatever its command.
					form.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					});
					dialog.setVisible(true);
				}
			});
			add(manualInventoryCalculation);
		}
		
		
		// The submenu is attached first and filled afterwards; its entries are added through
		// addServiceItem just like the submenu itself.
		MgMenu batchProductUpdatesMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.BatchProductUpdates", "Batch product updates"));
		addServiceItem(batchProductUpdatesMenu);
		
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.CopyNamesToCatalogue", "Copy names from product type to catalog"), 
				CopyNamesToCatalogForm.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ChangeProductTaxTypes", "Change taxes on products"),
				ChangeTaxTypesOnProducts.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ConvertCatalogCurrencies", "Convert catalog to default currency"),
				ConvertCatalogToDefaultCurrency.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ProductTypeNameEditor", "Product types names editor"),
				EditProductTypeNames.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.CloneCatalog", "Clone catalog"),
				CloneCatalogForm.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.HardDeleteDeletedProducts", "Hard delete deleted products"),
				HardDeleteDeletedProducts.class));
		
		MgMenu batchOrderUpdatesMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.BatchOrderUpdates", "Batch order updates"));
		addServiceItem(batchOrderUpdatesMenu);
		
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ResetOrderLinePropertiesToCatalogue", "Reset order line properties to catalog"),
				ResetOrderLinePropertiesToCatalogForm.class));
		// The entries for marking invoices non-fiscalized and for refiscalising are only for
		// hardcoded users.
		if (User.currentUser().isHardcoded()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.ServiceFunctions.SetInvoicesNonFiscalized", "Set some invoices to Non fiscalized"),
					SetInvoicesNonFiscalized.class));
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.ServiceFunctions.RefiscaliseInvoices", "Refiscalise invoices"), RefiscaliseInvoices.class));
		}
		// Recalculating document totals needs the first-level hardcoded flag, which is checked
		// separately from the plain hardcoded flag above.
		if (User.currentUser().isHardcodedFirstLevel()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.ServiceFunctions.RecalculateTotalsOnDocuments", "Recalculate totals on documents"),
					RecalculateTotalsOnDocuments.class));
		}
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ChangePointsOnOrderLines", "Change points on order lines"),
				ChangePointsOnOrderLinesForm.class));
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Sales.OpenOrCloseOrders", "Open/Close Orders"), OpenOrCloseOrdersInPeriod.class));
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ChangeTaxTypeOnOrders", "Change tax type on orders"),
				ChangeTaxTypeOnOrders.class));
		
		// The external reference tool is always offered, independent of any module flag.
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ChangeProtelReferenceOnOrders", "Change Protel reference on orders"),
				ChangeProtelReferencesOnOrders.class));
		// Deleting purchase order attachments also needs the first-level hardcoded flag.
		if (User.currentUser().isHardcodedFirstLevel()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DeleteAttachments", "Delete purhcase order attachments"),
					DeleteAttachmentForm.class));
		}
		
		// Database optimisation is guarded by the TOOLS_OPTIMIZE_DATABASE privilege, not by a user
		// flag.
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Tools.OptimizeDatabaseSize", "Optimize database size"), 
				OptimizeDatabaseSizeForm.class, Privilege.TOOLS_OPTIMIZE_DATABASE));
		
		addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DeleteAllSale", "Delete all &sales"),
				RemoveTestDataForm.class));
		
		// The item is used inside its own listener, which works because the local variable is
		// never reassigned.
		MgMenuItem fixSequences = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.FixSequences", "Fix sequences"));
		fixSequences.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Runs the sequence fix through DbFixRunner, passing the clicked item along with a
				// new fix instance on each click.
				DbFixRunner.runFix(fixSequences, new FixSequences());
			}
		});
		addServiceItem(fixSequences);
		
		// The general fixes entry opens DbFixRunner itself as a form, while the item above runs a
		// single fix directly.
		addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DbFixes", "Various database fixes"),
				DbFixRunner.class));
		
		addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.MassBarcodeGenerator", "Mass barcode generator"),
				MassBarcodeGenerator.class));
		
		addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.BillOfMaterialCycleDetectorTool", "Bill of material cycle detector"),
				BillOfMaterialCycleDetectorTool.class));
		
		// Checked once at build time; the price-list fill entry appears only when the unit used
		// the related service then.
		if (OrganizationUnitSettings.getInstance().isTalvaVioServiceInUse()) {
			MgMenuItem fillSupplierPriceList = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.TalvaVioFillSupplierPriceList", "Polnjenje nabavnega cenika iz Absolute Read dobavnic"));
			fillSupplierPriceList.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each click runs a new fix instance through the same runner as the sequence
					// fix.
					DbFixRunner.runFix(fillSupplierPriceList, new FillSupplierPriceListFromTalvaVioDocuments());
				}
			});
			addServiceItem(fillSupplierPriceList);
		}
		
		add(new JSeparator());
		// The restricted submenu is always created and filled, even when the check below does not
		// attach it to this menu.
		final MgMenu quasaraMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.Quasara", "Vendorix only"));
		
		// The three code tools below follow one pattern: a form with the standard content border
		// inside a non-modal dialog that is disposed on close, and any action from the form closes
		// the dialog.
		final MgMenuItem calculateUnblockCodeMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.CalculateUnblockCode", "Calculate block/unblock code"), "CalculateUnblockCode");
		calculateUnblockCodeMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				UnblockApplicationCodeForm form = new UnblockApplicationCodeForm();
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("ToolsMenu.CalculateCodeForBlockUnblock", "Calculate block/unblock code"), false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});
		
		// Same dialog pattern as the unblock code item, around the renewal code form.
		final MgMenuItem calculatePartiesRegistryRenewalCodeMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.CalculatePartiesRegistryRenewalCode", "Calculate party registry renewal code"), "CalculatePartyRegistryRenewalCode");
		calculatePartiesRegistryRenewalCodeMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GeneratePartiesRegistryRenewalCodeForm form = new GeneratePartiesRegistryRenewalCodeForm();
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("ToolsMenu.CalculatePartiesRegistryRenewalCode", "Calculate party registry renewal code"), false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});
		
		// Same dialog pattern, around the tax code form.
		final MgMenuItem microCocktailTaxCodeMakerMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.MicroCocktailTaxCodeMaker", "MicroCocktail tax code maker"), "MakeTaxCode");
		microCocktailTaxCodeMakerMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MicroCocktailsTaxCodeMaker form = new MicroCocktailsTaxCodeMaker();
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("ToolsMenu.MicroCocktailTaxCodeMaker", "MicroCocktail tax code maker"), false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});
		
		// The submenu is visible to hardcoded users or when the mediator reports isQuasara.
		// Either one is enough.
		if (User.currentUser().isHardcoded() || Mediator.getInstance().isQuasara()) {
			add(quasaraMenu);
		}
		
		// The three code tools are added only for users with the block dialog remover flag; the
		// check runs once, when the menu is built.
		if (isQuasaraBlockDialogRemoverEmployee()) {

			quasaraMenu.add(calculateUnblockCodeMenuItem);
			quasaraMenu.add(calculatePartiesRegistryRenewalCodeMenuItem);
			quasaraMenu.add(microCocktailTaxCodeMakerMenuItem);
		}
		
		// The invoices and payments export is added to the restricted submenu without any further
		// condition.
		quasaraMenu.add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.InvoicesAndPaymentsExport", "Invoices and payments export"),
				BoniteteExportForm.class));
		
		// The two workstation mapping entries are left out under the micro POS branding.
		if (!Branding.isMicroPos()) {
			quasaraMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.UnknownWorkstationsMapping", "Map unknown workstations"),
					UnknownWorkstationsForm.class));
			
			quasaraMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.AllWorkstations", "All workstations"),
					FilteredCustomerWorkstationsForm.class));
		}
		
		// The parties register entry is always added to the restricted submenu.
		quasaraMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.CreatePartiesRegister", "Create parties register"), 
				PartiesRegisterCreatorForm.class));
		
		// The library export entry depends on a flag of the current workstation, read when the
		// menu is built.
		if (Workstation.currentWorkstation().isGenerateProductTypeLibrary()) {
			final MgMenuItem exportProductLibraryMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.ExportLibrary", "Export product library"), "ExportLibrary");
			// The item is added before its listener is attached; no click can arrive before the
			// constructor finishes.
			quasaraMenu.addServiceItem(exportProductLibraryMenuItem);
			exportProductLibraryMenuItem.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The export dialog is shown with this menu as its parent.
					ProductLibraryUtils.showExportDialog(ToolsMenu.this);
				}
			});
		}	
	}
	
	/**
	 * Adds the fiscalisation data wizard entry to this menu; it is only called from the Slovenian
	 * branch of the constructor.
	 */
	private void addRegisterBusinessPremisesItem() {
    	// Ignore registertion menu if running on child workstation.
    	if (ReplicationUtils.isReplicationSlave() && !ReplicationUtils.isReplicationMaster()) return;
		
		// Each click builds a new wizard dialog, so no wizard state carries over from an earlier
		// opening.
		MgMenuItem fiscalisationsSettingsWizardItem = new MgMenuItem(I18n.widgetI18n("MenuBar.FiscalisationSettingsWizard", "Vnos podatkov za davčno potrjevanje"), null);
		fiscalisationsSettingsWizardItem.addActionListener(
			    new ActionListener() {
			        public void actionPerformed(ActionEvent e) {
			        	FiscalisationSettingsWizardDialog dialog = new FiscalisationSettingsWizardDialog(ToolsMenu.this);
			        	dialog.setVisible(true);
			        }
			    }
			);
		add(fiscalisationsSettingsWizardItem);
	}
	
	/**
	 * Reads the current user on each call instead of caching the flag, so it reflects whoever is
	 * logged in at that moment.
	 */
	protected static boolean isQuasaraBlockDialogRemoverEmployee() {
		return User.currentUser().isQuasaraBlockDialogRemoverEmployee();
	}
}
