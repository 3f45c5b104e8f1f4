/*
 * Builds the main window's Tools menu in its constructor, deciding which entries exist from the
 * current party, organization unit, user, workstation and enabled modules at that moment. Most
 * entries either open a form class through OpenInternalFrameMenuItem or attach a listener that
 * asks for confirmation or shows a dialog and then calls a service such as the fiscalisation
 * manager factory, the certificate storage service or DbFixRunner. These conditions decide which
 * entries exist only while the constructor runs, so a later settings change does not add or remove
 * entries until a new menu is built. Entries appear in the order of the add and addServiceItem
 * calls, with separators grouping them.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Set;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.commons.io.IOUtils;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.attachment.gui.AttachmentTypesForm;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.SettingsForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.tools.ChangeProtelReferencesOnOrders;
import si.quasara.blagajna.common.data.PrintOptions;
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
import si.quasara.blagajna.common.util.OpenOrCloseOrdersInPeriod;
import si.quasara.blagajna.common.util.OptimizeDatabaseSizeForm;
import si.quasara.blagajna.common.util.ProductLibraryUtils;
import si.quasara.blagajna.common.util.RecalculateTotalsOnDocuments;
import si.quasara.blagajna.common.util.ResetOrderLinePropertiesToCatalogForm;
import si.quasara.blagajna.common.util.SetInvoicesNonFiscalized;
import si.quasara.blagajna.common.util.dbfixes.DbFixRunner;
import si.quasara.blagajna.common.util.dbfixes.FillSupplierPriceListFromTalvaVioDocuments;
import si.quasara.blagajna.common.util.dbfixes.FixSequences;
import si.quasara.blagajna.common.util.export.bonitete.BoniteteExportForm;
import si.quasara.blagajna.common.util.removetestdata.gui.RemoveTestDataForm;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.WorkstationsServiceForm;
import si.quasara.blagajna.party.GeneratePartiesRegistryRenewalCodeForm;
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
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.aut.export.DepExportForm;
import si.quasara.fiscalisation.aut.gui.IssueCloseReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueMonthReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueStartReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueSumReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueYearReceiptForm;
import si.quasara.fiscalisation.slo.camanager.CertificateStorageService;
import si.quasara.fiscalisation.slo.gui.FiscalisationSettingsWizardDialog;
import si.quasara.fiscalisation.slo.internalact.PrintInternalActAction;

class ToolsMenu extends MgAdaptiveMenu {

	public ToolsMenu() {
		super(I18n.widgetI18n("MenuBar.Tools", "&Tools"));
		// The settings are read once here and reused by both registration checks below, so those
		// checks reflect the state at construction.
		OrganizationUnitSettings organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
		final GlobalSettings globalSettings = GlobalSettings.getInstance();
		// Slovenian fiscal entries need a Slovenian default party that is not marked non-fiscal; a
		// hardcoded user passes even for a non-fiscal party. For example, a Slovenian non-fiscal
		// party with an ordinary user gets none of this block, while the same party with a
		// hardcoded user does.
		if (Party.isDefaultPartyInSlovenia() && (!Party.defaultParty().isNonFiscalParty() || User.currentUser().isHardcoded())) {
			// Registration entry comes first so it is available before the unit is registered; the
			// two entries after it appear only once isRegisteredToFurs is true.
			addRegisterBusinessPremisesItem();
			if (organizationUnitSettings.isRegisteredToFurs()) {
				MgMenuItem internalActItem = new MgMenuItem(I18n.widgetI18n("MenuBar.InternalAct", "Izpis internega akta"), null);
				internalActItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Registration is checked again on click because the item's presence was
						// decided from the settings read at construction; an unregistered unit
						// gets a UserException instead of a printout.
						if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
							throw new UserException("Najprej je potrebno prijaviti poslovni prostor.");
						}
						Date validFromDate = MgOptionPane.showDateInputDialog(ToolsMenu.this, I18n.i18n("MenuBar.InternalAct.CahooseValidityDate", "Izberite datum veljavnosti internega akta"), I18n.i18n("MenuBar.InternalAct.ValidityDate", "Datum veljavnosti"), new Date());
						// Cancelling the date dialog yields null and stops here, before any print
						// options are asked for.
						if (validFromDate == null) return;
						PrintOptions printOptions = PrintOptionsForm.showDialog(ToolsMenu.this, PrintOptionsForm.Mode.PRINT, true, true, false, false);
						// A null result from the print options dialog means it was dismissed, so
						// nothing is printed.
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
						// A null set or a single unit leaves the hint out; with three units the
						// message gains a second line telling the user the others must be recalled
						// from another workstation.
						boolean hasMultipleOrgUnits = orgUnits != null && orgUnits.size() > 1;
						String message = I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Message.1", "Do you want to recall business unit {0}?", new Object[]{Party.currentOrganizationUnit().getName()})
								+ (hasMultipleOrgUnits ? "\n" + I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Message.2", "To recall other business units you have to login on another workstation.") : "");
						if (MgOptionPane.showConfirmDialog(ToolsMenu.this,
								message,
								I18n.i18n("MenuBar.FiscalistaionRecallUnit.Dialog.Title", "Business unit recall"),
								MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
							// Only the current organization unit is recalled, and only after the
							// user answers YES; any other answer or closing the dialog does
							// nothing.
							FiscalisationManagerFactory.getInstance().recallOrganizationUnit(Party.currentOrganizationUnit());
						}
					}
				});
				addServiceItem(recalOrgUnitItem);
			}
		}

		if (globalSettings.isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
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

		// KeyStroke.getKeyStroke returns null when the translated key text cannot be parsed, in
		// which case the item gets no accelerator.
		OpenInternalFrameMenuItem workstationSettings
				= new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.WorkstationSettings", "Workstation"), WorkstationsServiceForm.class, null,
						KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Service.WorkstationSettings.KeyStroke", "control alt B")));
		addServiceItem(workstationSettings);

		//--------- User settings ------------------------------------
		if (!User.currentUser().isHardcoded()) {
			MgMenuItem mySettingsItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Tools.MySettings", "My settings"), null);
			mySettingsItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SettingsForm settingsForm = new SettingsForm();
					final MgDialog dialog = new MgDialog(ToolsMenu.this,
							I18n.i18n("MenuBar.Tools.MySettings.Text", "My settings"), true, settingsForm);
					dialog.setIcon(AdvantikConstants.getIcon("User Business Male 3 Configuration", 48));
					settingsForm.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// Only the OK and Cancel commands close the dialog; any other action
							// command from the form leaves it open.
							if ("OK".equals(e.getActionCommand()) || "Cancel".equals(e.getActionCommand())) {
								dialog.dispose();
							}
						}
					});

					dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
					dialog.setSizeAndPositionSaveable(false);
					dialog.setResizable(false);
					dialog.setVisible(true);
				}
			});
			add(mySettingsItem);
		}

		if (globalSettings.isModuleEnabled(AdvantikModule.ATTACHMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.AttachmentTypes", "Attachment types"), AttachmentTypesForm.class));
		}

		add(new JSeparator());
		// Fully qualified because the imported SettingsForm is the cash register one; this entry
		// opens the workstation settings form instead.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Settings.Settings", "Setti&ngs"), si.quasara.blagajna.common.workstation.gui.SettingsForm.class,
				Privilege.TOOLS_SETTINGS, false,
				KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Settings.KeyStroke", "control alt N"))));

		add(new JSeparator());
		MgMenuItem enterServiceDateMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.EnterServiceDate", "Enter service date"), "EnterServiceDate");
		// In a lambda this refers to the menu itself, so it serves as the dialog parent the way
		// ToolsMenu.this does in the anonymous classes.
		enterServiceDateMenuItem.addActionListener(e -> {
			Date today = DateUtils.today();
			if (MgOptionPane.showConfirmDialog(this, "Želite vpisati datum servisa: " + I18n.i18n(today, DateFormatKey.SHORT_DATE_ZEROPAD), "Datum servisa", MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
				// The block date is set 18 days after today, so confirming on a given day moves it
				// to the same weekday two and a half weeks later; declining leaves it unchanged.
				Globals.getInstance().setBlockDate(DateUtils.addDays(today, 18));
			}
		});
		addServiceItem(enterServiceDateMenuItem);

		// Shown only when Slovenian fiscalisation is on and the unit is registered, since the
		// upload needs the fiscalisation certificate data.
		if (globalSettings.isSlovenianFiscalisation() && OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
			MgMenuItem uploadCertificateMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.UploadCertificate", "Naloži namensko digitalno potrdilo v shrambo"), "UploadCertificate");
			uploadCertificateMenuItem.addActionListener(e -> {
				if (MgOptionPane.showConfirmDialog(this, "Želite naložiti nam. digitalno potrdilo na Acmesoft strežnik/shrambo?", "Nalaganje nam. digitalnega potrdila", MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
					// The certificate stream is read fully into bytes and sent with its password
					// under the default party's VAT number; the third CertPack argument is passed
					// as null.
					CertData certData = globalSettings.getFiscalistionCertData();
					try {
						CertificateStorageService.getInstance().uploadFursCert(Party.defaultParty().getVatNumber(),
								new CertPack(IOUtils.toByteArray(certData.getCert()), certData.getPassword(), null));
					} catch (Exception e1) {
						FiscalisationManager.LOG.error(e1);
						throw new UserException(e1, "Pri nalaganju namenskega digitalnega potrdila v shrambo je prišlo do napake");
					}
				}
			});
			addServiceItem(uploadCertificateMenuItem);
		}

		// The submenu is registered before its entries are added; every product batch tool goes in
		// through addServiceItem.
		MgMenu batchProductUpdatesMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.BatchProductUpdates", "Batch product updates"));
		addServiceItem(batchProductUpdatesMenu);

		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.CopyNamesToCatalogue", "Copy names from product type to catalog"), CopyNamesToCatalogForm.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ChangeProductTaxTypes", "Change taxes on products"), ChangeTaxTypesOnProducts.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ConvertCatalogCurrencies", "Convert catalog to default currency"), ConvertCatalogToDefaultCurrency.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ProductTypeNameEditor", "Product types names editor"), EditProductTypeNames.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.CloneCatalog", "Clone catalog"), CloneCatalogForm.class));
		batchProductUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.HardDeleteDeletedProducts", "Hard delete deleted products"), HardDeleteDeletedProducts.class));

		MgMenu batchOrderUpdatesMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.BatchOrderUpdates", "Batch order updates"));
		addServiceItem(batchOrderUpdatesMenu);

		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ResetOrderLinePropertiesToCatalogue", "Reset order line properties to catalog"),
				ResetOrderLinePropertiesToCatalogForm.class));
		// Marking invoices as non-fiscalized is offered only to hardcoded users.
		if (User.currentUser().isHardcoded()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.SetInvoicesNonFiscalized", "Set some invoices to Non fiscalized"),
					SetInvoicesNonFiscalized.class));
		}
		// Recalculating totals needs the first-level hardcoded check, which is separate from
		// isHardcoded above.
		if (User.currentUser().isHardcodedFirstLevel()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.RecalculateTotalsOnDocuments", "Recalculate totals on documents"),
					RecalculateTotalsOnDocuments.class));
		}
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.ChangePointsOnOrderLines", "Change points on order lines"), ChangePointsOnOrderLinesForm.class));
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.OpenOrCloseOrders", "Open/Close Orders"), OpenOrCloseOrdersInPeriod.class));
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ChangeTaxTypeOnOrders", "Change tax type on orders"), ChangeTaxTypeOnOrders.class));
		batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ChangeProtelReferenceOnOrders", "Change Protel reference on orders"), ChangeProtelReferencesOnOrders.class));
		if (User.currentUser().isHardcodedFirstLevel()) {
			batchOrderUpdatesMenu.addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DeleteAttachments", "Delete purhcase order attachments"),
					DeleteAttachmentForm.class));
		}


		// Unlike most tools here, this entry uses plain add with a privilege,
		// TOOLS_OPTIMIZE_DATABASE.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.OptimizeDatabaseSize", "Optimize database size"),
				OptimizeDatabaseSizeForm.class, Privilege.TOOLS_OPTIMIZE_DATABASE));

		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DeleteAllSale", "Delete all &sales"), RemoveTestDataForm.class));

		// The item itself is passed to runFix, which is possible because the local variable is
		// effectively final when the anonymous listener captures it.
		MgMenuItem fixSequences = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.FixSequences", "Fix sequences"));
		fixSequences.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DbFixRunner.runFix(fixSequences, new FixSequences());
			}
		});
		addServiceItem(fixSequences);
		// The same runner class also opens as a form listing various fixes, alongside the single
		// sequence fix above.
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.DbFixes", "Various database fixes"), DbFixRunner.class));
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.ServiceFunctions.BillOfMaterialCycleDetectorTool", "Bill of material cycle detector"), BillOfMaterialCycleDetectorTool.class));

		add(new JSeparator());

		// Shown only when isTalvaVioServiceInUse is true at build time. The separator below
		// exists only together with this item.
		if (OrganizationUnitSettings.getInstance().isTalvaVioServiceInUse()) {
			MgMenuItem fillSupplierPriceList = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.TalvaVioFillSupplierPriceList", "Polnjenje nabavnega cenika iz Absolute Read dobavnic"));
			fillSupplierPriceList.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Goes through the same DbFixRunner.runFix path as the sequence fix, with this
					// item as its component.
					DbFixRunner.runFix(fillSupplierPriceList, new FillSupplierPriceListFromTalvaVioDocuments());
				}
			});
			addServiceItem(fillSupplierPriceList);
			add(new JSeparator());
		}

		// Only users for whom isQuasaraBlockDialogRemoverEmployee is true get the block/unblock
		// code calculator.
		if (User.currentUser().isQuasaraBlockDialogRemoverEmployee()) {
			MgMenuItem calculateUnblockCodeMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.CalculateUnblockCode", "Calculate block/unblock code"), "CalculateUnblockCode");
			calculateUnblockCodeMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// A new form and dialog are built on each click, so no state is kept between
					// uses.
					UnblockApplicationCodeForm form = new UnblockApplicationCodeForm();
					form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
					final MgDialog dialog = new MgDialog(ToolsMenu.this,
							I18n.i18n("ToolsMenu.CalculateCodeForBlockUnblock", "Calculate block/unblock code"), false, form);
					dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
					form.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// Any action fired by the form closes the dialog; there is no
							// filtering by command as in the settings dialog.
							dialog.dispose();
						}
					});
					dialog.setVisible(true);
				}
			});
			add(calculateUnblockCodeMenuItem);
		}

		// Built for every user, but attached to the menu bar only under the condition checked
		// further down; without that, its entries stay invisible.
		MgMenu quasaraMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Tools.Quasara", "Acmesoft only"));
		// Not added anywhere yet. It is placed into the submenu only for users for whom
		// isQuasaraBlockDialogRemoverEmployee is true.
		MgMenuItem calculatePartiesRegistryRenewalCodeMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.CalculatePartiesRegistryRenewalCode", "Calculate party registry renewal code"), "CalculatePartyRegistryRenewalCode");
		calculatePartiesRegistryRenewalCodeMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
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
				// Like the unblock-code dialog, this one is disposed both by the form's actions
				// and by closing the window.
				dialog.setVisible(true);
			}
		});

		MgMenuItem microCocktailTaxCodeMakerMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.MicroCocktailTaxCodeMaker", "MicroCocktail tax code maker"), "MakeTaxCode");
		microCocktailTaxCodeMakerMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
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

		// The submenu is shown to hardcoded users or when the mediator reports isQuasara; the
		// employee check that follows adds entries independently of whether it is shown.
		if (User.currentUser().isHardcoded() || Mediator.getInstance().isQuasara()) {
			add(quasaraMenu);
		}
		// The same employee check that guards the unblock-code entry gates both code-calculator
		// entries here.
		if (User.currentUser().isQuasaraBlockDialogRemoverEmployee()) {
			quasaraMenu.add(calculatePartiesRegistryRenewalCodeMenuItem);

			quasaraMenu.add(microCocktailTaxCodeMakerMenuItem);
		}
		// Added for everyone, so whenever the submenu is shown it holds at least this export
		// entry.
		quasaraMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.InvoicesAndPaymentsExport", "Invoices and payments export"), BoniteteExportForm.class));
		// Workstation mapping and the all-workstations list are left out when the branding is
		// isMicroPos.
		if (!Branding.isMicroPos()) {
			quasaraMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.UnknownWorkstationsMapping", "Map unknown workstations"), UnknownWorkstationsForm.class));
			quasaraMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.AllWorkstations", "All workstations"), FilteredCustomerWorkstationsForm.class));
		}
		// The library export entry exists only on a workstation flagged to generate the product
		// type library.
		if (Workstation.currentWorkstation().isGenerateProductTypeLibrary()) {
			MgMenuItem exportProductLibraryMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Service.ExportLibrary", "Export product library"), "ExportLibrary");
			quasaraMenu.addServiceItem(exportProductLibraryMenuItem);
			exportProductLibraryMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ProductLibraryUtils.showExportDialog(ToolsMenu.this);
				}
			});
		}

	}

	/**
	 * Adds the fiscalisation settings wizard entry guarded by the FISCALIZATION_MENU privilege,
	 * unless the installation is only a replication slave.
	 */
	private void addRegisterBusinessPremisesItem() {
		// A pure replication slave gets no entry; an installation that is both slave and master
		// still gets it.
		if (ReplicationUtils.isReplicationSlave() && !ReplicationUtils.isReplicationMaster()) {
			return;
		}
		MgMenuItem fiscalisationsSettingsWizardItem = new MgMenuItem(I18n.widgetI18n("MenuBar.FiscalisationSettingsWizard", "Vnos podatkov za davčno potrjevanje"), null, Privilege.FISCALIZATION_MENU);
		fiscalisationsSettingsWizardItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A new wizard dialog is created on every click and shown with the menu as its
				// parent.
				FiscalisationSettingsWizardDialog dialog = new FiscalisationSettingsWizardDialog(ToolsMenu.this);
				dialog.setVisible(true);
			}
		});
		add(fiscalisationsSettingsWizardItem);
	}

}
