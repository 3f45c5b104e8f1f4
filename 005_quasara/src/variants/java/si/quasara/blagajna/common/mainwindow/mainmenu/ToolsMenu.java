/*
 * Builds the Tools menu once, in the constructor, choosing each entry from the current
 * organization unit's settings, the global module flags, configuration, branding, and the current
 * user and workstation as they stand at that moment. Most entries are OpenInternalFrameMenuItem
 * objects that name a form class to open. The others carry inline listeners that show a
 * confirmation, date or options dialog and then run an action. Entries go in either through add or
 * through the inherited addServiceItem, and the order of these calls is the order the items appear
 * in the menu.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Set;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.attachment.gui.AttachmentTypesForm;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.tools.ChangeProtelReferencesOnOrders;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.CustomPropertyTypesForm;
import si.quasara.blagajna.common.gui.MicroCocktailsTaxCodeMaker;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.gui.UnblockApplicationCodeForm;
import si.quasara.blagajna.common.util.ChangePointsOnOrderLinesForm;
import si.quasara.blagajna.common.util.ChangeTaxTypeOnOrders;
import si.quasara.blagajna.common.util.ChangeTaxTypesOnProducts;
import si.quasara.blagajna.common.util.ConvertCatalogToDefaultCurrency;
import si.quasara.blagajna.common.util.CopyNamesToCatalogForm;
import si.quasara.blagajna.common.util.EditProductTypeNames;
import si.quasara.blagajna.common.util.ManualInventoryCalculationForm;
import si.quasara.blagajna.common.util.MassBarcodeGenerator;
import si.quasara.blagajna.common.util.OpenOrCloseOrdersInPeriod;
import si.quasara.blagajna.common.util.OptimizeDatabaseSizeForm;
import si.quasara.blagajna.common.util.ProductLibraryUtils;
import si.quasara.blagajna.common.util.RecalculateTotalsOnDocuments;
import si.quasara.blagajna.common.util.RefiscaliseInvoices;
import si.quasara.blagajna.common.util.ResetOrderLinePropertiesToCatalogForm;
import si.quasara.blagajna.common.util.dbfixes.DbFixRunner;
import si.quasara.blagajna.common.util.dbfixes.FixSequences;
import si.quasara.blagajna.common.util.export.bonitete.BoniteteExportForm;
import si.quasara.blagajna.common.util.labels.gui.LabelTemplatesForm;
import si.quasara.blagajna.common.util.removetestdata.gui.RemoveTestDataForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.SettingsForm;
import si.quasara.blagajna.common.workstation.gui.WorkstationsServiceForm;
import si.quasara.blagajna.party.GeneratePartiesRegistryRenewalCodeForm;
import si.quasara.blagajna.party.PartiesRegisterCreatorForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.FilteredCustomerWorkstationsForm;
import si.quasara.blagajna.proxy.gui.UnknownWorkstationsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.aut.export.DepExportForm;
import si.quasara.fiscalisation.aut.gui.IssueCloseReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueMonthReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueStartReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueSumReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueYearReceiptForm;
import si.quasara.fiscalisation.cro.gui.RecallOrganizationUnitForm;
import si.quasara.fiscalisation.slo.gui.FiscalisationSettingsWizardDialog;
import si.quasara.fiscalisation.slo.internalact.PrintInternalActAction;

/**
 * Package-private menu that inherits MgAdaptiveMenu, so it can use both add and addServiceItem and
 * can be nested like the submenus built below.
 */
class ToolsMenu extends MgAdaptiveMenu {

	/**
	 * Everything is decided here, so flags that change after construction only show up in a newly
	 * built menu. The one exception is the internal-act action, which checks registration again
	 * when clicked.
	 */
	public ToolsMenu() {
		super(I18n.widgetI18n("MenuBar.Tools", "&Tools"));

		// Captured once and used only for the two registration checks below. The internal-act
		// listener does not use this local value.
		OrganizationUnitSettings organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
		GlobalSettings globalSettings = GlobalSettings.getInstance();

		// Croatian fiscalisation module: adds only the recall form for the organization unit, as a
		// service item.
		if (globalSettings.isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
			addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.RecallOrganizationUnitForm", "Zatvaranje poslovnog prostora"),
					RecallOrganizationUnitForm.class));
		}

		// Only a Slovenian default party that is not marked non-fiscal gets these entries. The
		// wizard item is added first, so it comes before the internal-act and unit-close items. It
		// may still be left out by the replication check inside addRegisterBusinessPremisesItem.
		if (Party.isDefaultPartyInSlovenia() && !Party.defaultParty().isNonFiscalParty()) {
			addRegisterBusinessPremisesItem();

			// The same registration condition guards both blocks below. The internal-act item is
			// attached with add, but the unit-close item is attached with addServiceItem.
			if (organizationUnitSettings.isRegisteredToFurs()) {
				MgMenuItem internalActItem = new MgMenuItem(I18n.widgetI18n("MenuBar.InternalAct", "Izpis internega akta"), null);
				internalActItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Reads the settings again through getInstance at click time instead of
						// using the value captured when the menu was built. It throws
						// UserException when the premises are not registered.
						if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
							throw new UserException("Najprej je potrebno prijaviti poslovni prostor.");
						}
						// Asks for the validity date and offers the current date as the default. A
						// null result means the user cancelled, and the action stops without
						// printing.
						Date validFromDate = MgOptionPane.showDateInputDialog(ToolsMenu.this,
								I18n.i18n("MenuBar.InternalAct.CahooseValidityDate", "Izberite datum veljavnosti internega akta"),
								I18n.i18n("MenuBar.InternalAct.ValidityDate", "Datum veljavnosti"), new Date());
						if (validFromDate == null) {
							return;
						}
						// Print options are collected only after a date is chosen. A null result
						// also cancels, so PrintInternalActAction runs only when both dialogs were
						// confirmed.
						PrintOptions printOptions = PrintOptionsForm.showDialog(ToolsMenu.this, PrintOptionsForm.Mode.PRINT, true, true, false, false);
						if (printOptions != null) {
							new PrintInternalActAction(validFromDate, printOptions).execute(ToolsMenu.this);
						}
					}
				});
				add(internalActItem);
			}

			if (organizationUnitSettings.isRegisteredToFurs()) {
				MgMenuItem recalOrgUnitItem = new MgMenuItem(I18n.widgetI18n("MenuBar.FiscalisationRecalUnit", "Zaprtje poslovalnice"), null);
				recalOrgUnitItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Set<Party> orgUnits = Party.defaultParty().getOrganizationUnits();
						// True only for a non-null set with more than one unit. For example, one
						// unit shows only the first sentence, while three units add a line saying
						// the others must be recalled from another workstation.
						boolean hasMultipleOrgUnits = orgUnits != null && orgUnits.size() > 1;
						String message = I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Message.1", "Do you want to recall business unit {0}?",
								new Object[] { Party.currentOrganizationUnit().getName() })
								+ (hasMultipleOrgUnits
										? "\n"
												+ I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Message.2",
														"To recall other business units you have to login on another workstation.")
										: "");
						if (MgOptionPane.showConfirmDialog(ToolsMenu.this, message,
								I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Title", "Business unit recall"),
								MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
							// Recalls only the organization unit of the current login, and only
							// after an explicit YES.
							FiscalisationManagerFactory.getInstance().recallOrganizationUnit(Party.currentOrganizationUnit());
						}
					}
				});
				addServiceItem(recalOrgUnitItem);
			}
		}

		// Austrian fiscalisation gets its own submenu. The separators split it into three groups:
		// start and close receipts, then month, year and sum receipts, then the DEP export.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
			MgMenu autFiscalisationMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.SubMenu", "Fiscalisation AUT"));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueStartReceipt", "Issue start receipt"), IssueStartReceiptForm.class));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueCloseReceipt", "Issue close receipt"), IssueCloseReceiptForm.class));
			autFiscalisationMenu.add(new JSeparator());
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueMonthReceipt", "Issue month receipt"), IssueMonthReceiptForm.class));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueYearReceipt", "Issue year receipt"), IssueYearReceiptForm.class));
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.IssueSumReceipt", "Issue sum receipt"), IssueSumReceiptForm.class));
			autFiscalisationMenu.add(new JSeparator());
			autFiscalisationMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.FiscalisationAut.DepExport", "DEP export"), DepExportForm.class));

			add(autFiscalisationMenu);
		}

		// Always present, whatever the modules or user.
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.WorkstationSettings", "Workstation"), WorkstationsServiceForm.class));

		if (globalSettings.isCustomPropertiesEnabled()) {
			// Passes a privilege to the item along with the form class.
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Customproperties", "Custom properties"), CustomPropertyTypesForm.class,
					Privilege.CUSTOM_PROPERTY_TYPES));
		}

		// Label templates appear when A4 label printing is on or the tickets module is enabled.
		// Either one is enough.
		if (globalSettings.isPrintA4Labels() || globalSettings.isModuleEnabled(AdvantikModule.TICKETS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.LabelTemplates", "Label templates"), LabelTemplatesForm.class));
		}

		if (globalSettings.isModuleEnabled(AdvantikModule.ATTACHMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.AttachmentTypes", "Attachment types"),
					AttachmentTypesForm.class));
		}

		add(new JSeparator());

		// The shortcut text comes from translations and defaults to "control alt N".
		// KeyStroke.getKeyStroke returns null for text it cannot parse.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Settings.Settings", "Setti&ngs"), SettingsForm.class,
				Privilege.TOOLS_SETTINGS, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Settings.KeyStroke", "control alt N"))));
		add(new JSeparator());

		MgMenuItem enterServiceDateMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.EnterServiceDate", "Enter service date"), "EnterServiceDate");
		enterServiceDateMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The prompt and title are fixed Slovenian strings. Only the date is formatted
				// through I18n.
				Date today = DateUtils.today();
				if (MgOptionPane.showConfirmDialog(ToolsMenu.this, "Želite vpisati datum servisa: " + I18n.i18n(today, DateFormatKey.SHORT_DATE_ZEROPAD),
						"Datum servisa", MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
					// Sets the block date 18 days after today. For example, confirming on the 1st
					// of a month sets it to the 19th. Answering NO leaves the block date
					// unchanged.
					Globals.getInstance().setBlockDate(DateUtils.addDays(today, 18));
				}
			}
		});
		addServiceItem(enterServiceDateMenuItem);

		// Needs both inventory keeping in the global settings and the
		// EnableManualInventoryCalculation configuration property.
		if (globalSettings.isInventoryKeepingEnabled() && Configuration.getBooleanProperty("EnableManualInventoryCalculation")) {
			MgMenuItem manualInventoryCalculation = new MgMenuItem(
					I18n.widgetI18n("MenuBar.Service.ManualInventoryCalculation", "Manual inventory calculation"), null);
			manualInventoryCalculation.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ManualInventoryCalculationForm form = new ManualInventoryCalculationForm();
					form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
					// The dialog variable is final because the inner listener below captures it.
					final MgDialog dialog = new MgDialog(ToolsMenu.this,
							I18n.i18n("MenuBar.Service.ManualInventoryCalculation", "Manual inventory calculation"), false, form);
					// Closing the window disposes the dialog, and any action event from the form
					// also disposes it through the listener. The same pattern is reused for the
					// three code calculators further down.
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
			add(manualInventoryCalculation);
		}

		// The submenu itself goes in through addServiceItem, and so does each of its children.
		MgMenu batchProductUpdatesMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.BatchProductUpdates", "Batch product updates"));
		addServiceItem(batchProductUpdatesMenu);

		batchProductUpdatesMenu.addServiceItem(
				new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.CopyNamesToCatalogue", "Copy names from product type to catalog"),
						CopyNamesToCatalogForm.class));
		batchProductUpdatesMenu.addServiceItem(
				new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ChangeProductTaxTypes", "Change taxes on products"),
						ChangeTaxTypesOnProducts.class));

		// Three product-wide batch tools: names copied from product type to catalog, product tax
		// changes, and catalog currency conversion.
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ConvertCatalogCurrencies", "Convert catalog to default currency"),
				ConvertCatalogToDefaultCurrency.class));

		// Order-level batch tools. Two of them depend on the kind of current user.
		MgMenu batchOrderUpdatesMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.BatchOrderUpdates", "Batch order updates"));
		addServiceItem(batchOrderUpdatesMenu);

		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ResetOrderLinePropertiesToCatalogue", "Reset order line properties to catalog"),
				ResetOrderLinePropertiesToCatalogForm.class));

		// Refiscalising is offered only when the current user is hardcoded.
		if (User.currentUser().isHardcoded()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.ServiceFunctions.RefiscaliseInvoices", "Refiscalise invoices"), RefiscaliseInvoices.class));
		}

		// This uses a different user check, isHardcodedFirstLevel, so this item and the
		// refiscalise item can appear independently of each other.
		if (User.currentUser().isHardcodedFirstLevel()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.ServiceFunctions.RecalculateTotalsOnDocuments", "Recalculate totals on documents"), RecalculateTotalsOnDocuments.class));
		}

		batchOrderUpdatesMenu
				.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ChangePointsOnOrderLines", "Change points on order lines"),
						ChangePointsOnOrderLinesForm.class));

		batchOrderUpdatesMenu
				.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.OpenOrCloseOrders", "Open/Close Orders"), OpenOrCloseOrdersInPeriod.class));

		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ChangeTaxTypeOnOrders", "Change tax type on orders"),
				ChangeTaxTypeOnOrders.class));

		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ChangeProtelReferenceOnOrders", "Change Protel reference on orders"), ChangeProtelReferencesOnOrders.class));

		// Attached with add and guarded by its own privilege, unlike the neighbouring items, which
		// go through addServiceItem.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.OptimizeDatabaseSize", "Optimize database size"), OptimizeDatabaseSizeForm.class,
				Privilege.TOOLS_OPTIMIZE_DATABASE));
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DeleteAllSale", "Delete all &sales"), RemoveTestDataForm.class));

		// The item is final because the listener passes the item itself to DbFixRunner.runFix as
		// its first argument.
		final MgMenuItem fixSequences = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.FixSequences", "Fix sequences"));
		fixSequences.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DbFixRunner.runFix(fixSequences, new FixSequences());
			}
		});
		addServiceItem(fixSequences);

		// DbFixRunner is used in two ways: runFix runs the single sequence fix above, and here the
		// class is opened as a form.
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DbFixes", "Various database fixes"), DbFixRunner.class));
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.MassBarcodeGenerator", "Mass barcode generator"),
				MassBarcodeGenerator.class));

		addServiceItem(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ProductTypeNameEditor", "Product types names editor"), EditProductTypeNames.class));

		add(new JSeparator());

		// The submenu is created and filled whatever happens. Whether it is attached is decided
		// further down.
		MgMenu quasaraMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.Quasara", "Examplesoft only"));

		// The three calculator items are built here with their listeners, but they join the
		// submenu only if the employee check further down passes.
		MgMenuItem calculateUnblockCodeMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.CalculateUnblockCode", "Calculate block/unblock code"),
				"CalculateUnblockCode");
		calculateUnblockCodeMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				UnblockApplicationCodeForm form = new UnblockApplicationCodeForm();
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				// Same dialog pattern as the manual inventory calculation: disposed on window
				// close or on any action from the form.
				final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("ToolsMenu.CalculateCodeForBlockUnblock", "Calculate block/unblock code"),
						false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});

		MgMenuItem calculatePartiesRegistryRenewalCodeMenuItem = new MgMenuItem(
				I18n.widgetI18n("MenuBar.Service.CalculatePartiesRegistryRenewalCode", "Calculate party registry renewal code"), "CalculatePartyRegistryRenewalCode");
		calculatePartiesRegistryRenewalCodeMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GeneratePartiesRegistryRenewalCodeForm form = new GeneratePartiesRegistryRenewalCodeForm();
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				// Same pattern again, here for the party registry renewal code form.
				final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("ToolsMenu.CalculatePartiesRegistryRenewalCode", "Calculate party registry renewal code"),
						false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});

		MgMenuItem microCocktailTaxCodeMakerMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.MicroCocktailTaxCodeMaker", "MicroCocktail tax code maker"), "MakeTaxCode");
		microCocktailTaxCodeMakerMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MicroCocktailsTaxCodeMaker form = new MicroCocktailsTaxCodeMaker();
				form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
				// Third instance of the pattern, here for the tax code maker form.
				final MgDialog dialog = new MgDialog(ToolsMenu.this, I18n.i18n("ToolsMenu.MicroCocktailTaxCodeMaker", "MicroCocktail tax code maker"), false, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});

		// The submenu is attached only for a hardcoded user or when the mediator reports
		// isQuasara. Otherwise its items are created but never reachable.
		if (User.currentUser().isHardcoded() || Mediator.getInstance().isQuasara()) {
			add(quasaraMenu);
		}

		// The three calculators go in first, so when present they come before the export and
		// workstation entries. The check is made once, here.
		if (isQuasaraBlockDialogRemoverEmployee()) {
			quasaraMenu.add(calculateUnblockCodeMenuItem);
			quasaraMenu.add(calculatePartiesRegistryRenewalCodeMenuItem);
			quasaraMenu.add(microCocktailTaxCodeMakerMenuItem);
		}
		// Added for everyone who can see the submenu, regardless of the employee check.
		quasaraMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.InvoicesAndPaymentsExport", "Invoices and payments export"),
				BoniteteExportForm.class));

		// The two workstation entries are left out under the MicroPos branding.
		if (!Branding.isMicroPos()) {
			quasaraMenu.add(new OpenInternalFrameMenuItem(
					I18n.widgetI18n("MenuBar.Service.UnknownWorkstationsMapping", "Map unknown workstations"), UnknownWorkstationsForm.class));

			quasaraMenu.add(
					new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.AllWorkstations", "All workstations"), FilteredCustomerWorkstationsForm.class));
		}

		// Unlike the other entries in this submenu, this one goes through addServiceItem.
		quasaraMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.CreatePartiesRegister", "Create parties register"),
				PartiesRegisterCreatorForm.class));

		// Depends on a flag of the current workstation, not on global settings.
		if (Workstation.currentWorkstation().isGenerateProductTypeLibrary()) {
			MgMenuItem exportProductLibraryMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.ExportLibrary", "Export product library"), "ExportLibrary");
			quasaraMenu.addServiceItem(exportProductLibraryMenuItem);

			// The listener is attached after the item is added. That is harmless because it runs
			// only when the item is clicked.
			exportProductLibraryMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ProductLibraryUtils.showExportDialog(ToolsMenu.this);
				}
			});

		}
	}

	/**
	 * Adds the fiscal-settings wizard item. It returns early only on a node that is a replication
	 * slave and not also a master, so a standalone node or a node that is both still gets the
	 * item.
	 */
	private void addRegisterBusinessPremisesItem() {
		if (ReplicationUtils.isReplicationSlave() && !ReplicationUtils.isReplicationMaster()) {
			return;
		}
		MgMenuItem fiscalisationsSettingsWizardItem = new MgMenuItem(I18n.widgetI18n("MenuBar.FiscalisationSettingsWizard", "Vnos podatkov za davčno potrjevanje"),
				null);
		fiscalisationsSettingsWizardItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new wizard dialog is created on each click, with this menu as its parent.
				FiscalisationSettingsWizardDialog dialog = new FiscalisationSettingsWizardDialog(ToolsMenu.this);
				dialog.setVisible(true);
			}
		});
		add(fiscalisationsSettingsWizardItem);
	}

	/**
	 * Static helper that delegates to the current user. The constructor calls it once to decide
	 * whether the three calculators are attached.
	 */
	protected static boolean isQuasaraBlockDialogRemoverEmployee() {
		return User.currentUser().isQuasaraBlockDialogRemoverEmployee();
	}
}
