package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.GenericJDBCException;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.OnTaxRateMissMatchHandler;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityValidator;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.RecalculateProductInventoryEventsRequest;
import si.quasara.blagajna.order.gui.touchscreen.CreateProductDialogEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.catalog.gui.CommonProductForm;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.MeasurementType;
import si.quasara.blagajna.product.data.NutritionData;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

@SuppressWarnings("UnusedDeclaration")
public class ProductTypeForm extends ObjectAbstractEditForm<ProductType>
	implements CreateProductDialogEditForm, BigForm
{
	public static final Logger LOG = Logger.getLogger(ProductTypeForm.class);

	private static final String FORM_FORM_CUSTOMIZER_KEY = ProductTypeForm.class.getName();

	private JSuperTabbedPane tabPane;
	private MgTextField codeTextField;
	private MgTextArea descriptionTextArea;
	private MgCheckBox isWeighedAtInventoryCheckBox;
	private PackageTypeComponentsTable packageTypeComponentsTable;
	private List<BillOfMaterialLine> billOfMaterialLines;
	private List<BillOfMaterialLine> originalBillOfMaterialLines = new ArrayList<>();
	private MgCheckBox isInventoryRevisionEntryCheckBox;
	private JMoneyField inventoryPriceMoneyField;
	private MgCheckBox soldCheckBox;
	private MgCheckBox purchasedCheckBox;
	private MgCheckBox manufacturedCheckBox;
	private JScrollPane inCatalogScrollPane;
	private MgRadioButton noInventoryRadioButton;
	private MgRadioButton byProductRadioButton;
	private MgRadioButton byIncludedProductsRadioButton;
	private MgLabel productTypeGroupLabel;
	private MgTextArea inCatalogTextArea;
	private JPanel customPropertiesTab;
	private MgDecimalField packagingWeightField;
	private JPanel generalPanel;
	private MgLabel typeLabel;
	private MgLabel barcodeLabel;
	private MgLabel inputTaxRateLabel;
	private MgLabel metricsLabel;
	private MgButton packagingWeightMeasurementHistoryButton;
	private MgCheckBox currentCheckBox;
	private MgLabel currentLabel;
	private MgDecimalField addOnWeightField;
	private MgTextField addOnNameField;
	private MgLabel defaultBookKeepingPlansLabel;
	private MgLabel commentLabel;
	private MgLabel productTypeNameLabel;
	private JPanel statisticsTab;
	private MgLabel commentFinePrintLabel;
	private JMoneyField purchasePriceMoneyField;
	private JPanel relatedProductsTab;
	private MgLabel criticalQuantityLabel;
	private JLabel barcodePlaceHolder;
	private JLabel typePlaceHolder;
	private JLabel groupPlaceHolder;
	private JLabel metricPlaceHolder;
	private JLabel inputTaxRatePlaceHolder;
	private JLabel posStatisticsPlaceholder;
	private JLabel bookKeepingPlansPlaceHolder;
	private JLabel commentPlaceHolder;
	private JLabel productTypeNamePlaceHolder;
	private JLabel criticalQuantityAmountPlaceHolder;
	private JLabel densityLabelPlaceHolder;
	private JLabel densityFieldPlaceHolder;
	private JPanel mainPanel;
	private JLabel multiCatalogComboBoxPlaceHolder;
	private MgLabel organizationUnitsLabel;
	private JPanel nutritionDataTab;
	private JPanel weighingInventoryPanel;
	private JPanel stockPanel;
	private JPanel descriptionLabelPanel;
	private JLabel optimalQuantityAmountPlaceHolder;
	private MgLabel maximumQuantityLabel;
	private MgLabel optimalQuantityLabel;
	private JLabel maximumQuantityAmountPlaceHolder;
	private JPanel membershipRuleSetTab;
	private JPanel quantitySetAtSaleAndPosStatisticPanel;
	private MgLabel thisProductIsLabel;
	private JLabel quantitySetAtSalePlaceholder;
	private JScrollPane descriptionScrollPane;
	private JPanel inventoryEventsTab;
	private MgButton inventoryManagementHistoryButton;
	private JPanel packageTypeComponentsPanel;
	private JScrollPane generalTab;
	private JPanel commentPanel;
	private MgLabel inventoryPriceLabel;
	private JPanel inventoryPricePanel;
	private MgLabel inventoryRevisionLabel;
	private MgLabel inCatalogLabel;
	private JPanel purchasePricePanel;
	private MgLabel purchasePriceCommentLabel;
	private MgLabel inputTaxRateCommentLabel;
	private MgComboBox productTypeGroupComboBox;
	private CustomPropertiesForm customPropertiesForm;
	private ProductTypeStatisticsForm statisticsForm;
	private CommonProductForm commonProductForm;
	private JSelectField typeSelectField;
	private Set<Measurement> packagingWeightMeasurements;
	private ProductRelationshipsForm productRelationshipsForm;
	private NutritionDataForm nutritionDataForm;
	private Set<ProductRole> productRoles;

	private CatalogCategory suggestedCategory;
	private boolean addToCatalogQuestionEnabled = true;
	private boolean soldCheckboxWasSelectedWhenFormWasUpdated;

	public ProductTypeForm(Set<ProductRole> productRoles)
	{
		super(I18n.i18n("ProductTypeForm.Title", "Product"));
		$$$setupUI$$$();
		this.productRoles = productRoles;
		boolean codeOnProductTypeOptionVisible = isCodeFieldVisible();
		boolean barcodeOnProductTypeOptionVisible = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
		boolean descriptionOnProductTypeOptionVisible = GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();
		boolean internalCommentOnProductTypeOptionVisible = GlobalSettings.getInstance().isInternalCommentOnProductTypeOptionVisible();
		commonProductForm = new CommonProductForm(
			typeLabel, productTypeGroupLabel, barcodeLabel, metricsLabel, criticalQuantityLabel,
			optimalQuantityLabel, maximumQuantityLabel, inputTaxRateLabel,
			defaultBookKeepingPlansLabel, commentLabel, commentFinePrintLabel, productTypeNameLabel, organizationUnitsLabel, true, this
		);
		commonProductForm.setVisible(true);
		commonProductForm.getProductTypeNameTextField().getDocument().addDocumentListener(new MgSimpleDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent e){
				String productName = commonProductForm.getProductTypeNameTextField().getText();
				setTitle(I18n.i18n("ProductTypeForm.Title", "Product") + (productName.isEmpty() ? "" : ": " + productName));
			}
		});
		typeSelectField = commonProductForm.getTypeSelectField();
		typeSelectField.setVisible(OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH));
		productTypeGroupComboBox = commonProductForm.getProductTypeGroupComboBox();
		add(mainPanel);
		tabPane.setTitleAt(tabPane.indexOfComponent(generalTab), I18n.i18n("ProductTypeForm.BasicsTab.Title"));
		if(!GlobalSettings.getInstance().isInventoryKeepingEnabled()){
			stockPanel.setVisible(false);
			purchasedCheckBox.setVisible(false);
		}
		handleMembershipRuleSetForm();
		handleNutritionDataForm();
		addCustomPropertiesForm();
		addStatisticsForm();
		productTypeGroupComboBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				if(e.getStateChange() == ItemEvent.SELECTED){
					ProductTypeGroup group = (ProductTypeGroup)e.getItem();
					customPropertiesForm.setAdditionalCustomPropertyTypes(group == null ? Collections.EMPTY_SET : group.getCustomPropertyTypes());
				}
			}
		});
		commonProductForm.getMetricComboBox().addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				if(e.getStateChange() == ItemEvent.SELECTED){
					Metric selectedMetric = (Metric)e.getItem();
					if(selectedMetric.isServiceMetric()){
						noInventoryRadioButton.setSelected(true);
					}
					enableOrDisableInventoryMethodRadioButtons(!selectedMetric.isServiceMetric());
				}
			}
		});
		productRelationshipsForm = new ProductRelationshipsForm();
		relatedProductsTab.add(productRelationshipsForm);
		tabPane.setTitleAt(tabPane.indexOfComponent(relatedProductsTab), I18n.i18n("ProductTypeForm.RelatedProductsTab.Title", "Related products"));
		packageTypeComponentsTable = new PackageTypeComponentsTable(this);
		if(Party.defaultParty().isDZ() || Party.defaultParty().isMNZ()){
			packageTypeComponentsTable.getSuperTable().getTable().setVisibleRowCount(6);
			packageTypeComponentsTable.setMinimumSize(new Dimension(-1, 256));
		} else {
			packageTypeComponentsTable.getSuperTable().getTable().setVisibleRowCount(3);
			packageTypeComponentsTable.setMinimumSize(new Dimension(-1, 184));
		}
		packageTypeComponentsPanel.setLayout(new BorderLayout());
		packageTypeComponentsPanel.add(packageTypeComponentsTable, BorderLayout.CENTER);
		tabPane.setTitleAt(tabPane.indexOfComponent(inventoryEventsTab), I18n.i18n("InventoryEntryForm.Title", "Inventory entry"));
		tabPane.remove(inventoryEventsTab);
		packagingWeightMeasurementHistoryButton.setVisible(GlobalSettings.getInstance().isKeepMeasurementHistory());
		isWeighedAtInventoryCheckBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				setPackagingFieldsEnabled();
			}
		});
		setPackagingFieldsEnabled();
		manufacturedCheckBox.setVisible(GlobalSettings.getInstance().isManufacturingEnabled());
		typeSelectField.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e){
				commonProductForm.getDecimalQuantityCheckBox().setEnabled(true);
				commonProductForm.getVisibleInPOSStatisticsCheckBox().setEnabled(true);
				updateInputTaxRateComboBox();
				enableOrDisablePanelsForVirtualType(true);
				enableOrDisablePackageTypePanels();
			}
		});
		ItemListener itemListener = new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				if(e.getStateChange() == ItemEvent.SELECTED){
					enableOrDisablePackageTypePanels();
					enableOrDisablePhysicalInventoryCheckBox();
					enableOrDisablePurchasePriceField();
					setPackagingFieldsEnabled();
					showOrHideInputTax();
				}
			}
		};
		noInventoryRadioButton.addItemListener(itemListener);
		byProductRadioButton.addItemListener(itemListener);
		byIncludedProductsRadioButton.addItemListener(itemListener);

		MgTable table = packageTypeComponentsTable.getSuperTable().getTable();
		table.getModel().addTableModelListener(new TableModelListener(){
			@Override
			public void tableChanged(TableModelEvent e){
				enableOrDisablePhysicalInventoryCheckBox();
				showOrHideInputTax();
				if(nutritionDataForm != null){
					nutritionDataForm.updateForm(false);
					nutritionDataForm.setEditableFieldsEnabled(billOfMaterialLines.size() == 0);
				}
			}
		});
		purchasedCheckBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				updateInputTaxRateComboBox();
				updateBookKeepingPlansPanel();
				showOrHideInputTax();
				enableOrDisablePhysicalInventoryCheckBox();
			}
		});
		soldCheckBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				updateBookKeepingPlansPanel();
				updateCheckBoxesPertainingToSales();
				setInCatalogFieldVisible(soldCheckBox.isSelected());
			}
		});

		updateInputTaxRateComboBox();
		updateBookKeepingPlansPanel();
		updateCheckBoxesPertainingToSales();
		setInCatalogFieldVisible(soldCheckBox.isSelected());
		showOrHideInputTax();
		isInventoryRevisionEntryCheckBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				enableOrDisableInventoryPrice();
				enableOrDisableWeightedAtInventoryCheckBox();
			}
		});
		enableOrDisableWeightedAtInventoryCheckBox();
		packagingWeightMeasurementHistoryButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final MeasurementHistoryForm measurementHistoryForm = new MeasurementHistoryForm(packagingWeightMeasurements, MeasurementType.PACKAGING_WEIGHT);
				final MgDialog dialog = new MgDialog(
					ProductTypeForm.this,
					I18n.i18n("MeasurementHistoryForm.Title", "Measurement history"),
					true,
					measurementHistoryForm
				);
				measurementHistoryForm.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e){
						if("OK".equals(e.getActionCommand())){
							BigDecimal value = measurementHistoryForm.getAverageMeasurement();
							if(!value.equals(BigDecimal.ZERO)){
								packagingWeightField.setValue(value);
							}
							packagingWeightMeasurements = measurementHistoryForm.getMeasurements();
						}
						dialog.dispose();
					}
				});
				dialog.pack();
				dialog.setVisible(true);
			}
		});
		inventoryManagementHistoryButton.addActionListener(new ActionListener(){
			@Override public void actionPerformed(ActionEvent e){
				InventoryManagementHistoryForm form = new InventoryManagementHistoryForm(data);
				final MgDialog dialog = new MgDialog(ProductTypeForm.this, form.getTitle(), true, form);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				form.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e){ dialog.dispose(); }});
				dialog.pack();
				dialog.setVisible(true);
			}
		});
		commonProductForm.getMultiOrganizationUnitComboBox().addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				Collection<Catalog> catalogs =
					Catalog.getCatalogs(commonProductForm.getMultiOrganizationUnitComboBox().getSelectedOrganizationUnits());
				Set<Catalog> myCatalogs = new HashSet<>();
				for(Catalog catalog : catalogs){
					myCatalogs.add(HibernateUtils.loadInSession(session, catalog));
				}
				packageTypeComponentsTable.setCatalogs(myCatalogs);
				productRelationshipsForm.setCatalogs(myCatalogs);
			}
		});
		MgWidgetUtils.replacePlaceholder(typePlaceHolder, typeSelectField);
		MgWidgetUtils.replacePlaceholder(groupPlaceHolder, productTypeGroupComboBox);
		MgWidgetUtils.replacePlaceholder(productTypeNamePlaceHolder, commonProductForm.getProductTypeNameTextField());
		MgWidgetUtils.replacePlaceholder(barcodePlaceHolder, commonProductForm.getBarcodePanel());
		MgWidgetUtils.replacePlaceholder(metricPlaceHolder, commonProductForm.getMetricPanel());
		MgWidgetUtils.replacePlaceholder(densityLabelPlaceHolder, commonProductForm.getDensityLabel());
		MgWidgetUtils.replacePlaceholder(densityFieldPlaceHolder, commonProductForm.getDensityFieldPanel());
		MgWidgetUtils.replacePlaceholder(criticalQuantityAmountPlaceHolder, commonProductForm.getMinimumQuantityField());
		MgWidgetUtils.replacePlaceholder(optimalQuantityAmountPlaceHolder, commonProductForm.getOptimumQuantityField());
		MgWidgetUtils.replacePlaceholder(maximumQuantityAmountPlaceHolder, commonProductForm.getMaximumQuantityField());
		MgWidgetUtils.replacePlaceholder(quantitySetAtSalePlaceholder, commonProductForm.getQuantitySetAtSaleCheckBox());
		MgWidgetUtils.replacePlaceholder(inputTaxRatePlaceHolder, commonProductForm.getInputTaxRateComboBox());
		MgWidgetUtils.replacePlaceholder(bookKeepingPlansPlaceHolder, commonProductForm.getBookKeepingPlansPanel());
		MgWidgetUtils.replacePlaceholder(commentPlaceHolder, commonProductForm.getCommentScrollPane());
		MgWidgetUtils.replacePlaceholder(multiCatalogComboBoxPlaceHolder, commonProductForm.getMultiOrganizationUnitComboBox());
		MgWidgetUtils.replacePlaceholder(posStatisticsPlaceholder, commonProductForm.getVisibleInPOSStatisticsCheckBox());
		defaultBookKeepingPlansLabel.setVisible(GlobalSettings.getInstance().isBookKeepingEnabled());
		commonProductForm.getBookKeepingPlansPanel().setVisible(GlobalSettings.getInstance().isBookKeepingEnabled());
		weighingInventoryPanel.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY));
		codeTextField.setVisible(codeOnProductTypeOptionVisible);
		barcodeLabel.setLabelFor(commonProductForm.getBarcodePanel());
		barcodeLabel.setVisible(barcodeOnProductTypeOptionVisible);
		commonProductForm.getBarcodePanel().setVisible(barcodeOnProductTypeOptionVisible);
		descriptionTextArea.setVisible(descriptionOnProductTypeOptionVisible);
		descriptionLabelPanel.setVisible(descriptionOnProductTypeOptionVisible);
		descriptionScrollPane.setVisible(descriptionOnProductTypeOptionVisible);
		commentPanel.setVisible(internalCommentOnProductTypeOptionVisible);
		commonProductForm.getCommentScrollPane().setVisible(internalCommentOnProductTypeOptionVisible);
		enableOrDisablePurchasePriceField();
		generalTab.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent evt){
				int maxWidth = generalTab.getWidth() - generalPanel.getX() - inCatalogScrollPane.getX() - 50;
				inCatalogTextArea.setPreferredSize(new Dimension(maxWidth, inCatalogTextArea.getHeight()));
				commonProductForm.getCommentTextArea().setPreferredSize(new Dimension(maxWidth, commonProductForm.getCommentTextArea().getHeight()));
			}
		});
	}

	private void addStatisticsForm()
	{
		statisticsForm = new ProductTypeStatisticsForm();
		tabPane.setTitleAt(tabPane.indexOfComponent(statisticsTab), statisticsForm.getTitle());
		statisticsTab.add(statisticsForm);
	}

	private void addCustomPropertiesForm()
	{
		customPropertiesForm = new CustomPropertiesForm(CustomPropertyTargetType.PRODUCT_TYPE);
		tabPane.setTitleAt(tabPane.indexOfComponent(customPropertiesTab), customPropertiesForm.getTitle());
		customPropertiesTab.add(customPropertiesForm);
	}

	private void handleNutritionDataForm()
	{
		if(GlobalSettings.getInstance().isUsingNutritionCalculation()){
			nutritionDataForm = new NutritionDataForm();
			nutritionDataForm.setSaveEntityAndCommitTransaction(false);
			tabPane.setTitleAt(tabPane.indexOfComponent(nutritionDataTab), nutritionDataForm.getTitle());
			nutritionDataTab.add(nutritionDataForm);
		} else {
			tabPane.remove(tabPane.indexOfComponent(nutritionDataTab));
		}
	}

	private void handleMembershipRuleSetForm()
	{
		tabPane.remove(tabPane.indexOfComponent(membershipRuleSetTab));
	}

	public boolean isAddToCatalogQuestionEnabled()
	{
		return addToCatalogQuestionEnabled;
	}

	public void setAddToCatalogQuestionEnabled(boolean addToCatalogQuestionEnabled)
	{
		this.addToCatalogQuestionEnabled = addToCatalogQuestionEnabled;
	}

	private void updateCheckBoxesPertainingToSales()
	{
		commonProductForm.getVisibleInPOSStatisticsCheckBox().setEnabled(soldCheckBox.isSelected());
		commonProductForm.getRepresentationAllowedCheckBox().setEnabled(soldCheckBox.isSelected());
	}

	private void updateBookKeepingPlansPanel()
	{
		commonProductForm.updateBookKeepingPlansPanel(soldCheckBox.isSelected(), purchasedCheckBox.isSelected());
	}

	private void setInCatalogFieldVisible(boolean visible)
	{
		inCatalogLabel.setVisible(visible);
		inCatalogScrollPane.setVisible(visible);
	}

	private void enableOrDisableWeightedAtInventoryCheckBox()
	{
		boolean inventoryByOneProduct = byProductRadioButton.isSelected() || isInventoryByOtherProduct();
		boolean selected = isInventoryRevisionEntryCheckBox.isSelected();
		isWeighedAtInventoryCheckBox.setEnabled(selected && inventoryByOneProduct);
		if(!selected || !inventoryByOneProduct){
			isWeighedAtInventoryCheckBox.setSelected(false);
		}
		weighingInventoryPanel.setVisible(isInventoryRevisionEntryCheckBox.isSelected() && commonProductForm.isDensityVisible());
		boolean productWeightVisible = byProductRadioButton.isSelected() && commonProductForm.isDensityVisible();
		commonProductForm.setDensityPanelVisible(productWeightVisible);
	}

	private void updateInputTaxRateComboBox()
	{
		commonProductForm.getInputTaxRateComboBox().setEnabled(true);
	}

	private void setPackagingFieldsEnabled()
	{
		boolean enabled = isWeighedAtInventoryCheckBox.isSelected();
		packagingWeightField.setEnabled(enabled);
		MgWidgetUtils.enableOrDisableLabels(packagingWeightField);
		addOnNameField.setEnabled(enabled);
		MgWidgetUtils.enableOrDisableLabels(addOnNameField);
		addOnWeightField.setEnabled(enabled);
		MgWidgetUtils.enableOrDisableLabels(addOnWeightField);
		packagingWeightMeasurementHistoryButton.setEnabled(enabled);
		boolean productWeightVisible = byProductRadioButton.isSelected() && isInventoryRevisionEntryCheckBox.isVisible() && commonProductForm.isDensityVisible();
		commonProductForm.setDensityPanelVisible(productWeightVisible);
	}

	private void enableOrDisablePhysicalInventoryCheckBox()
	{
		boolean enabled = purchasedCheckBox.isSelected() && (byProductRadioButton.isSelected() || isInventoryByOtherProduct());
		isInventoryRevisionEntryCheckBox.setEnabled(enabled);
		if(!enabled){
			isInventoryRevisionEntryCheckBox.setSelected(false);
		}
		inventoryRevisionLabel.setVisible(enabled);
		isInventoryRevisionEntryCheckBox.setVisible(enabled);
		commonProductForm.getMinimumQuantityField().setVisible(GlobalSettings.getInstance().isUseCriticalStock() && byProductRadioButton.isSelected());
		enableOrDisableInventoryPrice();
		enableOrDisableWeightedAtInventoryCheckBox();
	}

	private void enableOrDisableInventoryPrice()
	{
		boolean inventorySelected = byProductRadioButton.isSelected();
		inventoryPriceMoneyField.setEnabled(inventorySelected);
		if(!inventorySelected){
			inventoryPriceMoneyField.setMoney(null);
		}
		inventoryPriceLabel.setVisible(inventorySelected);
		inventoryPricePanel.setVisible(inventorySelected);
	}

	private void enableOrDisablePurchasePriceField()
	{
		boolean purchasePriceOnProductTypeOptionVisible = GlobalSettings.getInstance().isPurchasePriceOnProductVisible();
		boolean noInventory = noInventoryRadioButton.isSelected();
		purchasePriceMoneyField.setEnabled(noInventory);
		if(!noInventory){
			purchasePriceMoneyField.setMoney(null);
		}
		purchasePricePanel.setVisible(purchasePriceOnProductTypeOptionVisible && noInventory);
		purchasePriceCommentLabel.setVisible(purchasePriceOnProductTypeOptionVisible && noInventory);
	}

	private boolean isInventoryByOtherProduct()
	{
		return byIncludedProductsRadioButton.isSelected() && billOfMaterialLines.size() == 1;
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		commonProductForm.addNotify();
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		commonProductForm.removeNotify();
	}

	@Override
	public void updateForm(boolean isClone)
	{
		// Hide the button for new or cloned product types
		inventoryManagementHistoryButton.setVisible(data != null && !isClone);
		if(isClone || data == null){
			tabPane.setSelectedIndex(0);
			tabPane.setEnabledAt(tabPane.indexOfComponent(relatedProductsTab), false);
			tabPane.setEnabledAt(tabPane.indexOfComponent(statisticsTab), false);
		}
		if(data != null && !isClone){
			tabPane.setEnabledAt(tabPane.indexOfComponent(relatedProductsTab), true);
			tabPane.setEnabledAt(tabPane.indexOfComponent(statisticsTab), true);
		}

		customPropertiesForm.setDataAndUpdateForm(!isClone && data != null ? data.getCustomProperties() : null);
		if(!customPropertiesForm.containsProperties()){
			customPropertiesForm.closeSession();
			tabPane.remove(customPropertiesTab);
		}
		if(data != null){
		}
		statisticsForm.setData(data);
		if(nutritionDataForm != null){
			if(!isClone && data != null && data.getNutritionData() != null){
				data.getNutritionData().updateItemVariant();
				nutritionDataForm.setDataAndUpdateForm(data.getNutritionData());
			} else {
				nutritionDataForm.setDataAndUpdateForm(new NutritionData(data));
			}
			nutritionDataForm.setEditableFieldsEnabled(data == null || data.getCurrentBillOfMaterialSnapshot().isEmpty());
		}
		commonProductForm.updateForm(data, session, isClone);
		if(data == null) {
			billOfMaterialLines = new ArrayList<>();
			originalBillOfMaterialLines = new ArrayList<>();
			setSelectedInventoryKeepingMethodRadioButton(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
			inCatalogTextArea.setText(null);
			packagingWeightMeasurements = new HashSet<>();
			currentCheckBox.setSelected(true);
			if(!productRoles.isEmpty()){
				soldCheckBox.setSelected(productRoles.contains(ProductRole.SOLD));
				purchasedCheckBox.setSelected(productRoles.contains(ProductRole.PURCHASED));
				manufacturedCheckBox.setSelected(productRoles.contains(ProductRole.MANUFACTURED));
			}
		} else {
			if(isClone){
				packagingWeightMeasurements = new HashSet<>();
			} else {
				packagingWeightMeasurements = new HashSet<>(data.getMeasurements(MeasurementType.PACKAGING_WEIGHT));
			}
			if(data.getMetric() != null && data.getMetric().isDeleted()){
				commonProductForm.getMetricComboBox().setSelectedItem(null);
				MgOptionPane.showMessageDialog(ProductTypeForm.this,
					I18n.i18n("ProductTypeForm.Dialog.DeletedMetricMessage", "Deleted metric is used. Please set new metric."),
					I18n.i18n("ProductTypeForm.Dialog.DeletedMetricTitle", "Deleted metric"), MgOptionPane.MessageType.WARNING_MESSAGE);
			}
			originalBillOfMaterialLines = data.getCurrentBillOfMaterialSnapshot().getComponents();
			billOfMaterialLines = new ArrayList<>(data.getCurrentBillOfMaterialSnapshot().getComponents());
			codeTextField.setText(data.getCode());
			descriptionTextArea.setText(data.getDescription());
			purchasedCheckBox.setSelected(data.isPurchasing());
			manufacturedCheckBox.setSelected(data.isManufactured());
			setSelectedInventoryKeepingMethodRadioButton(data.getInventoryKeepingMethod());
			inventoryPriceMoneyField.setMoney(data.getSalesValue());
			purchasePriceMoneyField.setMoney(data.getPurchasePrice());
			isWeighedAtInventoryCheckBox.setSelected(data.isInventoryByWeighing());
			isInventoryRevisionEntryCheckBox.setSelected(data.isIncludedInInventoryRevision());
			soldCheckBox.setSelected(data.isSelling());
			if(isClone){
				inCatalogTextArea.setText(null);
			} else {
				StringBuilder sbuf = new StringBuilder();
				for(CatalogProduct catalogProduct : data.getNotDeletedCatalogProducts()){
					CatalogCategory category = catalogProduct.getParentCategory();
					sbuf.append(category.getCatalog().getName() + ": " + category.getPath()).append(" > ").append(catalogProduct.getName()).append("\n");
				}
				inCatalogTextArea.setText(sbuf.toString().trim());
			}
			currentCheckBox.setSelected(data.isCurrent());
		}
		packageTypeComponentsTable.updateTable(billOfMaterialLines);
		boolean isGenerateLibraryEnabled = Workstation.currentWorkstation().isGenerateProductTypeLibrary();
		currentLabel.setVisible(isGenerateLibraryEnabled);
		currentCheckBox.setVisible(isGenerateLibraryEnabled);
		packagingWeightField.setValue(data==null ? null : data.getPackagingWeight());
		addOnNameField.setText(data==null ? null : data.getAddOnName());
		addOnWeightField.setValue(data==null ? null : data.getAddOnWeight());
		productRelationshipsForm.updateForm(data);
		enableOrDisablePackageTypePanels();
		soldCheckboxWasSelectedWhenFormWasUpdated = soldCheckBox.isSelected();
		if(isClone && data != null && !data.getCatalogProducts().isEmpty() && data.getFirstCatalogProduct() != null && GlobalSettings.getInstance().getMaxNumberOfCatalogs() == 1){
			suggestedCategory = data.getFirstCatalogProduct().getParentCategory();
		} else {
			suggestedCategory = null;
		}
	}

	@Override
	public void updateData()
	{
		Transaction tx = session.beginTransaction();
		validateInput(tx);
		boolean changeAffectsInventory = false;
		Date newBillOfMaterialFromDate = null;
		if(data != null){
			boolean inventoryKeepingMethodChanged = ObjectUtils.isDifferent(getSelectedInventoryKeepingMethod(), data.getInventoryKeepingMethod());
			boolean billOfMaterialChanged = !originalBillOfMaterialLines.equals(billOfMaterialLines);
			changeAffectsInventory = inventoryKeepingMethodChanged || billOfMaterialChanged;
			if(changeAffectsInventory){
				Inventory defaultInventory = Workstation.currentWorkstation(session).getDefaultInventory(session);
				InventoryRevision lastClosedRevison = null;
				if(defaultInventory != null){
					lastClosedRevison = InventoryRevisionDAO.getInstance(session).findLastClosed(defaultInventory);
				}
				while(true){
					newBillOfMaterialFromDate = MgOptionPane.showDateInputDialog(
						this,
						I18n.i18n("ProductTypeForm.InventoryEventsWillBeModified.Message",
							"You have made changes to the way inventory is kept for this product. " +
								"This will change all past inventory events."
						),
						I18n.i18n("ProductTypeForm.InventoryEventsWillBeModified.Title", "Inventory events will be modified"),
						User.currentUser().getInternalProperties().getDateProperty("ProductTypeForm.BOMChangeDate", DateUtils.today())
					);
					if(!DataLockingUtils.isLocked(ObjectUtils.coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE))){
						break;
					}
					UserExceptionDialog.showError(I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsInsideLockedPeriod",
						"The date {0} is inside locked period. Please enter a different date.", newBillOfMaterialFromDate
					));
				}
				if(lastClosedRevison != null
					&& lastClosedRevison.getTimestamp().after(ObjectUtils.coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE))){
					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						this,
						I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsBeforeClosedRevison",
							"The date {0} is before last closed inventory revision {1}. The change may affect inventory revison differences.",
							newBillOfMaterialFromDate, lastClosedRevison.getTimestamp()),
						I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsBeforeClosedRevison.Title", "Change confirmation"),
						MgOptionPane.OptionType.OK_CANCEL_OPTION,
						MgOptionPane.MessageType.WARNING_MESSAGE
					);
					if(answer == MgOptionPaneAnswer.CANCEL){
						throw new AbortActionException();
					}
				}
				newBillOfMaterialFromDate = ObjectUtils.coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE);
				User.currentUser().getInternalProperties().setProperty("ProductTypeForm.BOMChangeDate", newBillOfMaterialFromDate);
			}
		}
		boolean isAdd = data == null;
		data = commonProductForm.updateData(this, data, session);
		boolean bomCanHaveLines = Party.defaultParty().isMNZ() || getSelectedInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
		BillOfMaterial billOfMaterial = null;
		if(isAdd){
			billOfMaterial = data.createAndAddMainBillOfMaterial(getSelectedInventoryKeepingMethod());
			if(bomCanHaveLines){
				billOfMaterial.addLines(billOfMaterialLines);
			}
		} else if(changeAffectsInventory){
			billOfMaterial = new BillOfMaterial(data, new DateInterval(newBillOfMaterialFromDate, null), getSelectedInventoryKeepingMethod());
			if(bomCanHaveLines){
				billOfMaterial.addLines(billOfMaterialLines);
			}
			data.replaceCurrentBillOfMaterial(billOfMaterial);
		}
		data.setCode(codeTextField.getText());
		data.setDescription(descriptionTextArea.getText());
		data.setInventoryByWeighing(isWeighedAtInventoryCheckBox.isSelected());
		data.setIncludedInInventoryRevision(isInventoryRevisionEntryCheckBox.isSelected());
		data.setSelling(soldCheckBox.isSelected());
		data.setPurchasing(purchasedCheckBox.isSelected());
		data.setManufactured(manufacturedCheckBox.isSelected());
		data.setSalesValue(inventoryPriceMoneyField.getMoney());
		data.setPurchasePrice(purchasePriceMoneyField.getMoney());
		data.setPackagingWeight(packagingWeightField.getValue());
		data.setAddOnName(addOnNameField.getText());
		data.setAddOnWeight(addOnWeightField.getValue());
		data.setCurrent(currentCheckBox.isSelected());
		for(BillOfMaterialLine billOfMaterialLine : billOfMaterialLines){
			if(billOfMaterialLine.getProductType() == data){
				throw new BusinessException(I18n.i18n("ProductTypeForm.ProductContainsItselfException",
					"Product type components contain edited product type."));
			}
		}

		Iterator<Measurement> it = data.getMeasurements().iterator();
		while(it.hasNext()){
			Measurement measurement = it.next();
			if(measurement.getType() == MeasurementType.PACKAGING_WEIGHT && !packagingWeightMeasurements.contains(measurement)){
				it.remove();
			}
		}
		for(Measurement measurement : packagingWeightMeasurements){
			data.getMeasurements().add(measurement);
			measurement.setProductType(data);
			measurement.save(session);
		}
		CollectionUtils.updateCollection((Collection)customPropertiesForm.getUpdatedData(), data.getCustomProperties());

		productRelationshipsForm.updateData(data);

		data.save(session);
		if(nutritionDataForm != null){
			NutritionData nutritionData = nutritionDataForm.getData();
			if(nutritionData.getProductType() == null){
				nutritionData.setProductType(data);
			}
			nutritionDataForm.getUpdatedData();
		}
		session.flush();

		if(changeAffectsInventory && (newBillOfMaterialFromDate == null || newBillOfMaterialFromDate.before(DateUtils.today()) || newBillOfMaterialFromDate.equals(DateUtils.today()))){
			updateInventoryEvents(data, newBillOfMaterialFromDate, billOfMaterial);
		}
		if(addToCatalogQuestionEnabled
			&& soldCheckBox.isSelected()
			&& data.getNotDeletedCatalogProducts().isEmpty()
			&& (isAdd || !soldCheckboxWasSelectedWhenFormWasUpdated)
			&& !CatalogDAO.getInstance(session).findAll().isEmpty()
			&& (User.currentUser().isHardcoded() || (getAddToCatalogAnswer() == MgOptionPaneAnswer.YES))
			){
			showPlaceProductInCatalogForm(data);
		}
		tx.commit();
	}

	private MgOptionPaneAnswer getAddToCatalogAnswer()
	{
		return MgOptionPane.showConfirmDialog(
			this,
			I18n.i18n("ProductTypeForm.CatalogInputMessage",
			"You marked a product for selling. Do you want to enter it in a catalog?"),
			I18n.i18n("ProductTypeForm.CatalogInputTitle", "Enter in catalog"),
			MgOptionPane.OptionType.YES_NO_OPTION);
	}

	private void updateInventoryEvents(final ProductType productType, final Date fromDate, final BillOfMaterial bom)
	{
		LOG.info("Recalculating inventory for the following product types:");
		final Set<ProductType> productTypesNeedingInventoryRecalculation =
			determineProductTypesNeedingInventoryRecalculation(productType, fromDate, bom);
		final FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
		LongRunningTaskUtils.runTask(this, new LongRunningTask(){
			private int i = 0;
			private ProductType productType;
			@Override public void run(ProgressCallBack progressCallBack){
				for(ProductType productType : productTypesNeedingInventoryRecalculation){
					this.productType = productType;
					LOG.info(productType.getId() + " - " + productType.getName());
					RecalculateProductInventoryEventsRequest recalculateRequest =
						new RecalculateProductInventoryEventsRequest(new Date(), productType, ObjectUtils.coalesce(fromDate, DateUtils.MIN_DATE));
					recalculateRequest.save(session);
					session.flush();
					++i;
				}
			}
			@Override public String getTitle(){
				return fullInventoryRestore.getProgressText();
			}
			@Override public String getMajorText(){
				return I18n.i18n("ProductTypeForm.InventoryRecalulation", "Recalculating inventory from {0}.", I18n.i18n(fromDate, DateFormatKey.SHORT_DATE));
			}
			@Override public String getMinorText(){
				if(productType == null){
					return "";
				}
				return i + 1 + "/" + productTypesNeedingInventoryRecalculation.size() + " " + productType.getName();
			}
			@Override public boolean isMinorTextVisible(){
				return true;
			}
			@Override public void performAfterCompletion(){}
		});
	}

	private Set<ProductType> determineProductTypesNeedingInventoryRecalculation(ProductType productType, Date newBomFromDate, BillOfMaterial newBom)
	{
		InventoryKeepingData newIKD = new InventoryKeepingData(productType, newBom);
		Session session = HibernateUtils.createSession();
		try{
			Set<ProductType> set = new HashSet<ProductType>();
			ProductType oldProductType = HibernateUtils.loadInSession(session, productType);
			for(BillOfMaterial oldBom : oldProductType.getBillsOfMaterial()){
				InventoryKeepingData oldIKD = new InventoryKeepingData(oldProductType, oldBom);
				if(newBomFromDate == null || oldBom.isValidOnOrAfter(newBomFromDate)){
					set.addAll(getInventoryProductsThatDiffer(oldIKD, newIKD));
				}
			}
			return set;
		} finally {
			session.close();
		}
	}

	private static class InventoryKeepingData
	{
		private ProductType productType;
		private BillOfMaterial billOfMaterial;

		private InventoryKeepingData(ProductType productType, BillOfMaterial billOfMaterial)
		{
			this.productType = productType;
			this.billOfMaterial = billOfMaterial;
		}

		public Map<ProductType, BigDecimal> getInventoryComponentMap()
		{
			switch(productType.getInventoryKeepingMethod()){
			case NO_INVENTORY:
				return Collections.<ProductType, BigDecimal>emptyMap();
			case INVENTORY_BY_PRODUCT_TYPE:
				return Collections.singletonMap(productType, BigDecimal.ONE);
			case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
				return convertQuantitiesToBigDecimals(billOfMaterial.getInventoryComponentMap());
			default:
				throw new IllegalArgumentException("Unknown inventory keeping method: " + productType.getInventoryKeepingMethod());
			}
		}

		private static Map<ProductType, BigDecimal> convertQuantitiesToBigDecimals(Map<ProductType, Quantity> inventoryProductMap)
		{
			Map<ProductType, BigDecimal> map = new HashMap<ProductType, BigDecimal>();
			for(Map.Entry<ProductType,Quantity> entry : inventoryProductMap.entrySet()){
				map.put(entry.getKey(), entry.getValue().getAmount());
			}
			return map;
		}
	}

	private Set<ProductType> getInventoryProductsThatDiffer(InventoryKeepingData oldIKD, InventoryKeepingData newIKD)
	{
		Map<ProductType, BigDecimal> oldInventoryProductMap = oldIKD.getInventoryComponentMap();
		Map<ProductType, BigDecimal> newInventoryProductMap = newIKD.getInventoryComponentMap();
		Set<ProductType> productsThatDiffer = new HashSet<ProductType>();
		for(ProductType productType : union(oldInventoryProductMap.keySet(), newInventoryProductMap.keySet())){
			BigDecimal oldQuantity = ObjectUtils.coalesce(oldInventoryProductMap.get(productType), BigDecimal.ZERO);
			BigDecimal newQuantity = ObjectUtils.coalesce(newInventoryProductMap.get(productType), BigDecimal.ZERO);
			if(oldQuantity.compareTo(newQuantity) != 0){
				productsThatDiffer.add(productType);
			}
		}
		return productsThatDiffer;
	}

	@SafeVarargs
	private static <T> Set<T> union(Set<T> ...sets)
	{
		Set<T> set = new HashSet<T>();
		for(Set<T> s : sets){
			set.addAll(s);
		}
		return set;
	}

	private void validateInput(final Transaction tx)
	{
		if(byIncludedProductsRadioButton.isSelected() && billOfMaterialLines.size() > 1 && purchasedCheckBox.isSelected()){
			tabPane.setSelectedIndex(0);
			throw new FieldValidationException(
				I18n.i18n("ProductTypeForm.CannotPurchaseProductTypeWithMultipleComponents",
					"Product types with inventory by included products cannot be purchased.\n" +
						"You must either change the inventory type or unselect Is purchasing on the basics tab."),
				purchasedCheckBox);
		}
		if(soldCheckBox.isSelected() == false && data != null && !data.getNotDeletedCatalogProducts().isEmpty()){
			throw new FieldValidationException(
				I18n.i18n("ProductTypeForm.CannotDeselectSoldCheckboxBecauseCatalogProductsExist",
				"This product appears in at least one catalog and thus you cannot mark it as not sold.")
			, soldCheckBox);
		}
		if(ExternalInvoicingPluginFactory.isFidelityPluginEnabled()){
			FidelityValidator.validateProductType((ProductTypeGroup)productTypeGroupComboBox.getSelectedItem());
		}
		if(data != null && (ExternalInvoicingPluginFactory.isProtelPluginEnabled() || ExternalInvoicingPluginFactory.isFidelityPluginEnabled())){
			for(CatalogProduct catalogProduct : data.getCatalogProducts()){
				ExternalInvoicingValidator.validateTaxRate(
					(ProductTypeGroup)productTypeGroupComboBox.getSelectedItem(),
					catalogProduct.getTaxType(),
					catalogProduct,
					getSession(),
					new OnTaxRateMissMatchHandler(){
						@Override public void onConfirm(CatalogProduct catalogProduct, TaxType otherProductsTaxType){
							catalogProduct.setTaxType(otherProductsTaxType);
							catalogProduct.save(getSession());
						}
						@Override public void onAbort(){
							tx.rollback();
							throw new AbortActionException();
						}
						@Override public JComponent getParent(){
							return ProductTypeForm.this;
						}
					}
				);
			}
		}
	}

	private void showPlaceProductInCatalogForm(final ProductType data)
	{
		if(GlobalSettings.getInstance().getMaxNumberOfCatalogs() > 1){
			final CatalogSelectionForm catalogSelectionForm = new CatalogSelectionForm();
			OkCancelPanel okCancelPanel = new OkCancelPanel(catalogSelectionForm);
			final MgDialog dialog = MgWidgetUtils.createDialog(this,
					I18n.i18n("CatalogSelectionForm.CatalogSelectionDialogTitle", "Place product in catalog - catalog selection"),
					true, okCancelPanel);
			okCancelPanel.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					if("OK".equals(e.getActionCommand())){
						dialog.dispose();
						openCatalogProductForm(data, catalogSelectionForm);
					} else {
						dialog.dispose();
					}
				}
			});
			dialog.setVisible(true);
		} else {
			openCatalogProductForm(data, null);
		}
	}

	private void openCatalogProductForm(final ProductType data, CatalogSelectionForm catalogSelectionForm)
	{
		final CatalogProductForm catalogProductForm = new CatalogProductForm();
		HibernateUtils.registerSession(catalogProductForm, session);
		catalogProductForm.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		if(catalogSelectionForm == null){
			List<Catalog> catalogs = CatalogDAO.getInstance(session).findOnlyCatalogsWithProductTypesVisible();
			if(catalogs.isEmpty()){
				throw new BusinessException(I18n.i18n("ProductTypeForm.CatalogNullException",
					"You should set a catalog attribute for separation of products and catalog products!"
				));
			} else {
				catalogProductForm.setCatalog(catalogs.get(0));
			}
		} else {
			catalogProductForm.setCatalog(HibernateUtils.loadInSession(session, catalogSelectionForm.getCatalog()));
		}
		catalogProductForm.setCategorySelectionVisible(true);
		catalogProductForm.setUpdateInOwnTransaction(false);
		catalogProductForm.setDataAndUpdateForm(null, false);
		catalogProductForm.setProductType(data);
		catalogProductForm.showCategories(suggestedCategory);
		OkCancelPanel okCancelPanel = new OkCancelPanel(catalogProductForm);
		final MgDialog dialog = MgWidgetUtils.createDialog(this,
			I18n.i18n("ProductTypeForm.PlaceProductInCatalogDialogTitle", "Place product in catalog"), true, okCancelPanel);
		okCancelPanel.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if("OK".equals(e.getActionCommand())){
					catalogProductForm.createCatalogProduct();
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	private InventoryKeepingMethod getSelectedInventoryKeepingMethod()
	{
		if(noInventoryRadioButton.isSelected()){
			return InventoryKeepingMethod.NO_INVENTORY;
		}
		if(byProductRadioButton.isSelected()){
			return InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE;
		}
		if(byIncludedProductsRadioButton.isSelected()){
			return InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
		}
		return null;
	}

	@Override
	public boolean isModified()
	{
		if(data == null){
			return commonProductForm.isModified(null, null)
				|| descriptionTextArea.isEntered()
				|| codeTextField.isEntered()
				|| (GlobalSettings.getInstance().isUseProductTypesGroups() && productTypeGroupComboBox.getSelectedItem() != null)
				|| isInventoryRevisionEntryCheckBox.isSelected()
				|| soldCheckBox.isSelected()
				|| purchasedCheckBox.isSelected()
				|| manufacturedCheckBox.isSelected()
				|| customPropertiesForm.isModified()
				|| !currentCheckBox.isSelected()
				|| inventoryPriceMoneyField.getMoney() != null
				|| purchasePriceMoneyField.getMoney() != null
				|| packagingWeightField.isEntered()
				|| addOnNameField.isEntered()
				|| addOnWeightField.isEntered();
		} else {
			return commonProductForm.isModified(data, data.getName())
				|| ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription())
				|| ObjectUtils.isDifferent(codeTextField.getText(), data.getCode())
					|| (GlobalSettings.getInstance().isUseProductTypesGroups()
					&& ObjectUtils.isDifferent(productTypeGroupComboBox.getSelectedItem(), data.getProductTypeGroup()))
				|| ObjectUtils.isDifferent(isInventoryRevisionEntryCheckBox.isSelected(), data.isIncludedInInventoryRevision())
				|| ObjectUtils.isDifferent(soldCheckBox.isSelected(), data.isSelling())
				|| ObjectUtils.isDifferent(purchasedCheckBox.isSelected(), data.isPurchasing())
				|| ObjectUtils.isDifferent(manufacturedCheckBox.isSelected(), data.isManufactured())
				|| ObjectUtils.isDifferent(data.getInventoryKeepingMethod(), getSelectedInventoryKeepingMethod())
				|| ObjectUtils.isDifferent(data.getSalesValue(), inventoryPriceMoneyField.getMoney())
				|| ObjectUtils.isDifferent(data.getPurchasePrice(), purchasePriceMoneyField.getMoney())
				|| ObjectUtils.isDifferent(data.getPackagingWeight(), packagingWeightField.getValue())
				|| ObjectUtils.isDifferent(data.getAddOnName(), addOnNameField.getText())
				|| ObjectUtils.isDifferent(data.getAddOnWeight(), addOnWeightField.getValue())
				|| !originalBillOfMaterialLines.equals(billOfMaterialLines)
				|| customPropertiesForm.isModified();
		}
	}

	private void showOrHideInputTax(){
		boolean show = false;
		if(purchasedCheckBox.isSelected() || byProductRadioButton.isSelected()) {
			show = true;
		}
		inputTaxRateLabel.setVisible(show);
		commonProductForm.getInputTaxRateComboBox().setVisible(show);
		inputTaxRateCommentLabel.setVisible(show);
	}

	private void enableOrDisablePackageTypePanels()
	{
		boolean enabled = Party.defaultParty().isMNZ() ? !isInventoryByOtherProduct() : byIncludedProductsRadioButton.isSelected();
		packageTypeComponentsPanel.setVisible(enabled);
		setInventoryEventsTabEnabled(data != null && byProductRadioButton.isSelected());
	}

	private void setInventoryEventsTabEnabled(boolean enabled)
	{
		int tabIndex = tabPane.indexOfComponent(inventoryEventsTab);
		// tabIndex is -1 when the tab is not in the pane
		if(tabIndex != -1){
			tabPane.setEnabledAt(tabIndex, enabled);
		}
	}

	private void enableOrDisablePanelsForVirtualType(boolean isEnabled)
	{
		purchasedCheckBox.setEnabled(isEnabled);
		manufacturedCheckBox.setEnabled(isEnabled);
		soldCheckBox.setEnabled(isEnabled);
		codeTextField.setEnabled(isEnabled);
		inCatalogScrollPane.setEnabled(isEnabled);
		if(!isEnabled){
			purchasedCheckBox.setSelected(false);
			manufacturedCheckBox.setSelected(false);
			soldCheckBox.setSelected(false);
		}
	}

	private void enableOrDisableInventoryMethodRadioButtons(boolean isEnabled)
	{
		noInventoryRadioButton.setEnabled(isEnabled);
		byProductRadioButton.setEnabled(isEnabled);
		byIncludedProductsRadioButton.setEnabled(isEnabled);
	}

	private void setSelectedInventoryKeepingMethodRadioButton(InventoryKeepingMethod method)
	{
		if(method == InventoryKeepingMethod.NO_INVENTORY){
			noInventoryRadioButton.setSelected(true);
		} else if(method == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE){
			byProductRadioButton.setSelected(true);
		} else {
			byIncludedProductsRadioButton.setSelected(true);
		}
	}

	public String getProductTypeName(){
		return commonProductForm.getProductTypeNameTextField().getText();
	}
	public String getProductTypeDescription(){
		return descriptionTextArea.getText();
	}
	public static boolean isCodeFieldVisible(){
		return GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible();
	}
	/*******************************************
	* * * * * CallBack implementation * * * * *
	*******************************************/
	@Override
	public void setProductName(String productName)
	{
		commonProductForm.setProductTypeName(productName);
	}
	@Override
	public void setEanCode(String eanCode)
	{
		commonProductForm.setEanCode(eanCode);
	}
	@Override
	public void setCode(String code)
	{
		codeTextField.setText(code);
	}
	@Override
	public void setMetric(Metric metric)
	{
		commonProductForm.setMetric(metric);
	}
	public Metric getMetric()
	{
		return (Metric) commonProductForm.getMetricComboBox().getSelectedItem();
	}
	@Override
	public void setTaxType(TaxType taxType)
	{
		commonProductForm.setTaxType(taxType);
	}
	@Override
	public void setSalesGrossPrice(Money salesGrossPrice)
	{
		// Not implemented.
	}
	@Override
	public void setSalesTaxType(TaxType salesTaxType)
	{
		// Not implemented.
	}

	/*********************************************
	* * * * * StandaloneEditForm methods * * * * *
	*********************************************/
	public static void showStandaloneEditForm(final ProductType productType, StandaloneEditFormListener<ProductType> listener)
	{
		final AbstractStandaloneEditForm<ProductTypeForm,ProductType> standaloneEditForm =
			new AbstractStandaloneEditForm<ProductTypeForm,ProductType>(productType, true){
			@Override protected ProductTypeForm createForm(){
				return new ProductTypeForm(Collections.<ProductRole>emptySet());
			}
		};
		standaloneEditForm.addStandaloneEditFormListener(listener);
		Application.getMainWindow().openInternalFrame(standaloneEditForm);
	}

	@Override
	public void performBeforeEdit(MgDialog dialog)
	{
		super.performBeforeEdit(dialog);
		if(dialog != null){
			dialog.pack();
		}
	}

	@Override
	protected boolean handleHibernateException(HibernateException ex) {
		if(ex instanceof GenericJDBCException){
			GenericJDBCException genericJDBCException = (GenericJDBCException)ex;
			if(genericJDBCException.getSQLException().getMessage().endsWith("[RC01]")){
				if(session != null && session.getTransaction() != null) {
					session.getTransaction().rollback();
				}
				MgOptionPane.showMessageDialog(this,
					I18n.i18n("ProductTypeForm.RecursiveComponentsMessage", "Inventory components for this products are recursive!"),
					I18n.i18n("ProductTypeForm.RecursiveComponentsTitle", "Recursive components"),
					MgOptionPane.MessageType.ERROR_MESSAGE
				);
				return true;
			}
		}
		return super.handleHibernateException(ex);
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
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		tabPane = new JSuperTabbedPane();
		tabPane.setTabPlacement(1);
		mainPanel.add(tabPane, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		generalTab = new JScrollPane();
		generalTab.setHorizontalScrollBarPolicy(30);
		tabPane.addTab("General", generalTab);
		generalPanel = new JPanel();
		generalPanel.setLayout(new GridLayoutManager(10, 5, new Insets(5, 5, 5, 5), -1, -1));
		generalTab.setViewportView(generalPanel);
		currentCheckBox = new MgCheckBox();
		currentCheckBox.setText("Current");
		currentCheckBox.setZz_i18n("ProductTypeForm.CurrentCheckBoxLabel");
		generalPanel.add(currentCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		currentLabel = new MgLabel();
		currentLabel.setText("Current:");
		currentLabel.setZz_i18n("ProductTypeForm.CurrentLabel");
		generalPanel.add(currentLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		commentPlaceHolder = new JLabel();
		commentPlaceHolder.setBackground(new Color(-256));
		commentPlaceHolder.setEnabled(false);
		commentPlaceHolder.setHorizontalAlignment(0);
		commentPlaceHolder.setHorizontalTextPosition(0);
		commentPlaceHolder.setOpaque(true);
		commentPlaceHolder.setText("placeHolder");
		generalPanel.add(commentPlaceHolder, new GridConstraints(5, 1, 1, 4, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(73, 62), null, 0, false));
		metricsLabel = new MgLabel();
		metricsLabel.setText("Metric:");
		metricsLabel.setZz_i18n("ProductsEditForm.MetricsLabel");
		generalPanel.add(metricsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		metricPlaceHolder = new JLabel();
		metricPlaceHolder.setBackground(new Color(-256));
		metricPlaceHolder.setHorizontalAlignment(0);
		metricPlaceHolder.setHorizontalTextPosition(0);
		metricPlaceHolder.setOpaque(true);
		metricPlaceHolder.setText("metricPlaceHolder");
		generalPanel.add(metricPlaceHolder, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		thisProductIsLabel = new MgLabel();
		thisProductIsLabel.setText("This product is:");
		thisProductIsLabel.setZz_i18n("CatalogProductForm.ThisProductIsLabel");
		generalPanel.add(thisProductIsLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		quantitySetAtSaleAndPosStatisticPanel = new JPanel();
		quantitySetAtSaleAndPosStatisticPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		generalPanel.add(quantitySetAtSaleAndPosStatisticPanel, new GridConstraints(4, 1, 1, 4, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		quantitySetAtSalePlaceholder = new JLabel();
		quantitySetAtSalePlaceholder.setBackground(new Color(-256));
		quantitySetAtSalePlaceholder.setHorizontalAlignment(0);
		quantitySetAtSalePlaceholder.setHorizontalTextPosition(0);
		quantitySetAtSalePlaceholder.setOpaque(true);
		quantitySetAtSalePlaceholder.setText("Quantity set at sale placeholder");
		quantitySetAtSaleAndPosStatisticPanel.add(quantitySetAtSalePlaceholder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		posStatisticsPlaceholder = new JLabel();
		posStatisticsPlaceholder.setBackground(new Color(-256));
		posStatisticsPlaceholder.setHorizontalAlignment(0);
		posStatisticsPlaceholder.setHorizontalTextPosition(0);
		posStatisticsPlaceholder.setOpaque(true);
		posStatisticsPlaceholder.setText("POS statistics placeholder");
		quantitySetAtSaleAndPosStatisticPanel.add(posStatisticsPlaceholder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Sale/Purchase:");
		mgLabel1.setZz_i18n("ProductsEditForm.SalePurchaseLabel");
		generalPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		generalPanel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		purchasedCheckBox = new MgCheckBox();
		purchasedCheckBox.setText("Purchased");
		purchasedCheckBox.setZz_i18n("ProductsEditForm.PurchasedCheckBox");
		panel1.add(purchasedCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		manufacturedCheckBox = new MgCheckBox();
		manufacturedCheckBox.setText("Manufactured");
		manufacturedCheckBox.setZz_i18n("ProductsEditForm.ManufacturedCheckBox");
		panel1.add(manufacturedCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		soldCheckBox = new MgCheckBox();
		soldCheckBox.setText("Sold");
		soldCheckBox.setZz_i18n("ProductsEditForm.SoldCheckBox");
		panel1.add(soldCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		defaultBookKeepingPlansLabel = new MgLabel();
		defaultBookKeepingPlansLabel.setText("Default bookkeeping plans:");
		defaultBookKeepingPlansLabel.setZz_i18n("ProductTypeForm.DefaultBookKeepingPlansLabel");
		generalPanel.add(defaultBookKeepingPlansLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		bookKeepingPlansPlaceHolder = new JLabel();
		bookKeepingPlansPlaceHolder.setBackground(new Color(-256));
		bookKeepingPlansPlaceHolder.setHorizontalAlignment(0);
		bookKeepingPlansPlaceHolder.setHorizontalTextPosition(0);
		bookKeepingPlansPlaceHolder.setOpaque(true);
		bookKeepingPlansPlaceHolder.setText("placeHolder");
		generalPanel.add(bookKeepingPlansPlaceHolder, new GridConstraints(6, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		organizationUnitsLabel = new MgLabel();
		organizationUnitsLabel.setText("Organization units:");
		organizationUnitsLabel.setZz_i18n("ProductTypeForm.OrganizationUnitsLabel");
		generalPanel.add(organizationUnitsLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		multiCatalogComboBoxPlaceHolder = new JLabel();
		multiCatalogComboBoxPlaceHolder.setBackground(new Color(-256));
		multiCatalogComboBoxPlaceHolder.setHorizontalAlignment(0);
		multiCatalogComboBoxPlaceHolder.setHorizontalTextPosition(0);
		multiCatalogComboBoxPlaceHolder.setOpaque(true);
		multiCatalogComboBoxPlaceHolder.setText("multiCatalogComboBox");
		generalPanel.add(multiCatalogComboBoxPlaceHolder, new GridConstraints(7, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		stockPanel = new JPanel();
		stockPanel.setLayout(new GridLayoutManager(9, 6, new Insets(0, 0, 0, 0), -1, -1));
		generalPanel.add(stockPanel, new GridConstraints(8, 0, 1, 5, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		inventoryPriceLabel = new MgLabel();
		inventoryPriceLabel.setText("Inventory price:");
		inventoryPriceLabel.setZz_i18n("ProductsEditForm.InventoryPriceLabel");
		stockPanel.add(inventoryPriceLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inventoryPricePanel = new JPanel();
		inventoryPricePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, 1));
		stockPanel.add(inventoryPricePanel, new GridConstraints(8, 1, 1, 5, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		inventoryPriceMoneyField = new JMoneyField();
		inventoryPricePanel.add(inventoryPriceMoneyField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setFont(new Font(mgLabel2.getFont().getName(), mgLabel2.getFont().getStyle(), mgLabel2.getFont().getSize()));
		mgLabel2.setText("(price for calculating inventory difference)");
		mgLabel2.setZz_i18n("ProductsEditForm.InventoryPriceExplanationLabel");
		inventoryPricePanel.add(mgLabel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		weighingInventoryPanel = new JPanel();
		weighingInventoryPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		stockPanel.add(weighingInventoryPanel, new GridConstraints(6, 1, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		isWeighedAtInventoryCheckBox = new MgCheckBox();
		isWeighedAtInventoryCheckBox.setText("Is weighted at inventory");
		isWeighedAtInventoryCheckBox.setZz_i18n("ProductsEditForm.IsWeightedCheckBoxLabel");
		weighingInventoryPanel.add(isWeighedAtInventoryCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), 3, -1));
		weighingInventoryPanel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Add-on name:");
		mgLabel3.setZz_i18n("ProductsEditForm.AddOnNameLabel");
		panel2.add(mgLabel3, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
		addOnNameField = new MgTextField();
		addOnNameField.setColumns(6);
		panel2.add(addOnNameField, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Add-on weight:");
		mgLabel4.setZz_i18n("ProductsEditForm.AddOnWeightLabel");
		panel2.add(mgLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Packaging weight:");
		mgLabel5.setZz_i18n("ProductsEditForm.PackagingWeightLabel");
		panel2.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		addOnWeightField = new MgDecimalField();
		addOnWeightField.setColumns(6);
		panel2.add(addOnWeightField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		packagingWeightField = new MgDecimalField();
		packagingWeightField.setColumns(6);
		panel2.add(packagingWeightField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("g");
		panel2.add(mgLabel6, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("g");
		panel2.add(mgLabel7, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		packagingWeightMeasurementHistoryButton = new MgButton();
		packagingWeightMeasurementHistoryButton.setText("Measurement history");
		packagingWeightMeasurementHistoryButton.setZz_i18n("ProductTypesForm.MeasurementHistoryButton");
		panel2.add(packagingWeightMeasurementHistoryButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		byIncludedProductsRadioButton = new MgRadioButton();
		byIncludedProductsRadioButton.setText("Inventory by included products");
		byIncludedProductsRadioButton.setZz_i18n("ProductsEditForm.NventoryByIncludedProductsRadioButton");
		stockPanel.add(byIncludedProductsRadioButton, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(353, 26), null, 0, false));
		final MgLabel mgLabel8 = new MgLabel();
		mgLabel8.setText("Inventory:");
		mgLabel8.setZz_i18n("ProductsEditForm.InventoryLabel");
		stockPanel.add(mgLabel8, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		criticalQuantityLabel = new MgLabel();
		criticalQuantityLabel.setText("Critical stock:");
		criticalQuantityLabel.setZz_i18n("ProductsEditForm.CriticalQuantityLabel");
		stockPanel.add(criticalQuantityLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
		stockPanel.add(panel3, new GridConstraints(7, 1, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		optimalQuantityLabel = new MgLabel();
		optimalQuantityLabel.setText("Optimal stock:");
		optimalQuantityLabel.setZz_i18n("ProductsEditForm.OptimalQuantityLabel");
		panel3.add(optimalQuantityLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		optimalQuantityAmountPlaceHolder = new JLabel();
		optimalQuantityAmountPlaceHolder.setBackground(new Color(-256));
		optimalQuantityAmountPlaceHolder.setHorizontalAlignment(0);
		optimalQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
		optimalQuantityAmountPlaceHolder.setOpaque(true);
		optimalQuantityAmountPlaceHolder.setText("optimalQuantityAmountPlaceHolder");
		panel3.add(optimalQuantityAmountPlaceHolder, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		maximumQuantityLabel = new MgLabel();
		maximumQuantityLabel.setText("Maximum stock:");
		maximumQuantityLabel.setZz_i18n("ProductsEditForm.MaximumQuantityLabel");
		panel3.add(maximumQuantityLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		maximumQuantityAmountPlaceHolder = new JLabel();
		maximumQuantityAmountPlaceHolder.setBackground(new Color(-256));
		maximumQuantityAmountPlaceHolder.setHorizontalAlignment(0);
		maximumQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
		maximumQuantityAmountPlaceHolder.setOpaque(true);
		maximumQuantityAmountPlaceHolder.setText("maximumQuantityAmountPlaceHolder");
		panel3.add(maximumQuantityAmountPlaceHolder, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		criticalQuantityAmountPlaceHolder = new JLabel();
		criticalQuantityAmountPlaceHolder.setBackground(new Color(-256));
		criticalQuantityAmountPlaceHolder.setHorizontalAlignment(0);
		criticalQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
		criticalQuantityAmountPlaceHolder.setOpaque(true);
		criticalQuantityAmountPlaceHolder.setText("criticalQuantityAmountPlaceHolder");
		panel3.add(criticalQuantityAmountPlaceHolder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		noInventoryRadioButton = new MgRadioButton();
		noInventoryRadioButton.setActionCommand("NoInventory");
		noInventoryRadioButton.setText("No inventory");
		noInventoryRadioButton.setZz_i18n("ProductsEditForm.NoInventoryRadioButton");
		stockPanel.add(noInventoryRadioButton, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(353, 26), null, 0, false));
		purchasePricePanel = new JPanel();
		purchasePricePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		stockPanel.add(purchasePricePanel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		purchasePriceMoneyField = new JMoneyField();
		purchasePricePanel.add(purchasePriceMoneyField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel9 = new MgLabel();
		mgLabel9.setText("Purchase price:");
		mgLabel9.setZz_i18n("ProductsEditForm.PurchasePriceLabel");
		purchasePricePanel.add(mgLabel9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		byProductRadioButton = new MgRadioButton();
		byProductRadioButton.setText("Inventory by product");
		byProductRadioButton.setZz_i18n("ProductsEditForm.InventoryByProductRadioButton");
		stockPanel.add(byProductRadioButton, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(353, 26), null, 0, false));
		packageTypeComponentsPanel = new JPanel();
		packageTypeComponentsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		stockPanel.add(packageTypeComponentsPanel, new GridConstraints(2, 3, 2, 3, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 24), null, 0, false));
		inventoryManagementHistoryButton = new MgButton();
		inventoryManagementHistoryButton.setText("Inventory settings history");
		inventoryManagementHistoryButton.setVerticalAlignment(0);
		inventoryManagementHistoryButton.setZz_i18n("ProductTypesForm.InventorySetingsHistoryButton");
		stockPanel.add(inventoryManagementHistoryButton, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		purchasePriceCommentLabel = new MgLabel();
		purchasePriceCommentLabel.setFont(new Font(purchasePriceCommentLabel.getFont().getName(), purchasePriceCommentLabel.getFont().getStyle(), purchasePriceCommentLabel.getFont().getSize()));
		purchasePriceCommentLabel.setText("(is calculated automatically when entering receipt document)");
		purchasePriceCommentLabel.setZz_i18n("ProductsEditForm.PurchasePriceExplanationLabel");
		stockPanel.add(purchasePriceCommentLabel, new GridConstraints(0, 4, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		densityLabelPlaceHolder = new JLabel();
		densityLabelPlaceHolder.setText("densityLabelPlaceHolder");
		stockPanel.add(densityLabelPlaceHolder, new GridConstraints(5, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		isInventoryRevisionEntryCheckBox = new MgCheckBox();
		isInventoryRevisionEntryCheckBox.setText("Physical inventory entry");
		isInventoryRevisionEntryCheckBox.setZz_i18n("ProductsEditForm.PhysicalInventoryEntryCheckBox");
		stockPanel.add(isInventoryRevisionEntryCheckBox, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inventoryRevisionLabel = new MgLabel();
		inventoryRevisionLabel.setText("Physical inventory:");
		inventoryRevisionLabel.setZz_i18n("ProductsEditForm.PhysicalInventoryLabel");
		stockPanel.add(inventoryRevisionLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		densityFieldPlaceHolder = new JLabel();
		densityFieldPlaceHolder.setBackground(new Color(-256));
		densityFieldPlaceHolder.setHorizontalAlignment(0);
		densityFieldPlaceHolder.setHorizontalTextPosition(0);
		densityFieldPlaceHolder.setOpaque(true);
		densityFieldPlaceHolder.setText("densityFieldPlaceHolder");
		stockPanel.add(densityFieldPlaceHolder, new GridConstraints(5, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		stockPanel.add(spacer1, new GridConstraints(5, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		inputTaxRateLabel = new MgLabel();
		inputTaxRateLabel.setText("Input Tax Rate:");
		inputTaxRateLabel.setZz_i18n("ProductTypeForm.TaxRateLabel");
		stockPanel.add(inputTaxRateLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inputTaxRatePlaceHolder = new JLabel();
		inputTaxRatePlaceHolder.setBackground(new Color(-256));
		inputTaxRatePlaceHolder.setHorizontalAlignment(0);
		inputTaxRatePlaceHolder.setHorizontalTextPosition(0);
		inputTaxRatePlaceHolder.setOpaque(true);
		inputTaxRatePlaceHolder.setText("inputTaxRatePlaceHolder");
		stockPanel.add(inputTaxRatePlaceHolder, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(267, 16), null, 0, false));
		inputTaxRateCommentLabel = new MgLabel();
		inputTaxRateCommentLabel.setFont(new Font(inputTaxRateCommentLabel.getFont().getName(), inputTaxRateCommentLabel.getFont().getStyle(), inputTaxRateCommentLabel.getFont().getSize()));
		inputTaxRateCommentLabel.setText("(also for tax rate inventory evaluation)");
		inputTaxRateCommentLabel.setZz_i18n("ProductTypeForm.InputTaxRateCommentLabel");
		stockPanel.add(inputTaxRateCommentLabel, new GridConstraints(4, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer2 = new Spacer();
		generalPanel.add(spacer2, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 1, false));
		commentPanel = new JPanel();
		commentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
		generalPanel.add(commentPanel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(137, 48), null, 0, false));
		commentLabel = new MgLabel();
		commentLabel.setText("Comment:");
		commentLabel.setZz_i18n("ProductTypeForm.CommentLabel");
		commentPanel.add(commentLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(91, 24), null, 0, false));
		commentFinePrintLabel = new MgLabel();
		commentFinePrintLabel.setFont(new Font(commentFinePrintLabel.getFont().getName(), commentFinePrintLabel.getFont().getStyle(), 9));
		commentFinePrintLabel.setText("(not shown on any documents)");
		commentFinePrintLabel.setVerticalAlignment(1);
		commentFinePrintLabel.setZz_i18n("ProductTypeForm.NotShownOnAnyDocumentsLabel");
		commentPanel.add(commentFinePrintLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(91, 19), null, 0, false));
		typeLabel = new MgLabel();
		typeLabel.setText("Type:");
		typeLabel.setZz_i18n("ProductsEditForm.TypeLabel");
		generalPanel.add(typeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(137, 24), null, 0, false));
		typePlaceHolder = new JLabel();
		typePlaceHolder.setBackground(new Color(-256));
		typePlaceHolder.setHorizontalAlignment(0);
		typePlaceHolder.setHorizontalTextPosition(0);
		typePlaceHolder.setOpaque(true);
		typePlaceHolder.setText("typePlaceholder");
		generalPanel.add(typePlaceHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inCatalogLabel = new MgLabel();
		inCatalogLabel.setText("In catalog:");
		inCatalogLabel.setVerticalAlignment(1);
		inCatalogLabel.setVerticalTextPosition(1);
		inCatalogLabel.setZz_i18n("ProductsEditForm.InCatalogLabel");
		generalPanel.add(inCatalogLabel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(71, 24), null, 0, false));
		inCatalogScrollPane = new JScrollPane();
		generalPanel.add(inCatalogScrollPane, new GridConstraints(2, 3, 1, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		inCatalogTextArea = new MgTextArea();
		inCatalogTextArea.setEditable(false);
		inCatalogTextArea.setFocusable(false);
		inCatalogTextArea.setRows(2);
		inCatalogScrollPane.setViewportView(inCatalogTextArea);
		productTypeGroupLabel = new MgLabel();
		productTypeGroupLabel.setText("Group:");
		productTypeGroupLabel.setZz_i18n("ProductsEditForm.ProductTypeGroupLabel");
		generalPanel.add(productTypeGroupLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(71, 24), null, 0, false));
		groupPlaceHolder = new JLabel();
		groupPlaceHolder.setBackground(new Color(-256));
		groupPlaceHolder.setHorizontalAlignment(0);
		groupPlaceHolder.setHorizontalTextPosition(0);
		groupPlaceHolder.setOpaque(true);
		groupPlaceHolder.setText("groupPlaceHolder");
		generalPanel.add(groupPlaceHolder, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer3 = new Spacer();
		generalPanel.add(spacer3, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		relatedProductsTab = new JPanel();
		relatedProductsTab.setLayout(new BorderLayout(0, 0));
		tabPane.addTab("Related products", relatedProductsTab);
		nutritionDataTab = new JPanel();
		nutritionDataTab.setLayout(new BorderLayout(0, 0));
		tabPane.addTab("Nutrition data", nutritionDataTab);
		customPropertiesTab = new JPanel();
		customPropertiesTab.setLayout(new BorderLayout(0, 0));
		tabPane.addTab("Custom properties", customPropertiesTab);
		inventoryEventsTab = new JPanel();
		inventoryEventsTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		tabPane.addTab("Inventory events", inventoryEventsTab);
		statisticsTab = new JPanel();
		statisticsTab.setLayout(new BorderLayout(0, 0));
		tabPane.addTab("Statistics", statisticsTab);
		membershipRuleSetTab = new JPanel();
		membershipRuleSetTab.setLayout(new BorderLayout(0, 0));
		tabPane.addTab("Membership rule set", membershipRuleSetTab);
		final JPanel panel4 = new JPanel();
		panel4.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel4, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
		productTypeNameLabel = new MgLabel();
		productTypeNameLabel.setText("Name:");
		productTypeNameLabel.setZz_i18n("ProductsEditForm.NameLabel");
		panel4.add(productTypeNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(111, 24), null, 0, false));
		productTypeNamePlaceHolder = new JLabel();
		productTypeNamePlaceHolder.setBackground(new Color(-256));
		productTypeNamePlaceHolder.setHorizontalAlignment(0);
		productTypeNamePlaceHolder.setHorizontalTextPosition(0);
		productTypeNamePlaceHolder.setOpaque(true);
		productTypeNamePlaceHolder.setText("productTypeNamePlaceHolder");
		panel4.add(productTypeNamePlaceHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
		final MgLabel mgLabel10 = new MgLabel();
		mgLabel10.setText("Code:");
		mgLabel10.setZz_i18n("ProductsEditForm.CodeLabel");
		panel4.add(mgLabel10, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		descriptionLabelPanel = new JPanel();
		descriptionLabelPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
		panel4.add(descriptionLabelPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(111, 58), null, 0, false));
		final MgLabel mgLabel11 = new MgLabel();
		mgLabel11.setText("Description:");
		mgLabel11.setZz_i18n("ProductsEditForm.DescriptionLabel");
		descriptionLabelPanel.add(mgLabel11, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel12 = new MgLabel();
		mgLabel12.setFont(new Font(mgLabel12.getFont().getName(), mgLabel12.getFont().getStyle(), 9));
		mgLabel12.setText("(visible on receipt)");
		mgLabel12.setVerticalAlignment(1);
		mgLabel12.setZz_i18n("ProductsEditForm.DescriptionExplanationLabel");
		descriptionLabelPanel.add(mgLabel12, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeTextField = new MgTextField();
		codeTextField.setColumns(10);
		panel4.add(codeTextField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		barcodeLabel = new MgLabel();
		barcodeLabel.setText("Barcode:");
		barcodeLabel.setZz_i18n("ProductTypeForm.BarcodeLabel");
		panel4.add(barcodeLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		barcodePlaceHolder = new JLabel();
		barcodePlaceHolder.setBackground(new Color(-256));
		barcodePlaceHolder.setHorizontalAlignment(0);
		barcodePlaceHolder.setHorizontalTextPosition(0);
		barcodePlaceHolder.setOpaque(true);
		barcodePlaceHolder.setText("barcodePlaceHolder");
		panel4.add(barcodePlaceHolder, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		descriptionScrollPane = new JScrollPane();
		panel4.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 5, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(320, 58), null, 0, false));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setColumns(40);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setRows(3);
		descriptionScrollPane.setViewportView(descriptionTextArea);
		mgLabel1.setLabelFor(soldCheckBox);
		mgLabel3.setLabelFor(addOnNameField);
		mgLabel4.setLabelFor(addOnWeightField);
		mgLabel5.setLabelFor(packagingWeightField);
		mgLabel6.setLabelFor(addOnWeightField);
		mgLabel7.setLabelFor(packagingWeightField);
		mgLabel10.setLabelFor(codeTextField);
		mgLabel11.setLabelFor(descriptionTextArea);
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(noInventoryRadioButton);
		buttonGroup.add(byProductRadioButton);
		buttonGroup.add(byIncludedProductsRadioButton);
	}
	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
