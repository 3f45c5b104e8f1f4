/*
 * Edits one product type in a Swing form. The constructor builds a tabbed layout, embeds a
 * CommonProductForm and several sub-forms, and wires listeners that keep the inventory-method
 * radio buttons, role checkboxes and tabs consistent with each other. updateForm copies the
 * inherited data entity into the widgets; data is null for a new product, and isClone means the
 * entity is only a template to copy from. updateForm also snapshots the bill-of-material lines,
 * which isModified and updateData later compare against, so updateForm must run before either of
 * them. updateData validates the input, writes the widgets back inside one transaction on the
 * form's session, and replaces the current bill of material when the inventory method or the
 * components change. It then queues inventory recalculation requests for the affected product
 * types and can offer to place a newly sold product in a catalog before committing.
 */
package si.quasara.blagajna.product.gui;

import static si.quasara.common.collection.CollectionUtils.updateCollection;
import static si.quasara.common.util.ObjectUtils.coalesce;
import static si.quasara.common.util.ObjectUtils.isDifferent;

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
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.RecalculateProductInventoryEventsRequest;
import si.quasara.blagajna.inventory.gui.InventoryEntrySummariesForm;
import si.quasara.blagajna.order.gui.touchscreen.CreateProductDialogEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.catalog.gui.CommonProductForm;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.MeasurementType;
import si.quasara.blagajna.product.data.NutritionData;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgQuantityField;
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

/**
 * Reads and writes the inherited data and session fields. The CreateProductDialogEditForm setters
 * near the end let another dialog prefill name, barcode, code, metric and tax type before the user
 * edits; the two sales setters do nothing here.
 */
public class ProductTypeForm extends ObjectAbstractEditForm<ProductType> implements CreateProductDialogEditForm {
    /**
     * Receives one info line per product type whose inventory is recalculated in
     * updateInventoryEvents.
     */
    public static final Logger LOG = Logger.getLogger(ProductTypeForm.class);

    /**
     * Key under which the code field is registered with FormCustomizer; isCodeFieldVisible asks
     * FormCustomizer about the same key, so the two must stay equal.
     */
    private static final String CODE_FIELD_FORM_CUSTOMIZER_KEY = "codeField";
    /**
     * The customizer key is the class name, so field visibility settings apply to every instance
     * of this form rather than to one window.
     */
    private static final String FORM_FORM_CUSTOMIZER_KEY = ProductTypeForm.class.getName();

    /**
     * Fills the inventory events tab; updateForm loads it only when data is non-null, and
     * enableOrDisablePackageTypePanels enables that tab only for an existing product kept by
     * product.
     */
    private final InventoryEntrySummariesForm inventoryEntrySummariesForm;

    private JSuperTabbedPane tabPane;
    private JPanel packageTypeComponentsTab;
    private MgTextField codeTextField;
    private MgTextArea descriptionTextArea;
    private MgCheckBox isWeighedAtInventoryCheckBox;
    private PackageTypeComponentsTable packageTypeComponentsTable;
    // bom handling
    private List<BillOfMaterialLine> billOfMaterialLines;
    /**
     * Components of the current bill of material as loaded. It is a different list object from
     * billOfMaterialLines, so editing the working list leaves it intact, and equals between the
     * two is how isModified and updateData detect a component change.
     */
    private List<BillOfMaterialLine> originalBillOfMaterialLines = new ArrayList<>();
    private MgCheckBox isInventoryRevisionEntryCheckBox;
    private JMoneyField inventoryPriceMoneyField;
    private MgCheckBox soldCheckBox;
    private MgCheckBox purchasedCheckBox;
    private MgCheckBox manufacturedCheckBox;
    /**
     * Together with quantityField, holds the single component used when the virtual-product radio
     * button is selected; updateData turns the pair into one bill line.
     */
    private JProductTypeField productTypeField;
    private MgLabel quantityLabel;
    private MgQuantityField quantityField;
    private JScrollPane inCatalogScrollPane;
    private MgRadioButton noInventoryRadioButton;
    private MgRadioButton byProductRadioButton;
    private MgRadioButton byOtherProductRadioButton;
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

    /**
     * Not created in the layout code; the constructor takes it from commonProductForm and later
     * places it over groupPlaceHolder.
     */
    private MgComboBox productTypeGroupComboBox;

    private CustomPropertiesForm customPropertiesForm;
    private ProductTypeStatisticsForm statisticsForm;
    private CommonProductForm commonProductForm;
    private JSelectField typeSelectField;
    /**
     * Packaging-weight measurements being edited. The history dialog replaces this set, and
     * updateData removes, adds and saves entity measurements so that they match it.
     */
    private Set<Measurement> packagingWeightMeasurements;
    private ProductRelationshipsForm productRelationshipsForm;
    private NutritionDataForm nutritionDataForm;
    /**
     * Roles to preselect on a new product; updateForm applies them only when the set is not empty,
     * so an empty set leaves the role checkboxes untouched.
     */
    private Set<ProductRole> productRoles;

    /**
     * Gates the question, asked at the end of updateData, about placing a sold product in a
     * catalog; callers switch it off through the setter.
     */
    private boolean addToCatalogQuestionEnabled = true;
    /**
     * Sold state as loaded by updateForm. With it, the catalog question appears for an existing
     * product only when the sold box was switched on during this edit, not on every save of a
     * product that was already sold.
     */
    private boolean soldCheckboxWasSelectedWhenFormWasUpdated;

    /**
     * Order matters here: $$$setupUI$$$ must run first because it creates every widget field used
     * below, and commonProductForm receives the labels from that layout before its own widgets
     * replace the placeholders.
     */
    public ProductTypeForm(Set<ProductRole> productRoles) {
        super(I18n.i18n("ProductTypeForm.Title", "Product"));
        $$$setupUI$$$();

        this.productRoles = productRoles;

        // Both option flags are read once and decide at the end of the constructor whether the
        // code and description fields are registered and shown.
        boolean codeOnProductTypeOptionVisible = GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible();
        boolean descriptionOnProductTypeOptionVisible = GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();

        // The shared product form receives the labels of this layout so it can manage them
        // together with its own widgets; the boolean flag and this form as owner are passed
        // through as they stand.
        commonProductForm = new CommonProductForm(
                typeLabel, productTypeGroupLabel, barcodeLabel, metricsLabel, criticalQuantityLabel,
                optimalQuantityLabel, maximumQuantityLabel, inputTaxRateLabel, defaultBookKeepingPlansLabel,
                commentLabel, commentFinePrintLabel, productTypeNameLabel, organizationUnitsLabel, true, this);
        commonProductForm.setVisible(true);
        // Keeps the window title in step with the name field. For a name of Cola the title becomes
        // the localized title followed by ": Cola"; an empty name leaves only the localized title.
        commonProductForm.getProductTypeNameTextField().getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                String productName = commonProductForm.getProductTypeNameTextField().getText();
                setTitle(I18n.i18n("ProductTypeForm.Title", "Product") + (productName.isEmpty() ? "" : ": " + productName));
            }
        });

        // Both widgets belong to commonProductForm; keeping references lets the listeners below
        // and updateData read them directly.
        typeSelectField = commonProductForm.getTypeSelectField();
        productTypeGroupComboBox = commonProductForm.getProductTypeGroupComboBox();

        // The root panel built in $$$setupUI$$$ becomes the content of this form.
        add(mainPanel);

        // The titles given in the layout code are replaced with localized texts; tabs are looked
        // up with indexOfComponent because later removals shift tab positions.
        tabPane.setTitleAt(tabPane.indexOfComponent(generalPanel), I18n.i18n("ProductTypeForm.BasicsTab.Title"));
        tabPane.setTitleAt(tabPane.indexOfComponent(stockPanel), I18n.i18n("ProductTypeForm.StockTab.Title"));

        // Without inventory keeping the stock tab and the purchased box are hidden, but the radio
        // buttons on that tab still exist and getSelectedInventoryKeepingMethod still reads them.
        if (!GlobalSettings.getInstance().isInventoryKeepingEnabled()) {
            tabPane.remove(stockPanel);
            purchasedCheckBox.setVisible(false);
        }

        // The membership rule set tab is removed unconditionally by this call.
        handleMembershipRuleSetForm();

        // Adds the nutrition tab or removes it, depending on whether nutrition calculation is in
        // use; nutritionDataForm stays null in the second case, which later code checks.
        handleNutritionDataForm();

        addCustomPropertiesForm();

        addStatisticsForm();

        // The component quantity has no metric until a component product type is chosen through
        // productTypeField.
        quantityField.setMetric(null);

        // Reacts only to SELECTED events, so the DESELECTED event of the previous group does not
        // reset anything. A null group gives the custom properties form an empty set of extra
        // property types.
        productTypeGroupComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    ProductTypeGroup group = (ProductTypeGroup) e.getItem();
                    customPropertiesForm.setAdditionalCustomPropertyTypes(
                            (group == null) ? Collections.EMPTY_SET : group.getCustomPropertyTypes()
                    );
                }
            }
        });

        // Related products get their own sub-form; updateForm and updateData pass data to it.
        productRelationshipsForm = new ProductRelationshipsForm();
        relatedProductsTab.add(productRelationshipsForm);
        tabPane.setTitleAt(tabPane.indexOfComponent(relatedProductsTab), I18n.i18n("ProductTypeForm.RelatedProductsTab.Title", "Related products"));

        // The components table gets this form as owner and shows three rows before scrolling.
        packageTypeComponentsTable = new PackageTypeComponentsTable(this);
        packageTypeComponentsTable.getSuperTable().getTable().setVisibleRowCount(3);

        packageTypeComponentsTab.setLayout(new BorderLayout());
        packageTypeComponentsTab.add(packageTypeComponentsTable, BorderLayout.CENTER);

        tabPane.setTitleAt(tabPane.indexOfComponent(packageTypeComponentsTab), I18n.i18n("ProductTypeForm.PackageTypeComponentsTab.Title", "Components"));
        // The components tab is removed unless both the package-type option and inventory keeping
        // are on; setPackageTypeComponentsTabEnabled later copes with the missing tab.
        if (!GlobalSettings.getInstance().isPackageTypeOptionVisible() || !GlobalSettings.getInstance().isInventoryKeepingEnabled()) {
            tabPane.remove(packageTypeComponentsTab);
        }

        // The inventory events tab holds a summaries form with the product and quantity fields
        // hidden, since the product is the one being edited.
        tabPane.setTitleAt(tabPane.indexOfComponent(inventoryEventsTab), I18n.i18n("InventoryEntryForm.Title", "Inventory entry"));
        inventoryEventsTab.setLayout(new BorderLayout());
        inventoryEntrySummariesForm = new InventoryEntrySummariesForm();
        inventoryEntrySummariesForm.setProductAndQuantityFieldsVisible(false);
        inventoryEventsTab.add(inventoryEntrySummariesForm);

        // The history button only makes sense when measurement history is kept, so it is hidden
        // otherwise.
        packagingWeightMeasurementHistoryButton.setVisible(GlobalSettings.getInstance().isKeepMeasurementHistory());

        // Ticking the weighed-at-inventory box enables the packaging weight and add-on fields. The
        // call after the listener applies the starting state, since an item listener fires only on
        // later changes.
        isWeighedAtInventoryCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                setPackagingFieldsEnabled(enabled);
            }
        });
        setPackagingFieldsEnabled(isWeighedAtInventoryCheckBox.isSelected());

        // The manufactured role is offered only when manufacturing is enabled.
        manufacturedCheckBox.setVisible(GlobalSettings.getInstance().isManufacturingEnabled());

        // Runs whenever the product type selection changes. A service is forced to no inventory,
        // and the inventory radio buttons stay enabled only for a PRODUCT, so for any other type
        // the inventory method cannot be changed by hand.
        typeSelectField.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                boolean isProduct = (typeSelectField.getSelectedOption() == ProductTypeType.PRODUCT);
                boolean isService = (typeSelectField.getSelectedOption() == ProductTypeType.SERVICE);

                if (isService) {
                    noInventoryRadioButton.setSelected(true);
                }

                // Both boxes are enabled on every type change, ahead of the sold-dependent rule
                // that updateCheckBoxesPertainingToSales applies when the sold box next changes.
                commonProductForm.getDecimalQuantityCheckBox().setEnabled(true);
                commonProductForm.getVisibleInPOSStatisticsCheckBox().setEnabled(true);

                updateInputTaxRateComboBox();
                // Re-enables the role checkboxes, the code field and the catalog listing after a
                // type change.
                enableOrDisablePanelsForVirtualType(true);
                enableOrDisableInventoryMethodRadioButtons(isProduct);
                enableOrDisablePackageTypePanels();
            }
        });

        // Clicks on any inventory radio button re-check whether the weighed-at-inventory box may
        // be used; the item listener below covers the other dependent widgets.
        ActionListener actionListener = new MyActionListener();
        noInventoryRadioButton.addActionListener(actionListener);
        byProductRadioButton.addActionListener(actionListener);
        byOtherProductRadioButton.addActionListener(actionListener);
        byIncludedProductsRadioButton.addActionListener(actionListener);

        // Shared by all four radio buttons. It acts on SELECTED only, because the button group
        // also fires DESELECTED for the button being left, which would run the updates twice.
        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    enableOrDisablePackageTypePanels();
                    enableOrDisablePhysicalInventoryCheckBox();
                    enableOrDisablePurchasePriceField();
                    // The minimum quantity can be edited only when inventory is kept by this
                    // product itself.
                    commonProductForm.getMinimumQuantityField().setEditable(byProductRadioButton.isSelected());
                }
            }
        };
        noInventoryRadioButton.addItemListener(itemListener);
        byProductRadioButton.addItemListener(itemListener);
        byOtherProductRadioButton.addItemListener(itemListener);
        byIncludedProductsRadioButton.addItemListener(itemListener);

        // Any change in the components table re-checks the physical inventory box and refreshes
        // computed nutrition values.
        MgTable table = packageTypeComponentsTable.getSuperTable().getTable();
        table.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                enableOrDisablePhysicalInventoryCheckBox();
                // nutrition data form exists only when nutrition calculation is used
                if (nutritionDataForm != null) {
                    // Editable nutrition fields are allowed only while the product has no
                    // components, judged by the size of billOfMaterialLines, the list that
                    // updateForm gave to the table.
                    nutritionDataForm.updateForm(false);
                    // editable fields are enabled only when the product has no components
                    nutritionDataForm.setEditableFieldsEnabled(billOfMaterialLines.size() == 0);
                }
            }
        });

        // Choosing a component product type switches the quantity field to that product's metric;
        // clearing the choice leaves the field without a metric.
        productTypeField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProductType productType = productTypeField.getProductType(session);
                quantityField.setMetric(productType == null ? null : productType.getMetric());
            }
        });

        // The purchased role affects the input tax rate box and which bookkeeping plans are
        // offered.
        purchasedCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateInputTaxRateComboBox();
                updateBookKeepingPlansPanel();
            }
        });
        // The sold role affects the bookkeeping plans and the checkboxes that only apply to sold
        // products.
        soldCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateBookKeepingPlansPanel();
                updateCheckBoxesPertainingToSales();
            }
        });

        // Applies the role-dependent state once, since the listeners above react only to later
        // changes.
        updateInputTaxRateComboBox();
        updateBookKeepingPlansPanel();
        updateCheckBoxesPertainingToSales();

        // Turning physical inventory on or off decides whether the weighed-at-inventory box is
        // usable; the call after the listener applies the starting state.
        isInventoryRevisionEntryCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                enableOrDisableWeightedAtInventoryCheckBox();
            }
        });
        enableOrDisableWeightedAtInventoryCheckBox();

        // Opens a modal history of packaging-weight measurements. On OK a nonzero average replaces
        // the packaging weight, and the edited measurement set replaces
        // packagingWeightMeasurements; any other action closes the dialog and keeps both
        // unchanged.
        packagingWeightMeasurementHistoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final MeasurementHistoryForm measurementHistoryForm = new MeasurementHistoryForm(packagingWeightMeasurements, MeasurementType.PACKAGING_WEIGHT);
                final MgDialog dialog = new MgDialog(ProductTypeForm.this, I18n.i18n("MeasurementHistoryForm.Title", "Measurement history"), true, measurementHistoryForm);
                measurementHistoryForm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("OK".equals(e.getActionCommand())) {
                            BigDecimal value = measurementHistoryForm.getAverageMeasurement();
                            if (!value.equals(BigDecimal.ZERO)) {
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

        // Opens a modal history of inventory settings for the current entity; updateForm shows
        // this button only for an existing product that is not being cloned.
        inventoryManagementHistoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final InventoryManagementHistoryForm form = new InventoryManagementHistoryForm(data);
                final MgDialog dialog = new MgDialog(ProductTypeForm.this, form.getTitle(), true, form);
                dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                form.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
                dialog.pack();
                dialog.setVisible(true);
            }
        });

        // When the selected organization units change, their catalogs are reloaded into this
        // form's session, so that the components table and related products form work with objects
        // bound to that session.
        commonProductForm.getMultiOrganizationUnitComboBox().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Collection<Catalog> catalogs = Catalog.getCatalogs(commonProductForm.getMultiOrganizationUnitComboBox().getSelectedOrganizationUnits());
                // catalogs are reloaded in this form's session
                Set<Catalog> myCatalogs = new HashSet<>();
                for (Catalog catalog : catalogs) {
                    myCatalogs.add(HibernateUtils.loadInSession(session, catalog));
                }
                packageTypeComponentsTable.setCatalogs(myCatalogs);
                productRelationshipsForm.setCatalogs(myCatalogs);
            }
        });

        // Each yellow placeholder label from the layout is swapped for the matching widget of
        // commonProductForm, keeping its grid position.
        MgWidgetUtils.replacePlaceholder(typePlaceHolder, typeSelectField);
        MgWidgetUtils.replacePlaceholder(groupPlaceHolder, productTypeGroupComboBox);
        MgWidgetUtils.replacePlaceholder(productTypeNamePlaceHolder, commonProductForm.getProductTypeNameTextField());
        MgWidgetUtils.replacePlaceholder(barcodePlaceHolder, commonProductForm.getBarcodePanel());
        MgWidgetUtils.replacePlaceholder(metricPlaceHolder, commonProductForm.getMetricPanel());
        MgWidgetUtils.replacePlaceholder(densityLabelPlaceHolder, commonProductForm.getDensityLabel());
        MgWidgetUtils.replacePlaceholder(densityFieldPlaceHolder, commonProductForm.getDensityFieldPanel());

        // The minimum quantity field is placed only when critical stock is used; otherwise the
        // placeholder stays in the layout but is hidden together with its label.
        if (GlobalSettings.getInstance().isUseCriticalStock()) {
            MgWidgetUtils.replacePlaceholder(criticalQuantityAmountPlaceHolder, commonProductForm.getMinimumQuantityField());
        }
        criticalQuantityAmountPlaceHolder.setVisible(GlobalSettings.getInstance().isUseCriticalStock());
        criticalQuantityLabel.setVisible(GlobalSettings.getInstance().isUseCriticalStock());
        MgWidgetUtils.replacePlaceholder(optimalQuantityAmountPlaceHolder, commonProductForm.getOptimumQuantityField());
        MgWidgetUtils.replacePlaceholder(maximumQuantityAmountPlaceHolder, commonProductForm.getMaximumQuantityField());

        MgWidgetUtils.replacePlaceholder(quantitySetAtSalePlaceholder, commonProductForm.getQuantitySetAtSaleCheckBox());

        MgWidgetUtils.replacePlaceholder(inputTaxRatePlaceHolder, commonProductForm.getInputTaxRateComboBox());
        MgWidgetUtils.replacePlaceholder(bookKeepingPlansPlaceHolder, commonProductForm.getBookKeepingPlansPanel());
        MgWidgetUtils.replacePlaceholder(commentPlaceHolder, commonProductForm.getCommentScrollPane());
        MgWidgetUtils.replacePlaceholder(multiCatalogComboBoxPlaceHolder, commonProductForm.getMultiOrganizationUnitComboBox());

        MgWidgetUtils.replacePlaceholder(posStatisticsPlaceholder, commonProductForm.getVisibleInPOSStatisticsCheckBox());

        // The bookkeeping plans label and panel are shown only when bookkeeping is enabled.
        defaultBookKeepingPlansLabel.setVisible(GlobalSettings.getInstance().isBookKeepingEnabled());
        commonProductForm.getBookKeepingPlansPanel().setVisible(GlobalSettings.getInstance().isBookKeepingEnabled());

        // Weighing and packaging fields appear only when the weighing inventory module is enabled.
        weighingInventoryPanel.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY));

        // Registers fields whose visibility the user can customize for this form. The barcode key
        // is unregistered first and registered again below with the barcode panel and its label.
        FormCustomizer formCustomizer = FormCustomizer.getInstance(this, FORM_FORM_CUSTOMIZER_KEY);
        formCustomizer.unregisterField("eanCode");

        // The code and description fields are registered only when their options are visible, so
        // the customizer cannot show them otherwise.
        if (codeOnProductTypeOptionVisible) {
            formCustomizer.registerField(CODE_FIELD_FORM_CUSTOMIZER_KEY, codeTextField);
        }

        if (descriptionOnProductTypeOptionVisible) {
            formCustomizer.registerField("description", descriptionTextArea, descriptionLabelPanel);
        }

        barcodeLabel.setLabelFor(commonProductForm.getBarcodePanel());
        formCustomizer.registerField("eanCode", commonProductForm.getBarcodePanel(), barcodeLabel);
        // The stock quantity fields are registered with a false flag, passed as it stands.
        formCustomizer.registerField("minimumQuantity", false, commonProductForm.getMinimumQuantityField());
        formCustomizer.registerField("optimumQuantity", false, commonProductForm.getOptimumQuantityField());
        formCustomizer.registerField("maximumQuantity", false, commonProductForm.getMaximumQuantityField());
        formCustomizer.registerField("visibleInPosStatistics", commonProductForm.getVisibleInPOSStatisticsCheckBox());
        formCustomizer.registerField("quantitySetAtSale", commonProductForm.getQuantitySetAtSaleCheckBox());

        // The final visibility of code and description follows the global options read at the
        // start of the constructor.
        codeTextField.setVisible(codeOnProductTypeOptionVisible);
        descriptionTextArea.setVisible(descriptionOnProductTypeOptionVisible);
        descriptionLabelPanel.setVisible(descriptionOnProductTypeOptionVisible);
        descriptionScrollPane.setVisible(descriptionOnProductTypeOptionVisible);
    }

    /**
     * Adds the statistics sub-form; updateForm enables its tab only for an existing product, since
     * a new one has no history yet.
     */
    private void addStatisticsForm() {
        statisticsForm = new ProductTypeStatisticsForm();
        tabPane.setTitleAt(tabPane.indexOfComponent(statisticsTab), statisticsForm.getTitle());
        statisticsTab.add(statisticsForm);
    }

    /**
     * Adds the custom properties sub-form for product types; updateForm removes the tab if it
     * turns out to have no properties.
     */
    private void addCustomPropertiesForm() {
        customPropertiesForm = new CustomPropertiesForm(CustomPropertyTargetType.PRODUCT_TYPE);
        tabPane.setTitleAt(tabPane.indexOfComponent(customPropertiesTab), customPropertiesForm.getTitle());
        customPropertiesTab.add(customPropertiesForm);
    }

    /**
     * Automatic saving and committing of nutrition data is turned off, and updateData later links
     * the nutrition data to the saved product inside its own transaction.
     */
    private void handleNutritionDataForm() {
        if (GlobalSettings.getInstance().isUsingNutritionCalculation()) {
            nutritionDataForm = new NutritionDataForm();
            nutritionDataForm.setSaveEntityAndCommitTransaction(false);
            tabPane.setTitleAt(tabPane.indexOfComponent(nutritionDataTab), nutritionDataForm.getTitle());
            nutritionDataTab.add(nutritionDataForm);
        } else {
            tabPane.remove(tabPane.indexOfComponent(nutritionDataTab));
        }
    }

    /**
     * Removes the membership rule set tab; the constructor calls this unconditionally.
     */
    private void handleMembershipRuleSetForm() {
        tabPane.remove(tabPane.indexOfComponent(membershipRuleSetTab));
    }

    /**
     * Read by callers to see whether the catalog question will be asked after saving.
     */
    public boolean isAddToCatalogQuestionEnabled() {
        return addToCatalogQuestionEnabled;
    }

    public void setAddToCatalogQuestionEnabled(boolean addToCatalogQuestionEnabled) {
        this.addToCatalogQuestionEnabled = addToCatalogQuestionEnabled;
    }

    /**
     * POS statistics and representation-allowed settings can only be changed while the product is
     * marked as sold.
     */
    private void updateCheckBoxesPertainingToSales() {
        commonProductForm.getVisibleInPOSStatisticsCheckBox().setEnabled(soldCheckBox.isSelected());
        commonProductForm.getRepresentationAllowedCheckBox().setEnabled(soldCheckBox.isSelected());
    }

    /**
     * Passes both role flags to commonProductForm, which decides which bookkeeping plans are
     * shown.
     */
    private void updateBookKeepingPlansPanel() {
        commonProductForm.updateBookKeepingPlansPanel(soldCheckBox.isSelected(), purchasedCheckBox.isSelected());
    }

    /**
     * The weighed-at-inventory box is usable only with physical inventory on and inventory by
     * virtual product selected. Otherwise it is also cleared, and its listener then disables the
     * packaging fields.
     */
    private void enableOrDisableWeightedAtInventoryCheckBox() {
        boolean selected = isInventoryRevisionEntryCheckBox.isSelected();
        isWeighedAtInventoryCheckBox.setEnabled(selected && byOtherProductRadioButton.isSelected());
        if (!selected || !byOtherProductRadioButton.isSelected()) {
            isWeighedAtInventoryCheckBox.setSelected(false);
        }
    }

    /**
     * Enables the input tax rate box; type and purchased changes call this.
     */
    private void updateInputTaxRateComboBox() {
        commonProductForm.getInputTaxRateComboBox().setEnabled(true);
    }

    /**
     * Each field's own labels are enabled or disabled with it, so greyed labels match greyed
     * fields.
     */
    private void setPackagingFieldsEnabled(boolean enabled) {
        packagingWeightField.setEnabled(enabled);
        MgWidgetUtils.enableOrDisableLabels(packagingWeightField);
        addOnNameField.setEnabled(enabled);
        MgWidgetUtils.enableOrDisableLabels(addOnNameField);
        addOnWeightField.setEnabled(enabled);
        MgWidgetUtils.enableOrDisableLabels(addOnWeightField);
        packagingWeightMeasurementHistoryButton.setEnabled(enabled);
    }

    /**
     * Physical inventory applies when the product is kept by itself or by a virtual product; the
     * inventory price only when kept by itself. Switching from by-product to no inventory, for
     * example, clears both the box and the price.
     */
    private void enableOrDisablePhysicalInventoryCheckBox() {
        boolean inventoryByProductType = byProductRadioButton.isSelected();
        boolean inventoryByOtherProductType = byOtherProductRadioButton.isSelected();

        boolean enabled = inventoryByProductType || inventoryByOtherProductType;
        isInventoryRevisionEntryCheckBox.setEnabled(enabled);
        if (!enabled) {
            isInventoryRevisionEntryCheckBox.setSelected(false);
        }
        inventoryPriceMoneyField.setEnabled(inventoryByProductType);
        if (!inventoryByProductType) {
            inventoryPriceMoneyField.setMoney(null);
        }
    }

    /**
     * A purchase price is entered by hand only for products kept without inventory; for any other
     * method the field is disabled and cleared.
     */
    private void enableOrDisablePurchasePriceField() {
        boolean noInventory = noInventoryRadioButton.isSelected();
        purchasePriceMoneyField.setEnabled(noInventory);
        if (!noInventory) {
            purchasePriceMoneyField.setMoney(null);
        }
    }

    /**
     * commonProductForm's widgets sit in this layout through placeholders, so add and remove
     * notifications are forwarded to it as well.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        commonProductForm.addNotify();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        commonProductForm.removeNotify();
    }

    /**
     * Loads data into the widgets. With isClone the entity is a template: values are copied, but
     * custom properties, measurements and the catalog listing start empty, and the tabs that need
     * a stored product stay disabled.
     */
    @Override
    public void updateForm(boolean isClone) {
        // The inventory history button needs a stored product, so it is hidden for new and cloned
        // ones.
        inventoryManagementHistoryButton.setVisible(data != null && !isClone);

        // if creating a new product, we start at the first tab
        if (isClone || data == null) {
            // New and cloned products start on the first tab, and the related products and
            // statistics tabs stay disabled until the product exists.
            tabPane.setSelectedIndex(0);
            tabPane.setEnabledAt(tabPane.indexOfComponent(relatedProductsTab), false);
            tabPane.setEnabledAt(tabPane.indexOfComponent(statisticsTab), false);
        }
        // if we are editing an existing product
        if (data != null && !isClone) {
            // we can now enable related products and statistics tabs
            tabPane.setEnabledAt(tabPane.indexOfComponent(relatedProductsTab), true);
            tabPane.setEnabledAt(tabPane.indexOfComponent(statisticsTab), true);
        }

        // New and cloned products start with no custom properties. If the form has no property
        // types at all, its session is closed and its tab removed; the tab does not come back on a
        // later call.
        customPropertiesForm.setDataAndUpdateForm(isClone || data == null ? null : data.getCustomProperties());
        if (!customPropertiesForm.containsProperties()) {
            customPropertiesForm.closeSession();
            tabPane.remove(customPropertiesTab);
        }

        // Loads the inventory entry summaries with a zero quantity in the product's own metric.
        if (data != null) {
            inventoryEntrySummariesForm.updateForm(InventoryDAO.getInstance(session).findAll(), data, new Quantity(BigDecimal.ZERO, data.getMetric()));
        }

        statisticsForm.setData(data);

        // New, cloned and nutrition-less products get a fresh NutritionData built from data, which
        // may be null here; otherwise the stored nutrition data is shown.
        if (nutritionDataForm != null) {
            if (isClone || data == null || data.getNutritionData() == null) {
                nutritionDataForm.setDataAndUpdateForm(new NutritionData(data));
            } else {
                data.getNutritionData().updateItemVariant(); // create item variant if needed
                nutritionDataForm.setDataAndUpdateForm(data.getNutritionData());
            }
            // Editable nutrition fields are enabled for a new product or one whose current bill of
            // material has no lines.
            nutritionDataForm.setEditableFieldsEnabled(data == null || data.getCurrentBillOfMaterialSnapshot().isEmpty());
        }

        commonProductForm.updateForm(data, session, isClone);

        // Defaults for a new product: kept by product, marked current, no components, no
        // measurements. billOfMaterialLines is assigned before the radio button call because that
        // call reads the list.
        if (data == null) {
            billOfMaterialLines = new ArrayList<>();
            originalBillOfMaterialLines = new ArrayList<>();
            setSelectedInventoryKeepingMethodRadioButton(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
            inCatalogTextArea.setText(null);
            packagingWeightMeasurements = new HashSet<>();
            currentCheckBox.setSelected(true);
            // The preset roles replace the current role checkbox values only when at least one
            // role was passed in.
            if (!productRoles.isEmpty()) {
                soldCheckBox.setSelected(productRoles.contains(ProductRole.SOLD));
                purchasedCheckBox.setSelected(productRoles.contains(ProductRole.PURCHASED));
                manufacturedCheckBox.setSelected(productRoles.contains(ProductRole.MANUFACTURED));
            }
        } else {
            // A clone starts without measurement history, while an existing product gets a copy of
            // its packaging-weight measurements that the history dialog can replace.
            if (isClone) {
                packagingWeightMeasurements = new HashSet<>();
            } else {
                packagingWeightMeasurements = new HashSet<>(data.getMeasurements(MeasurementType.PACKAGING_WEIGHT));
            }
            // The original list is the snapshot's list itself and the working list is a copy, so
            // edits through the table never change what updateData compares against.
            originalBillOfMaterialLines = data.getCurrentBillOfMaterialSnapshot().getComponents();
            billOfMaterialLines = new ArrayList<>(data.getCurrentBillOfMaterialSnapshot().getComponents());
            codeTextField.setText(data.getCode());
            descriptionTextArea.setText(data.getDescription());
            purchasedCheckBox.setSelected(data.isPurchasing());
            manufacturedCheckBox.setSelected(data.isManufactured());
            // Runs after billOfMaterialLines is assigned, because a method kept by included
            // products with exactly one line is shown as the virtual-product button.
            setSelectedInventoryKeepingMethodRadioButton(data.getInventoryKeepingMethod());
            inventoryPriceMoneyField.setMoney(data.getSalesValue());
            purchasePriceMoneyField.setMoney(data.getPurchasePrice());
            isWeighedAtInventoryCheckBox.setSelected(data.isInventoryByWeighing());
            isInventoryRevisionEntryCheckBox.setSelected(data.isIncludedInInventoryRevision());
            soldCheckBox.setSelected(data.isSelling());

            if (isClone) {
                inCatalogTextArea.setText(null);
            } else {
                // Lists each catalog placement on its own line as catalog name, colon, category
                // path, " > ", product name; for catalog Main, path Drinks and product Cola the
                // line reads "Main: Drinks > Cola". The trailing newline is trimmed.
                StringBuilder sbuf = new StringBuilder();
                for (CatalogProduct catalogProduct : data.getNotDeletedCatalogProducts()) {
                    CatalogCategory category = catalogProduct.getParentCategory();
                    sbuf.append(category.getCatalog().getName() + ": " + category.getPath()).append(" > ").append(catalogProduct.getName()).append("\n");
                }
                inCatalogTextArea.setText(sbuf.toString().trim());
            }
            currentCheckBox.setSelected(data.isCurrent());
        }

        // Both branches load the table. Only a single line under the included-products method also
        // fills the virtual-product fields; for example one line of 0.5 of product X shows X with
        // quantity 0.5, and any other case clears those fields.
        if (getSelectedInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES && billOfMaterialLines.size() == 1) {
            packageTypeComponentsTable.updateTable(billOfMaterialLines);
            updateByOtherProductTypePanel(billOfMaterialLines.get(0));
        } else {
            packageTypeComponentsTable.updateTable(billOfMaterialLines);
            updateByOtherProductTypePanel(null);
        }

        // The current flag is shown only when this workstation generates the product type library.
        boolean isGenerateLibraryEnabled = Workstation.currentWorkstation().isGenerateProductTypeLibrary();
        currentLabel.setVisible(isGenerateLibraryEnabled);
        currentCheckBox.setVisible(isGenerateLibraryEnabled);

        // Packaging and add-on values are cleared for a new product.
        packagingWeightField.setValue(data == null ? null : data.getPackagingWeight());
        addOnNameField.setText(data == null ? null : data.getAddOnName());
        addOnWeightField.setValue(data == null ? null : data.getAddOnWeight());

        productRelationshipsForm.updateForm(data);

        // Recomputes which stock tabs and fields are enabled now that the radio buttons hold the
        // loaded method.
        enableOrDisablePackageTypePanels();

        // Recorded last, after the sold box has its loaded or preset value, for the catalog
        // question in updateData.
        soldCheckboxWasSelectedWhenFormWasUpdated = soldCheckBox.isSelected();
    }

    /**
     * Steps run in a fixed order inside one transaction on the form's session: validation,
     * virtual-line sync, change detection and date prompt, entity update, bill of material, plain
     * fields, measurements, custom properties, save, nutrition link, flush, recalculation
     * requests, catalog question, commit. An exception thrown by any step skips the commit.
     */
    @Override
    public void updateData() {
        final Transaction tx = session.beginTransaction();

        validateInput(tx);

        // A virtual product is kept as exactly one bill line. An existing single line is replaced
        // by a new line when its product type or quantity changed; any other count is replaced by
        // one new line with the chosen product type and quantity.
        if (typeSelectField.getSelectedOption() != ProductTypeType.SERVICE && byOtherProductRadioButton.isSelected()) {
            // A missing product type, the product itself, or a null or zero quantity each stop the
            // save with a message.
            ProductType productType = productTypeField.getProductType(session);
            if (productType == null) {
                throw new BusinessException(I18n.i18n("ProductTypeForm.MissingProductTypeException", "Please select a product type."));
            }
            if (productType.equals(data)) {
                throw new FieldValidationException(I18n.i18n("BillOfMaterial.CanNotAddItselfOnTheBill", "Can not add itself on own bill of material."), productTypeField);
            }
            BigDecimal quantity = quantityField.getValue();
            // compareTo ignores scale, so a quantity of 0.00 is rejected as well as 0.
            if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
                throw new BusinessException(I18n.i18n("ProductTypeForm.InvalidQuantityException", "Please select a valid quantity."));
            }
            // Keeping the existing line object when nothing changed lets the later equals
            // comparison find no change; replacing it only on a real difference avoids an unneeded
            // new bill of material.
            if (billOfMaterialLines.size() == 1) {
                BillOfMaterialLine existingLine = billOfMaterialLines.get(0);
                if (isDifferent(existingLine.getProductType(), productType) || isDifferent(existingLine.getQuantity(), quantity)) {
                    billOfMaterialLines.set(0, new BillOfMaterialLine(productType, quantity));
                }
            } else {
                billOfMaterialLines.clear();
                billOfMaterialLines.add(new BillOfMaterialLine(productType, quantity));
            }
        }

        // Change detection applies only to stored products; a new product always receives a main
        // bill of material below.
        boolean changeAffectsInventory = false;
        Date newBillOfMaterialFromDate = null;
        if (data != null) {
            boolean inventoryKeepingMethodChanged = isDifferent(getSelectedInventoryKeepingMethod(), data.getInventoryKeepingMethod());
            // List equality compares the lines pairwise with BillOfMaterialLine.equals, so order
            // and count matter as well as content.
            boolean billOfMaterialChanged = !originalBillOfMaterialLines.equals(billOfMaterialLines);
            changeAffectsInventory = inventoryKeepingMethodChanged || billOfMaterialChanged;
            if (changeAffectsInventory) {
                // Asks for the date from which the new bill of material applies, offering the last
                // date this user entered or today, and asks again while the date falls in a locked
                // period; a null date is checked as MIN_DATE. The accepted date is stored for the
                // next prompt.
                while (true) {
                    newBillOfMaterialFromDate = MgOptionPane.showDateInputDialog(this,
                            I18n.i18n("ProductTypeForm.InventoryEventsWillBeModified.Message", "You have made changes to the way inventory is kept for this product. This will change all past inventory events."),
                            I18n.i18n("ProductTypeForm.InventoryEventsWillBeModified.Title", "Inventory events will be modified"),
                            User.currentUser().getInternalProperties().getDateProperty("ProductTypeForm.BOMChangeDate", DateUtils.today()));
                    if (!DataLockingUtils.isLocked(coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE))) {
                        break;
                    }
                    UserExceptionDialog.showError(I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsInsideLockedPeriod", "The date {0} is inside locked period. Please enter a different date.", newBillOfMaterialFromDate));
                }
                User.currentUser().getInternalProperties().setProperty("ProductTypeForm.BOMChangeDate", newBillOfMaterialFromDate);
            }
        }

        // Captured before commonProductForm.updateData, which returns the entity to edit from then
        // on, a new one when data was null.
        boolean isAdd = data == null;
        data = commonProductForm.updateData(this, data, session);

        // Lines are attached only when isMNZ holds or the included-products method is selected;
        // otherwise the bill of material is created without lines.
        boolean bomCanHaveLines = Party.defaultParty().isMNZ() || getSelectedInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
        BillOfMaterial billOfMaterial = null;
        // A new product gets a main bill of material; a stored product with an inventory-affecting
        // change gets a new one valid from the chosen date with no end, replacing the current one.
        // Without such a change billOfMaterial stays null and nothing is replaced.
        if (isAdd) {
            billOfMaterial = data.createAndAddMainBillOfMaterial(getSelectedInventoryKeepingMethod());
            if (bomCanHaveLines) {
                billOfMaterial.addLines(billOfMaterialLines);
            }
        } else if (changeAffectsInventory) {
            billOfMaterial = new BillOfMaterial(data, new DateInterval(newBillOfMaterialFromDate, null), getSelectedInventoryKeepingMethod());
            if (bomCanHaveLines) {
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

        // Rejects a component list that contains the entity being saved.
        for (BillOfMaterialLine billOfMaterialLine : billOfMaterialLines) {
            if (billOfMaterialLine.getProductType() == data) {
                throw new BusinessException(I18n.i18n("ProductTypeForm.ProductContainsItselfException", "Product type components contain edited product type."));
            }
        }

        // Removes packaging-weight measurements the user deleted in the history dialog; the
        // iterator's remove is used because the loop is walking the same collection.
        for (Iterator<Measurement> it = data.getMeasurements().iterator(); it.hasNext(); ) {
            Measurement measurement = it.next();
            if (measurement.getType() == MeasurementType.PACKAGING_WEIGHT && !packagingWeightMeasurements.contains(measurement)) {
                it.remove();
            }
        }
        // Every measurement in the edited set is attached to the entity, given its product type
        // and saved, including ones that were already attached.
        for (Measurement measurement : packagingWeightMeasurements) {
            data.getMeasurements().add(measurement);
            measurement.setProductType(data);
            measurement.save(session);
        }

        // Merges the edited custom properties into the entity's own collection.
        updateCollection((Collection) customPropertiesForm.getUpdatedData(), data.getCustomProperties());
        productRelationshipsForm.updateData(data);

        data.save(session);

        // A nutrition record created for a new product gets its product type only now, after the
        // entity has been saved.
        if (nutritionDataForm != null) {
            NutritionData nutritionData = nutritionDataForm.getData();
            if (nutritionData.getProductType() == null) {
                nutritionData.setProductType(data);
            }
            nutritionDataForm.getUpdatedData();
        }

        // Flushes pending changes before the recalculation requests are created.
        session.flush();

        // Recalculation requests are queued only when the change applies from today or earlier, or
        // from no date. With today the 10th, a date of the 9th or the 10th queues requests, while
        // the 12th queues none.
        if (changeAffectsInventory && (newBillOfMaterialFromDate == null || newBillOfMaterialFromDate.before(DateUtils.today())
                || newBillOfMaterialFromDate.equals(DateUtils.today()))) {
            updateInventoryEvents(data, newBillOfMaterialFromDate, billOfMaterial);
        }

        // The question is asked only when enabled, the product is sold, it is in no catalog yet,
        // it is new or was just switched to sold, and at least one catalog exists. A hardcoded
        // user skips the question and goes straight to catalog placement.
        if (addToCatalogQuestionEnabled && soldCheckBox.isSelected() && data.getNotDeletedCatalogProducts().isEmpty()
                && (isAdd || !soldCheckboxWasSelectedWhenFormWasUpdated)
                && !CatalogDAO.getInstance(session).findAll().isEmpty()
                && (User.currentUser().isHardcoded() || getAddToCatalogAnswer() == MgOptionPaneAnswer.YES)) {
            showPlaceProductInCatalogForm(data);
        }
        // Committing after the catalog dialogs keeps a created catalog product in the same
        // transaction as the product.
        tx.commit();
    }

    /**
     * Yes/no dialog; only a YES answer leads to catalog placement.
     */
    private MgOptionPaneAnswer getAddToCatalogAnswer() {
        return MgOptionPane.showConfirmDialog(this,
                I18n.i18n("ProductTypeForm.CatalogInputMessage", "You marked a product for selling. Do you want to enter it in a catalog?"),
                I18n.i18n("ProductTypeForm.CatalogInputTitle", "Enter in catalog"), MgOptionPane.OptionType.YES_NO_OPTION);
    }

    /**
     * Works out the affected product types first, then saves one recalculation request per type
     * inside a long-running task with progress text. Each request carries the current time, the
     * product type and the from-date, with MIN_DATE when the date is null.
     */
    private void updateInventoryEvents(ProductType productType, Date fromDate, BillOfMaterial bom) {
        LOG.info("Recalculating inventory for the following product types:");
        final Set<ProductType> productTypesNeedingInventoryRecalculation = determineProductTypesNeedingInventoryRecalculation(productType, fromDate, bom);
        final FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {
            // Counter and current product type feed getMinorText while the loop runs.
            private int i = 0;
            private ProductType productType;

            @Override
            public void run(ProgressCallBack progressCallBack) {
                for (ProductType productType : productTypesNeedingInventoryRecalculation) {
                    this.productType = productType;
                    LOG.info(productType.getId() + " - " + productType.getName());
                    RecalculateProductInventoryEventsRequest recalculateRequest =
                            new RecalculateProductInventoryEventsRequest(new Date(), productType, coalesce(fromDate, DateUtils.MIN_DATE));
                    // Each request is flushed right away rather than at commit.
                    recalculateRequest.save(session);
                    session.flush();
                    i++;
                }
            }

            @Override
            public String getTitle() {
                // The dialog title is borrowed from a FullInventoryRestore instance created only
                // for this purpose.
                return fullInventoryRestore.getProgressText();
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("ProductTypeForm.InventoryRecalulation", "Recalculating inventory from {0}.", I18n.i18n(fromDate, DateFormatKey.SHORT_DATE));
            }

            @Override
            public String getMinorText() {
                if (productType == null) {
                    return "";
                }
                // Evaluates left to right, so with i at 2 and five types the text is "3/5 " plus
                // the name; i + 1 is added as numbers before the string joins.
                return i + 1 + "/" + productTypesNeedingInventoryRecalculation.size() + " " + productType.getName();
            }

            @Override
            public boolean isMinorTextVisible() {
                return true;
            }

            // Nothing remains to do after the requests are saved.
            @Override
            public void performAfterCompletion() {
            }
        });
    }

    /**
     * Builds the new inventory composition from the entity and the new bill of material, then
     * loads the product type through a separate session to read its bills of material. Each old
     * bill valid on or after the date, or every bill when the date is null, adds the product types
     * whose quantity per unit differs. The separate session is closed in finally.
     */
    private Set<ProductType> determineProductTypesNeedingInventoryRecalculation(ProductType productType, Date newBomFromDate, BillOfMaterial newBom) {
        final InventoryKeepingData newIKD = new InventoryKeepingData(productType, newBom);
        Session session = HibernateUtils.createSession();
        try {

            final Set<ProductType> set = new HashSet<>();
            ProductType oldProductType = HibernateUtils.loadInSession(session, productType);
            for (BillOfMaterial oldBom : oldProductType.getBillsOfMaterial()) {
                final InventoryKeepingData oldIKD = new InventoryKeepingData(oldProductType, oldBom);
                if (newBomFromDate == null || oldBom.isValidOnOrAfter(newBomFromDate)) {
                    set.addAll(getInventoryProductsThatDiffer(oldIKD, newIKD));
                }
            }
            return set;
        } finally {
            session.close();
        }
    }

    /**
     * Compares per-unit quantities over the union of both key sets, a missing key counting as
     * zero. Old {A:1} against new {A:1.000, B:2} yields {B}, because compareTo ignores scale; old
     * by-product {P:1} against new {A:2} yields {P, A}.
     */
    private Set<ProductType> getInventoryProductsThatDiffer(InventoryKeepingData oldIKD, InventoryKeepingData newIKD) {
        Map<ProductType, BigDecimal> oldInventoryProductMap = oldIKD.getInventoryComponentMap();
        Map<ProductType, BigDecimal> newInventoryProductMap = newIKD.getInventoryComponentMap();
        Set<ProductType> productsThatDiffer = new HashSet<>();
        for (ProductType productType : union(oldInventoryProductMap.keySet(), newInventoryProductMap.keySet())) {
            BigDecimal oldQuantity = coalesce(oldInventoryProductMap.get(productType), BigDecimal.ZERO);
            BigDecimal newQuantity = coalesce(newInventoryProductMap.get(productType), BigDecimal.ZERO);
            if (oldQuantity.compareTo(newQuantity) != 0) {
                productsThatDiffer.add(productType);
            }
        }
        return productsThatDiffer;
    }

    /**
     * Varargs union into a new HashSet; the inputs are not changed.
     */
    private static <T> Set<T> union(Set<T>... sets) {
        Set<T> set = new HashSet<>();
        for (Set<T> s : sets) {
            set.addAll(s);
        }
        return set;
    }

    /**
     * Checks run in order and the first failure throws. A product kept by included products cannot
     * be purchased, and the first tab is selected so the purchased box is visible. A product still
     * placed in a catalog cannot be unmarked as sold.
     */
    private void validateInput(Transaction tx) {
        if (byIncludedProductsRadioButton.isSelected() && purchasedCheckBox.isSelected()) {
            tabPane.setSelectedIndex(0);
            throw new FieldValidationException(I18n.i18n("ProductTypeForm.CannotPurchaseProductTypeWithMultipleComponents", "Product types with inventory by included products cannot be purchased.\nYou must either change the inventory type or unselect Is purchasing on the basics tab."), purchasedCheckBox);
        }
        if (!soldCheckBox.isSelected() && data != null && !data.getNotDeletedCatalogProducts().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("ProductTypeForm.CannotDeselectSoldCheckboxBecauseCatalogProductsExist", "This product appears in at least one catalog and thus you cannot mark it as not sold."), soldCheckBox);
        }
        // When an external invoicing plugin is enabled, the group and each catalog product's tax
        // rate are checked against its rules.
        if (ExternalInvoicingPluginFactory.isFidelityPluginEnabled()) {
            FidelityValidator.validateProductType((ProductTypeGroup) productTypeGroupComboBox.getSelectedItem());
        }
        if (data != null && (ExternalInvoicingPluginFactory.isProtelPluginEnabled() || ExternalInvoicingPluginFactory.isFidelityPluginEnabled())) {
            for (final CatalogProduct catalogProduct : data.getCatalogProducts()) {
                // On a tax rate mismatch, confirming copies the other products' tax type to this
                // catalog product and saves it in the form's session. Aborting rolls back the
                // transaction started in updateData and throws AbortActionException.
                ExternalInvoicingValidator.validateTaxRate((ProductTypeGroup) productTypeGroupComboBox.getSelectedItem(), catalogProduct.getTaxType(), catalogProduct, getSession(), new OnTaxRateMissMatchHandler() {
                    @Override
                    public void onConfirm(CatalogProduct catalogProduct, TaxType otherProductsTaxType) {
                        catalogProduct.setTaxType(otherProductsTaxType);
                        catalogProduct.save(getSession());
                    }

                    @Override
                    public void onAbort() {
                        // rollback transaction, where products were updated
                        tx.rollback();
                        throw new AbortActionException();
                    }

                    @Override
                    public JComponent getParent() {
                        return ProductTypeForm.this;
                    }
                });
            }
        }
        // When this module is enabled the code is mandatory and unique. Another product with the
        // same code is rejected, while a match with the same id as the edited product is allowed.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.EXPORT_GSTOCK)) {
            String code = codeTextField.getText();
            if (code.isEmpty()) {
                throw new FieldValidationException(I18n.i18n("ProductTypeForm.CodeIsMandatory", "Please enter unique code for this product."), codeTextField);
            }
            ProductType productWithSameCode = ProductTypeDAO.getInstance(session).findByCode(code);
            if (productWithSameCode != null && (data == null || !productWithSameCode.getId().equals(data.getId()))) {
                throw new FieldValidationException(I18n.i18n("ProductTypeForm.CodeDuplicated", "This code is already in use with product {0}.", productWithSameCode.getName()), codeTextField);
            }
        }
    }

    /**
     * With more than one catalog allowed the user first picks a catalog in a modal dialog, and
     * only OK continues to the catalog product form; otherwise that form opens directly without a
     * selection.
     */
    private void showPlaceProductInCatalogForm(final ProductType data) {
        if (GlobalSettings.getInstance().getMaxNumberOfCatalogs() > 1) {
            final CatalogSelectionForm catalogSelectionForm = new CatalogSelectionForm();
            final OkCancelPanel okCancelPanel = new OkCancelPanel(catalogSelectionForm);
            final MgDialog dialog = MgWidgetUtils.createDialog(this,
                    I18n.i18n("CatalogSelectionForm.CatalogSelectionDialogTitle", "Place product in catalog - catalog selection"), true, okCancelPanel);
            okCancelPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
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

    /**
     * The catalog product form shares this form's session and does not run its own transaction, so
     * the catalog product it creates is committed by updateData's commit.
     */
    private void openCatalogProductForm(final ProductType data, final CatalogSelectionForm catalogSelectionForm) {
        final CatalogProductForm catalogProductForm = new CatalogProductForm();
        HibernateUtils.registerSession(catalogProductForm, session);
        catalogProductForm.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // Without a selection the first catalog that shows product types is used; if there is
        // none, a BusinessException stops updateData before its commit.
        if (catalogSelectionForm == null) {
            List<Catalog> catalogs = CatalogDAO.getInstance(session).findOnlyCatalogsWithProductTypesVisible();
            if (catalogs.isEmpty()) {
                throw new BusinessException(I18n.i18n("ProductTypeForm.CatalogNullException", "You should set a catalog attribute for separation of products and catalog products!"));
            } else {
                catalogProductForm.setCatalog(catalogs.get(0));
            }
        } else {
            catalogProductForm.setCatalog(HibernateUtils.loadInSession(session, catalogSelectionForm.getCatalog()));
        }
        catalogProductForm.setCategorySelectionVisible(true);
        catalogProductForm.setUpdateInOwnTransaction(false);
        // Starts a new catalog product, then links it to the saved product type.
        catalogProductForm.setDataAndUpdateForm(null, false);
        catalogProductForm.setProductType(data);

        final OkCancelPanel okCancelPanel = new OkCancelPanel(catalogProductForm);
        final MgDialog dialog = MgWidgetUtils.createDialog(this,
                I18n.i18n("ProductTypeForm.PlaceProductInCatalogDialogTitle", "Place product in catalog"), true, okCancelPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only OK creates the catalog product; the dialog closes in both cases.
                if ("OK".equals(e.getActionCommand())) {
                    catalogProductForm.createCatalogProduct();
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * The virtual-product and included-products buttons both map to
     * INVENTORY_BY_INCLUDED_PRODUCT_TYPES; the difference survives only as the line count, which
     * setSelectedInventoryKeepingMethodRadioButton maps back. With no button selected the result
     * is null.
     */
    private InventoryKeepingMethod getSelectedInventoryKeepingMethod() {
        if (noInventoryRadioButton.isSelected()) {
            return InventoryKeepingMethod.NO_INVENTORY;
        } else if (byProductRadioButton.isSelected()) {
            return InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE;
        } else if (byOtherProductRadioButton.isSelected() || byIncludedProductsRadioButton.isSelected()) {
            return InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
        } else {
            return null;
        }
    }

    @Override
    public boolean isModified() {
        // For a new product, any entered field or any ticked role counts as a change, and so does
        // unticking current, because a new product starts as current.
        if (data == null) {
            // data is new
            // if no field is entered, consider form not modified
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
            // For a stored product each widget is compared with its entity value, the method with
            // the loaded one and the working component list with the loaded one; the group counts
            // only when product type groups are in use.
            return commonProductForm.isModified(data, data.getName())
                    || isDifferent(descriptionTextArea.getText(), data.getDescription())
                    || isDifferent(codeTextField.getText(), data.getCode())
                    || (GlobalSettings.getInstance().isUseProductTypesGroups() && isDifferent(productTypeGroupComboBox.getSelectedItem(), data.getProductTypeGroup()))
                    || isDifferent(isInventoryRevisionEntryCheckBox.isSelected(), data.isIncludedInInventoryRevision())
                    || isDifferent(soldCheckBox.isSelected(), data.isSelling())
                    || isDifferent(purchasedCheckBox.isSelected(), data.isPurchasing())
                    || isDifferent(manufacturedCheckBox.isSelected(), data.isManufactured())
                    || isDifferent(data.getInventoryKeepingMethod(), getSelectedInventoryKeepingMethod())
                    || isDifferent(data.getSalesValue(), inventoryPriceMoneyField.getMoney())
                    || isDifferent(data.getPurchasePrice(), purchasePriceMoneyField.getMoney())
                    || isDifferent(data.getPackagingWeight(), packagingWeightField.getValue())
                    || isDifferent(data.getAddOnName(), addOnNameField.getText())
                    || isDifferent(data.getAddOnWeight(), addOnWeightField.getValue())
                    || !originalBillOfMaterialLines.equals(billOfMaterialLines)
                    || customPropertiesForm.isModified();
        }
    }

    /**
     * With isMNZ the components tab is enabled for every method except virtual product; otherwise
     * only for included products. A table that already has rows keeps the tab enabled unless
     * virtual product is selected, so existing components stay reachable after a method switch.
     */
    private void enableOrDisablePackageTypePanels() {
        boolean enabled;
        if (Party.defaultParty().isMNZ()) {
            enabled = !byOtherProductRadioButton.isSelected();
        } else {
            enabled = byIncludedProductsRadioButton.isSelected();
        }
        if (packageTypeComponentsTable != null && packageTypeComponentsTable.getListModel().getSize() > 0 && !byOtherProductRadioButton.isSelected()) {
            enabled = true;
        }
        setPackageTypeComponentsTabEnabled(enabled);
        setProductTypeAndQuantityFieldEnabled(byOtherProductRadioButton.isSelected());
        // The inventory events tab needs a stored product kept by itself.
        setInventoryEventsTabEnabled(data != null && byProductRadioButton.isSelected());
    }

    /**
     * indexOfComponent returns -1 when the constructor removed the tab, and then nothing is
     * changed.
     */
    private void setPackageTypeComponentsTabEnabled(boolean enabled) {
        int tabIndex = tabPane.indexOfComponent(packageTypeComponentsTab);
        if (tabIndex != -1) {
            tabPane.setEnabledAt(tabIndex, enabled);
        }
    }

    private void setInventoryEventsTabEnabled(boolean enabled) {
        int tabIndex = tabPane.indexOfComponent(inventoryEventsTab);
        if (tabIndex != -1) {
            tabPane.setEnabledAt(tabIndex, enabled);
        }
    }

    /**
     * The component product type and quantity fields are used only for inventory by virtual
     * product.
     */
    private void setProductTypeAndQuantityFieldEnabled(boolean enabled) {
        productTypeField.setEnabled(enabled);
        quantityLabel.setEnabled(enabled);
        quantityField.setEnabled(enabled);
    }

    /**
     * Enables the role boxes, code field and catalog listing. When called with false it also
     * clears the three roles and enables the virtual-product button.
     */
    private void enableOrDisablePanelsForVirtualType(boolean isEnabled) {
        purchasedCheckBox.setEnabled(isEnabled);
        manufacturedCheckBox.setEnabled(isEnabled);
        soldCheckBox.setEnabled(isEnabled);
        codeTextField.setEnabled(isEnabled);

        inCatalogScrollPane.setEnabled(isEnabled);

        if (!isEnabled) {
            purchasedCheckBox.setSelected(false);
            manufacturedCheckBox.setSelected(false);
            soldCheckBox.setSelected(false);

            byOtherProductRadioButton.setEnabled(true);
        }
    }

    /**
     * All four inventory radio buttons are enabled or disabled together.
     */
    private void enableOrDisableInventoryMethodRadioButtons(boolean isEnabled) {
        noInventoryRadioButton.setEnabled(isEnabled);
        byProductRadioButton.setEnabled(isEnabled);
        byOtherProductRadioButton.setEnabled(isEnabled);
        byIncludedProductsRadioButton.setEnabled(isEnabled);
    }

    /**
     * Reverse of getSelectedInventoryKeepingMethod. The included-products method with exactly one
     * line selects the virtual-product button, with any other count the included-products button;
     * a null or unknown method also lands on included products.
     */
    private void setSelectedInventoryKeepingMethodRadioButton(InventoryKeepingMethod method) {
        if (method == InventoryKeepingMethod.NO_INVENTORY) {
            noInventoryRadioButton.setSelected(true);
        } else if (method == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            byProductRadioButton.setSelected(true);
        } else if (method == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES && billOfMaterialLines.size() == 1) {
            byOtherProductRadioButton.setSelected(true);
        } else {
            byIncludedProductsRadioButton.setSelected(true);
        }
    }

    /**
     * A line fills the product type, quantity and metric fields; null clears them.
     */
    private void updateByOtherProductTypePanel(BillOfMaterialLine billOfMaterialLine) {
        if (billOfMaterialLine != null) {
            productTypeField.setProductType(billOfMaterialLine.getProductType());
            quantityField.setValue(billOfMaterialLine.getQuantity());
            quantityField.setMetric(billOfMaterialLine.getProductType().getMetric());
        } else {
            productTypeField.reset();
            quantityField.reset();
        }
    }

    /**
     * Lets the caller read the entered name and description without reaching into the widgets.
     */
    public String getProductTypeName() {
        return commonProductForm.getProductTypeNameTextField().getText();
    }

    public String getProductTypeDescription() {
        return descriptionTextArea.getText();
    }

    /**
     * The code field is always visible when the export module checked here is enabled; otherwise
     * the customizer setting and the global code option must both allow it.
     */
    public static boolean isCodeFieldVisible() {
        // we always want to see code field when exporting products
        return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.EXPORT_GSTOCK) ||
                (FormCustomizer.isFieldVisible(FORM_FORM_CUSTOMIZER_KEY, CODE_FIELD_FORM_CUSTOMIZER_KEY) && GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible());
    }

    /**
     * The following setters let a product-creation dialog prefill this form; name, barcode, metric
     * and tax type go to commonProductForm.
     */
    @Override
    public void setProductName(String productName) {
        commonProductForm.setProductTypeName(productName);
    }

    @Override
    public void setEanCode(String eanCode) {
        commonProductForm.setEanCode(eanCode);
    }

    @Override
    public void setCode(String code) {
        codeTextField.setText(code);
    }

    @Override
    public void setMetric(Metric metric) {
        commonProductForm.setMetric(metric);
    }

    @Override
    public void setTaxType(TaxType taxType) {
        commonProductForm.setTaxType(taxType);
    }

    @Override
    public void setSalesGrossPrice(Money salesGrossPrice) {
        // ignored by this form
    }

    @Override
    public void setSalesTaxType(TaxType salesTaxType) {
        // ignored by this form
    }

    /**
     * Named listener for radio button clicks; it ignores the action command and only re-checks the
     * weighed-at-inventory box.
     */
    private class MyActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            enableOrDisableWeightedAtInventoryCheckBox();
        }
    }

    @Override
    public void performBeforeEdit(MgDialog dialog) {
        // After the parent's preparation the dialog is packed so it fits the tabs that remain
        // after the constructor removed some.
        super.performBeforeEdit(dialog);
        if (dialog != null) {
            dialog.pack();
        }
    }

    /**
     * A JDBC error whose message ends in [RC01] rolls back the open transaction, shows the
     * recursive components message and counts as handled; any other exception goes to the parent
     * handler.
     */
    @Override
    protected boolean handleHibernateException(HibernateException ex) {
        if (ex instanceof GenericJDBCException) {
            GenericJDBCException genericJDBCException = (GenericJDBCException) ex;
            if (genericJDBCException.getSQLException().getMessage().endsWith("[RC01]")) {
                if (session != null && session.getTransaction() != null) {
                    session.getTransaction().rollback();
                }
                MgOptionPane.showMessageDialog(this, I18n.i18n("ProductTypeForm.RecursiveComponentsMessage", "Inventory components for this products are recursive!"),
                        I18n.i18n("ProductTypeForm.RecursiveComponentsTitle", "Recursive components"), MgOptionPane.MessageType.ERROR_MESSAGE);
                return true;
            }
        }
        return super.handleHibernateException(ex);
    }

    /**
     * Opens the form in an internal frame of the main window with no preset roles, and the
     * listener is told about the result of the edit.
     */
    public static void showStandaloneEditForm(final ProductType productType, final StandaloneEditFormListener<ProductType> listener) {
        final AbstractStandaloneEditForm<ProductTypeForm, ProductType> standaloneEditForm = new AbstractStandaloneEditForm<ProductTypeForm, ProductType>(productType, true) {
            @Override
            protected ProductTypeForm createForm() {
                return new ProductTypeForm(Collections.<ProductRole>emptySet());
            }
        };
        standaloneEditForm.addStandaloneEditFormListener(listener);
        Application.getMainWindow().openInternalFrame(standaloneEditForm);
    }

    /**
     * Builds the widget tree: a 4 by 4 main grid with name and code, description, a spacer and the
     * tab pane, and one panel per tab. Tab titles given here are replaced in the constructor, and
     * the yellow placeholder labels are swapped for commonProductForm widgets.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1));
        tabPane = new JSuperTabbedPane();
        mainPanel.add(tabPane, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        generalPanel = new JPanel();
        generalPanel.setLayout(new GridLayoutManager(10, 5, new Insets(5, 5, 5, 5), -1, -1));
        // This title is temporary; the constructor replaces it with the localized basics title.
        tabPane.addTab("Osnovno", generalPanel);
        final MgLabel inCatalogLabel = new MgLabel();
        inCatalogLabel.setText("In catalog:");
        inCatalogLabel.setZz_i18n("ProductsEditForm.InCatalogLabel");
        generalPanel.add(inCatalogLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        inCatalogScrollPane = new JScrollPane();
        generalPanel.add(inCatalogScrollPane, new GridConstraints(4, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inCatalogTextArea = new MgTextArea();
        inCatalogTextArea.setEditable(false);
        inCatalogTextArea.setFocusable(false);
        inCatalogTextArea.setRows(2);
        inCatalogScrollPane.setViewportView(inCatalogTextArea);
        currentCheckBox = new MgCheckBox();
        currentCheckBox.setText("Current");
        currentCheckBox.setZz_i18n("ProductTypeForm.CurrentCheckBoxLabel");
        generalPanel.add(currentCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentLabel = new MgLabel();
        currentLabel.setText("Current:");
        currentLabel.setZz_i18n("ProductTypeForm.CurrentLabel");
        generalPanel.add(currentLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel commentPanel = new JPanel();
        commentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        generalPanel.add(commentPanel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        commentLabel = new MgLabel();
        commentLabel.setText("Comment:");
        commentLabel.setZz_i18n("ProductTypeForm.CommentLabel");
        commentPanel.add(commentLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commentFinePrintLabel = new MgLabel();
        commentFinePrintLabel.setFont(new Font(commentFinePrintLabel.getFont().getName(), commentFinePrintLabel.getFont().getStyle(), 9));
        commentFinePrintLabel.setText("(not shown on any documents)");
        commentFinePrintLabel.setVerticalAlignment(1);
        commentFinePrintLabel.setZz_i18n("ProductTypeForm.NotShownOnAnyDocumentsLabel");
        commentPanel.add(commentFinePrintLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commentPlaceHolder = new JLabel();
        commentPlaceHolder.setBackground(Color.yellow);
        commentPlaceHolder.setEnabled(false);
        commentPlaceHolder.setHorizontalAlignment(0);
        commentPlaceHolder.setHorizontalTextPosition(0);
        commentPlaceHolder.setOpaque(true);
        commentPlaceHolder.setText("placeHolder");
        generalPanel.add(commentPlaceHolder, new GridConstraints(7, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        barcodeLabel = new MgLabel();
        barcodeLabel.setText("Barcode:");
        barcodeLabel.setZz_i18n("ProductTypeForm.BarcodeLabel");
        generalPanel.add(barcodeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        barcodePlaceHolder = new JLabel();
        barcodePlaceHolder.setBackground(Color.yellow);
        barcodePlaceHolder.setHorizontalAlignment(0);
        barcodePlaceHolder.setHorizontalTextPosition(0);
        barcodePlaceHolder.setOpaque(true);
        barcodePlaceHolder.setText("barcodePlaceHolder");
        generalPanel.add(barcodePlaceHolder, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupLabel = new MgLabel();
        productTypeGroupLabel.setText("Group:");
        productTypeGroupLabel.setZz_i18n("ProductsEditForm.ProductTypeGroupLabel");
        generalPanel.add(productTypeGroupLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupPlaceHolder = new JLabel();
        groupPlaceHolder.setBackground(Color.yellow);
        groupPlaceHolder.setHorizontalAlignment(0);
        groupPlaceHolder.setHorizontalTextPosition(0);
        groupPlaceHolder.setOpaque(true);
        groupPlaceHolder.setText("groupPlaceHolder");
        generalPanel.add(groupPlaceHolder, new GridConstraints(1, 3, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        metricsLabel = new MgLabel();
        metricsLabel.setText("Metric:");
        metricsLabel.setZz_i18n("ProductsEditForm.MetricsLabel");
        generalPanel.add(metricsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        metricPlaceHolder = new JLabel();
        metricPlaceHolder.setBackground(Color.yellow);
        metricPlaceHolder.setHorizontalAlignment(0);
        metricPlaceHolder.setHorizontalTextPosition(0);
        metricPlaceHolder.setOpaque(true);
        metricPlaceHolder.setText("metricPlaceHolder");
        generalPanel.add(metricPlaceHolder, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        thisProductIsLabel = new MgLabel();
        thisProductIsLabel.setText("This product is:");
        thisProductIsLabel.setZz_i18n("CatalogProductForm.ThisProductIsLabel");
        generalPanel.add(thisProductIsLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quantitySetAtSaleAndPosStatisticPanel = new JPanel();
        quantitySetAtSaleAndPosStatisticPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        generalPanel.add(quantitySetAtSaleAndPosStatisticPanel, new GridConstraints(6, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        quantitySetAtSalePlaceholder = new JLabel();
        quantitySetAtSalePlaceholder.setBackground(Color.yellow);
        quantitySetAtSalePlaceholder.setHorizontalAlignment(0);
        quantitySetAtSalePlaceholder.setHorizontalTextPosition(0);
        quantitySetAtSalePlaceholder.setOpaque(true);
        quantitySetAtSalePlaceholder.setText("Quantity set at sale placeholder");
        quantitySetAtSaleAndPosStatisticPanel.add(quantitySetAtSalePlaceholder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        posStatisticsPlaceholder = new JLabel();
        posStatisticsPlaceholder.setBackground(Color.yellow);
        posStatisticsPlaceholder.setHorizontalAlignment(0);
        posStatisticsPlaceholder.setHorizontalTextPosition(0);
        posStatisticsPlaceholder.setOpaque(true);
        posStatisticsPlaceholder.setText("POS statistics placeholder");
        quantitySetAtSaleAndPosStatisticPanel.add(posStatisticsPlaceholder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        densityLabelPlaceHolder = new JLabel();
        densityLabelPlaceHolder.setText("densityLabelPlaceHolder");
        generalPanel.add(densityLabelPlaceHolder, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        densityFieldPlaceHolder = new JLabel();
        densityFieldPlaceHolder.setBackground(Color.yellow);
        densityFieldPlaceHolder.setHorizontalAlignment(0);
        densityFieldPlaceHolder.setHorizontalTextPosition(0);
        densityFieldPlaceHolder.setOpaque(true);
        densityFieldPlaceHolder.setText("densityFieldPlaceHolder");
        generalPanel.add(densityFieldPlaceHolder, new GridConstraints(2, 3, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel salePurchaseLabel = new MgLabel();
        salePurchaseLabel.setText("Sale/Purchase:");
        salePurchaseLabel.setZz_i18n("ProductsEditForm.SalePurchaseLabel");
        generalPanel.add(salePurchaseLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel salePurchasePanel = new JPanel();
        salePurchasePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        generalPanel.add(salePurchasePanel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        soldCheckBox = new MgCheckBox();
        soldCheckBox.setText("Sold");
        soldCheckBox.setZz_i18n("ProductsEditForm.SoldCheckBox");
        salePurchasePanel.add(soldCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchasedCheckBox = new MgCheckBox();
        purchasedCheckBox.setText("Purchased");
        purchasedCheckBox.setZz_i18n("ProductsEditForm.PurchasedCheckBox");
        salePurchasePanel.add(purchasedCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        manufacturedCheckBox = new MgCheckBox();
        manufacturedCheckBox.setText("Manufactured");
        manufacturedCheckBox.setZz_i18n("ProductsEditForm.ManufacturedCheckBox");
        salePurchasePanel.add(manufacturedCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultBookKeepingPlansLabel = new MgLabel();
        defaultBookKeepingPlansLabel.setText("Default bookkeeping plans:");
        defaultBookKeepingPlansLabel.setZz_i18n("ProductTypeForm.DefaultBookKeepingPlansLabel");
        generalPanel.add(defaultBookKeepingPlansLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bookKeepingPlansPlaceHolder = new JLabel();
        bookKeepingPlansPlaceHolder.setBackground(Color.yellow);
        bookKeepingPlansPlaceHolder.setHorizontalAlignment(0);
        bookKeepingPlansPlaceHolder.setHorizontalTextPosition(0);
        bookKeepingPlansPlaceHolder.setOpaque(true);
        bookKeepingPlansPlaceHolder.setText("placeHolder");
        generalPanel.add(bookKeepingPlansPlaceHolder, new GridConstraints(8, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        typeLabel.setZz_i18n("ProductsEditForm.TypeLabel");
        generalPanel.add(typeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typePlaceHolder = new JLabel();
        typePlaceHolder.setBackground(Color.yellow);
        typePlaceHolder.setHorizontalAlignment(0);
        typePlaceHolder.setHorizontalTextPosition(0);
        typePlaceHolder.setOpaque(true);
        typePlaceHolder.setText("typePlaceholder");
        generalPanel.add(typePlaceHolder, new GridConstraints(0, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inputTaxRateLabel = new MgLabel();
        inputTaxRateLabel.setText("Input Tax Rate:");
        inputTaxRateLabel.setZz_i18n("ProductTypeForm.TaxRateLabel");
        generalPanel.add(inputTaxRateLabel, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inputTaxRatePlaceHolder = new JLabel();
        inputTaxRatePlaceHolder.setBackground(Color.yellow);
        inputTaxRatePlaceHolder.setHorizontalAlignment(0);
        inputTaxRatePlaceHolder.setHorizontalTextPosition(0);
        inputTaxRatePlaceHolder.setOpaque(true);
        inputTaxRatePlaceHolder.setText("inputTaxRatePlaceHolder");
        generalPanel.add(inputTaxRatePlaceHolder, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        organizationUnitsLabel = new MgLabel();
        organizationUnitsLabel.setText("Organization units:");
        organizationUnitsLabel.setZz_i18n("ProductTypeForm.OrganizationUnitsLabel");
        generalPanel.add(organizationUnitsLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        multiCatalogComboBoxPlaceHolder = new JLabel();
        multiCatalogComboBoxPlaceHolder.setBackground(Color.yellow);
        multiCatalogComboBoxPlaceHolder.setHorizontalAlignment(0);
        multiCatalogComboBoxPlaceHolder.setHorizontalTextPosition(0);
        multiCatalogComboBoxPlaceHolder.setOpaque(true);
        multiCatalogComboBoxPlaceHolder.setText("multiCatalogComboBox");
        generalPanel.add(multiCatalogComboBoxPlaceHolder, new GridConstraints(9, 1, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel outputTaxRateCommentLabel = new MgLabel();
        outputTaxRateCommentLabel.setText("(you will set output tax rate on selling product type)");
        outputTaxRateCommentLabel.setZz_i18n("ProductTypeForm.OutputTaxRateCommentLabel");
        generalPanel.add(outputTaxRateCommentLabel, new GridConstraints(3, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        stockPanel = new JPanel();
        stockPanel.setLayout(new GridLayoutManager(9, 4, new Insets(5, 5, 5, 5), -1, -1));
        // This title is temporary; the constructor replaces it with the localized stock title.
        tabPane.addTab("Zaloga", stockPanel);
        isInventoryRevisionEntryCheckBox = new MgCheckBox();
        isInventoryRevisionEntryCheckBox.setText("Physical inventory entry");
        isInventoryRevisionEntryCheckBox.setZz_i18n("ProductsEditForm.PhysicalInventoryEntryCheckBox");
        stockPanel.add(isInventoryRevisionEntryCheckBox, new GridConstraints(5, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel inventoryPriceLabel = new MgLabel();
        inventoryPriceLabel.setText("Inventory price:");
        inventoryPriceLabel.setZz_i18n("ProductsEditForm.InventoryPriceLabel");
        stockPanel.add(inventoryPriceLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 1));
        stockPanel.add(panel1, new GridConstraints(8, 1, 1, 3, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        inventoryPriceMoneyField = new JMoneyField();
        panel1.add(inventoryPriceMoneyField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel inventoryPriceExplanationLabel = new MgLabel();
        inventoryPriceExplanationLabel.setFont(new Font(inventoryPriceExplanationLabel.getFont().getName(), inventoryPriceExplanationLabel.getFont().getStyle(), 10));
        inventoryPriceExplanationLabel.setText("(price for calculating inventory difference)");
        inventoryPriceExplanationLabel.setZz_i18n("ProductsEditForm.InventoryPriceExplanationLabel");
        panel1.add(inventoryPriceExplanationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        byOtherProductRadioButton = new MgRadioButton();
        byOtherProductRadioButton.setText("Inventory by virtual product:");
        byOtherProductRadioButton.setZz_i18n("ProductsEditForm.InventoryByVirtualProductRadioButton");
        stockPanel.add(byOtherProductRadioButton, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), 2, -1));
        stockPanel.add(panel2, new GridConstraints(4, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 2, false));
        productTypeField = new JProductTypeField();
        panel2.add(productTypeField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        quantityLabel = new MgLabel();
        quantityLabel.setText("Quantity:");
        quantityLabel.setZz_i18n("ProductsEditForm.QuantityLabel");
        panel2.add(quantityLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        quantityField = new MgQuantityField();
        quantityField.setColumns(5);
        quantityField.setMaxNumberOfFractionDigits(4);
        panel2.add(quantityField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel physicalInventoryLabel = new MgLabel();
        physicalInventoryLabel.setText("Physical inventory:");
        physicalInventoryLabel.setZz_i18n("ProductsEditForm.PhysicalInventoryLabel");
        stockPanel.add(physicalInventoryLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weighingInventoryPanel = new JPanel();
        weighingInventoryPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        stockPanel.add(weighingInventoryPanel, new GridConstraints(6, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        isWeighedAtInventoryCheckBox = new MgCheckBox();
        isWeighedAtInventoryCheckBox.setText("Is weighted at inventory");
        isWeighedAtInventoryCheckBox.setZz_i18n("ProductsEditForm.IsWeightedCheckBoxLabel");
        weighingInventoryPanel.add(isWeighedAtInventoryCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 3, -1));
        weighingInventoryPanel.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel packagingWeightLabel = new MgLabel();
        packagingWeightLabel.setText("Packaging weight:");
        packagingWeightLabel.setZz_i18n("ProductsEditForm.PackagingWeightLabel");
        panel3.add(packagingWeightLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        packagingWeightField = new MgDecimalField();
        packagingWeightField.setColumns(6);
        panel3.add(packagingWeightField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel packagingWeightUnitLabel = new MgLabel();
        packagingWeightUnitLabel.setText("g");
        panel3.add(packagingWeightUnitLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        packagingWeightMeasurementHistoryButton = new MgButton();
        packagingWeightMeasurementHistoryButton.setText("Measurement history");
        packagingWeightMeasurementHistoryButton.setZz_i18n("ProductTypesForm.MeasurementHistoryButton");
        panel3.add(packagingWeightMeasurementHistoryButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel addOnNameLabel = new MgLabel();
        addOnNameLabel.setText("Add-on name:");
        addOnNameLabel.setZz_i18n("ProductsEditForm.AddOnNameLabel");
        panel3.add(addOnNameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel addOnWeightLabel = new MgLabel();
        addOnWeightLabel.setText("Add-on weight:");
        addOnWeightLabel.setZz_i18n("ProductsEditForm.AddOnWeightLabel");
        panel3.add(addOnWeightLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addOnWeightField = new MgDecimalField();
        addOnWeightField.setColumns(6);
        panel3.add(addOnWeightField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel addOnWeightUnitLabel = new MgLabel();
        addOnWeightUnitLabel.setText("g");
        panel3.add(addOnWeightUnitLabel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addOnNameField = new MgTextField();
        addOnNameField.setColumns(6);
        panel3.add(addOnNameField, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        byIncludedProductsRadioButton = new MgRadioButton();
        byIncludedProductsRadioButton.setText("Inventory by included products");
        byIncludedProductsRadioButton.setZz_i18n("ProductsEditForm.NventoryByIncludedProductsRadioButton");
        stockPanel.add(byIncludedProductsRadioButton, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel inventoryLabel = new MgLabel();
        inventoryLabel.setText("Inventory:");
        inventoryLabel.setZz_i18n("ProductsEditForm.InventoryLabel");
        stockPanel.add(inventoryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        criticalQuantityLabel = new MgLabel();
        criticalQuantityLabel.setText("Critical stock:");
        criticalQuantityLabel.setZz_i18n("ProductsEditForm.CriticalQuantityLabel");
        stockPanel.add(criticalQuantityLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        stockPanel.add(panel4, new GridConstraints(7, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        optimalQuantityLabel = new MgLabel();
        optimalQuantityLabel.setText("Optimal stock:");
        optimalQuantityLabel.setZz_i18n("ProductsEditForm.OptimalQuantityLabel");
        panel4.add(optimalQuantityLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        optimalQuantityAmountPlaceHolder = new JLabel();
        optimalQuantityAmountPlaceHolder.setBackground(Color.yellow);
        optimalQuantityAmountPlaceHolder.setHorizontalAlignment(0);
        optimalQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
        optimalQuantityAmountPlaceHolder.setOpaque(true);
        optimalQuantityAmountPlaceHolder.setText("optimalQuantityAmountPlaceHolder");
        panel4.add(optimalQuantityAmountPlaceHolder, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maximumQuantityLabel = new MgLabel();
        maximumQuantityLabel.setText("Maximum stock:");
        maximumQuantityLabel.setZz_i18n("ProductsEditForm.MaximumQuantityLabel");
        panel4.add(maximumQuantityLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maximumQuantityAmountPlaceHolder = new JLabel();
        maximumQuantityAmountPlaceHolder.setBackground(Color.yellow);
        maximumQuantityAmountPlaceHolder.setHorizontalAlignment(0);
        maximumQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
        maximumQuantityAmountPlaceHolder.setOpaque(true);
        maximumQuantityAmountPlaceHolder.setText("maximumQuantityAmountPlaceHolder");
        panel4.add(maximumQuantityAmountPlaceHolder, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        criticalQuantityAmountPlaceHolder = new JLabel();
        criticalQuantityAmountPlaceHolder.setBackground(Color.yellow);
        criticalQuantityAmountPlaceHolder.setHorizontalAlignment(0);
        criticalQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
        criticalQuantityAmountPlaceHolder.setOpaque(true);
        criticalQuantityAmountPlaceHolder.setText("criticalQuantityAmountPlaceHolder");
        panel4.add(criticalQuantityAmountPlaceHolder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        noInventoryRadioButton = new MgRadioButton();
        // Only this radio button gets an action command, and MyActionListener does not read it.
        noInventoryRadioButton.setActionCommand("NoInventory");
        noInventoryRadioButton.setText("No inventory");
        noInventoryRadioButton.setZz_i18n("ProductsEditForm.NoInventoryRadioButton");
        stockPanel.add(noInventoryRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel purchasePriceLabel = new MgLabel();
        purchasePriceLabel.setText("Purchase price:");
        purchasePriceLabel.setZz_i18n("ProductsEditForm.PurchasePriceLabel");
        stockPanel.add(purchasePriceLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        stockPanel.add(panel5, new GridConstraints(0, 3, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel purchasePriceExplanationLabel = new MgLabel();
        purchasePriceExplanationLabel.setFont(new Font(purchasePriceExplanationLabel.getFont().getName(), purchasePriceExplanationLabel.getFont().getStyle(), 10));
        purchasePriceExplanationLabel.setText("(is calculated automatically when entering receipt document)");
        purchasePriceExplanationLabel.setZz_i18n("ProductsEditForm.PurchasePriceExplanationLabel");
        panel5.add(purchasePriceExplanationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchasePriceMoneyField = new JMoneyField();
        panel5.add(purchasePriceMoneyField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        byProductRadioButton = new MgRadioButton();
        byProductRadioButton.setText("Inventory by product");
        byProductRadioButton.setZz_i18n("ProductsEditForm.InventoryByProductRadioButton");
        stockPanel.add(byProductRadioButton, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryManagementHistoryButton = new MgButton();
        inventoryManagementHistoryButton.setText("Inventory settings history");
        inventoryManagementHistoryButton.setZz_i18n("ProductTypesForm.InventorySetingsHistoryButton");
        stockPanel.add(inventoryManagementHistoryButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The remaining tab panels are added in this order; the constructor may remove the
        // components, nutrition, custom properties and membership rule set tabs afterwards.
        packageTypeComponentsTab = new JPanel();
        packageTypeComponentsTab.setLayout(new BorderLayout(0, 0));
        tabPane.addTab("Components", packageTypeComponentsTab);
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
        productTypeNameLabel = new MgLabel();
        productTypeNameLabel.setText("Name:");
        productTypeNameLabel.setZz_i18n("ProductsEditForm.NameLabel");
        mainPanel.add(productTypeNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionLabelPanel = new JPanel();
        descriptionLabelPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        mainPanel.add(descriptionLabelPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        descriptionLabel.setZz_i18n("ProductsEditForm.DescriptionLabel");
        descriptionLabelPanel.add(descriptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel descriptionExplanationLabel = new MgLabel();
        descriptionExplanationLabel.setFont(new Font(descriptionExplanationLabel.getFont().getName(), descriptionExplanationLabel.getFont().getStyle(), 9));
        descriptionExplanationLabel.setText("(visible on receipt)");
        descriptionExplanationLabel.setVerticalAlignment(1);
        descriptionExplanationLabel.setZz_i18n("ProductsEditForm.DescriptionExplanationLabel");
        descriptionLabelPanel.add(descriptionExplanationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionScrollPane = new JScrollPane();
        mainPanel.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        productTypeNamePlaceHolder = new JLabel();
        productTypeNamePlaceHolder.setBackground(Color.yellow);
        productTypeNamePlaceHolder.setHorizontalAlignment(0);
        productTypeNamePlaceHolder.setHorizontalTextPosition(0);
        productTypeNamePlaceHolder.setOpaque(true);
        productTypeNamePlaceHolder.setText("productTypeNamePlaceHolder");
        mainPanel.add(productTypeNamePlaceHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        codeLabel.setZz_i18n("ProductsEditForm.CodeLabel");
        mainPanel.add(codeLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeTextField = new MgTextField();
        codeTextField.setColumns(10);
        mainPanel.add(codeTextField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // A fixed 5-pixel vertical gap between the description row and the tab pane.
        mainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 5), null, 0, false));
        salePurchaseLabel.setLabelFor(soldCheckBox);
        packagingWeightLabel.setLabelFor(packagingWeightField);
        packagingWeightUnitLabel.setLabelFor(packagingWeightField);
        addOnNameLabel.setLabelFor(addOnNameField);
        addOnWeightLabel.setLabelFor(addOnWeightField);
        addOnWeightUnitLabel.setLabelFor(addOnWeightField);
        descriptionLabel.setLabelFor(descriptionTextArea);
        codeLabel.setLabelFor(codeTextField);
        final ButtonGroup buttonGroup;
        // Grouping the four radio buttons means selecting one deselects the others, which is why
        // the item listener only acts on SELECTED.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(noInventoryRadioButton);
        buttonGroup.add(byProductRadioButton);
        buttonGroup.add(byIncludedProductsRadioButton);
        buttonGroup.add(byOtherProductRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Hands out the root panel built by $$$setupUI$$$.
        return mainPanel;
    }

    /**
     * Pairs a product type with one bill of material so that two inventory setups can be compared
     * as maps of inventory product to quantity per unit.
     */
    private static class InventoryKeepingData {
        private ProductType productType;
        private BillOfMaterial billOfMaterial;

        private InventoryKeepingData(ProductType productType, BillOfMaterial billOfMaterial) {
            this.productType = productType;
            this.billOfMaterial = billOfMaterial;
        }

        /**
         * The method comes from the product type, not from the bill of material. No inventory
         * gives an empty map, by product gives the product itself with 1, and included products
         * gives the bill's component map; any other method throws.
         */
        public Map<ProductType, BigDecimal> getInventoryComponentMap() {
            switch (productType.getInventoryKeepingMethod()) {
                case NO_INVENTORY:
                    return Collections.emptyMap();
                case INVENTORY_BY_PRODUCT_TYPE:
                    return Collections.singletonMap(productType, BigDecimal.ONE);
                case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
                    return convertQuantitiesToBigDecimals(billOfMaterial.getInventoryComponentMap());
                default:
                    throw new IllegalArgumentException("Unknown inventory keeping method: " + productType.getInventoryKeepingMethod());
            }
        }

        /**
         * Keeps only the amount of each Quantity, dropping the metric, so
         * getInventoryProductsThatDiffer can compare plain numbers.
         */
        private static Map<ProductType, BigDecimal> convertQuantitiesToBigDecimals(Map<ProductType, Quantity> inventoryProductMap) {
            Map<ProductType, BigDecimal> map = new HashMap<>();
            for (Map.Entry<ProductType, Quantity> entry : inventoryProductMap.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getAmount());
            }
            return map;
        }
    }
}
