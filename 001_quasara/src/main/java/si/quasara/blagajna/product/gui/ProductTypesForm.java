/*
 * Shows product types in a filterable Swing table with an edit form, delete handling and bulk
 * actions. The columns depend on global, organization-unit, workstation and current-user settings.
 * Each bulk change loads the selected rows into a new Hibernate session, changes those copies
 * inside a transaction and commits, then makes the same change on the table's own row objects so
 * the display matches without a new search. The join actions merge product types into one kept
 * product type and remove the merged rows from the table model. Product library dialogs are cached
 * per catalog and price list pair, so opening the same pair again raises the existing window.
 * Which actions appear depends on the editing flag, on whether the current user is hardcoded, and
 * on global settings read once in the constructor.
 */
package si.quasara.blagajna.product.gui;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.sf.jasperreports.engine.JRException;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.EditMultipleRecordsAction;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.PurchasePackagingLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.library.CatalogAndPriceListSelectionForm;
import si.quasara.blagajna.product.library.ProductLibraryForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.gui.StringCollectionTableCellRenderer;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.StringUtils;

/**
 * GUI component for purchasing products.
 */
public class ProductTypesForm extends JTableAndEditForm<ProductTypeForm, ProductType> implements BigForm {

    /**
     * Product library dialogs keyed by catalog and price list. When a pair is opened again and its
     * dialog is no longer visible, the entry is overwritten with a new dialog. No code here
     * removes entries.
     */
    private Map<Pair<Catalog, PriceList>, MgDialog> productLibraryDialogs = new HashMap<>();

    /**
     * Default screen: no physical-inventory restriction, an empty role set, and both adding and
     * editing enabled.
     */
    public ProductTypesForm() {
        this(false, Collections.<ProductRole>emptySet(), true, true);
    }

    public ProductTypesForm(boolean showOnlyProductsIncludedInPhysicalInventories, Set<ProductRole> productRoles,
                            boolean enableAdding, boolean enableEditing) {
        // The filter form receives the inventory and role restrictions. getProductTypesFilterForm
        // later casts the filter back to ProductTypesFilterForm, so it must stay of that class.
        super(I18n.i18n("ProductTypesForm.Title", "Purchasing products"),
                new JSuperTable(getTableColumnProviders()),
                new ProductTypesFilterForm(showOnlyProductsIncludedInPhysicalInventories, productRoles),
                enableAdding, enableAdding, enableEditing, enableEditing);

        // Sets the table to show fifteen visible rows and gives the table component a fixed name.
        getSuperTable().getTable().setVisibleRowCount(15);
        getSuperTable().getTable().setName("ProductTypesFormTable");

        // Row actions are added only when editing is enabled. Hardcoded users get the dialog join,
        // the immediate join, the bulk-change menu and add-from-library. Other users get only the
        // immediate join, and only when the default party passes its check.
        if (enableEditing) {
            if (User.currentUser().isHardcoded()) {
                getSuperTable().addRowAction(new JoinProductTypesAction());
                getSuperTable().addRowAction(new MgJoinProductTypesAction());

                // The bulk-change menu holds nine entries: two type conversions, metric, group,
                // four yes/no flags and the purchase tax rate. Each entry works on the rows
                // currently selected in the table.
                EditMultipleProductsAction editMultipleProductsAction = new EditMultipleProductsAction();
                editMultipleProductsAction.addAction(new ChangeTypeAction(ProductTypeType.PRODUCT));
                editMultipleProductsAction.addAction(new ChangeTypeAction(ProductTypeType.SERVICE));
                editMultipleProductsAction.addAction(new ChangeMetricAction());
                editMultipleProductsAction.addAction(new ChangeGroupAction());
                editMultipleProductsAction.addAction(new ChangeIsIncludedInInventoryRevisionAction());
                editMultipleProductsAction.addAction(new ChangeIsInventoryByWeighingAction());
                editMultipleProductsAction.addAction(new ChangeIsPurchasingAction());
                editMultipleProductsAction.addAction(new ChangeIsSellingAction());
                editMultipleProductsAction.addAction(new ChangeInputTaxTypeAction());
                getSuperTable().addRowAction(editMultipleProductsAction);

                getSuperTable().addRowAction(new AddProductTypesFromLibraryAction());
            } else if (Party.defaultParty().isFerlinc()) {
                getSuperTable().addRowAction(new MgJoinProductTypesAction());
            }
        }

        // Table actions come from global settings. The bill of materials needs the package-type
        // option. The barcode tool also requires a hardcoded user.
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        if (globalSettings.isPackageTypeOptionVisible()) {
            getSuperTable().addTableAction(new BillOfMaterialAction());
        }

        if (User.currentUser().isHardcoded() && globalSettings.isBarcodeOnProductTypeOptionVisible()) {
            getSuperTable().addTableAction(new BarcodeToolAction());
        }
        setPrivileges(Privilege.EDIT_PRODUCT_TYPE);
        // Must run after the actions are added; it only toggles the navigation panel.
        setHardcodedUserVisibility();
    }

    private void setHardcodedUserVisibility() {
        // The navigation panel is shown only to hardcoded users.
        setNavigationPanelVisible(User.currentUser().isHardcoded());
    }

    @Override
    public void handleEdit(ProductType selectedProductType) {
        // Reloads the row in a short-lived session to read its current state. A null result means
        // the product type no longer exists, so the list is searched again instead of opening an
        // editor.
        Session session = HibernateUtils.createSession();
        try {
            ProductType productType = HibernateUtils.loadInSession(session, selectedProductType);
            if (productType == null) {
                doSearch();
                return;
            }
            // Such products are edited through the form of their catalog product
            if (productType.isEditableOnlyThroughCatalogProduct()) {
                // The catalog product's own form edits the record. When it saves, performUpdate
                // refreshes this table's row from the catalog product's product type; cancelling
                // changes nothing.
                CatalogProductForm.showStandaloneEditForm(this, productType.getFirstCatalogProduct(), new StandaloneEditFormListener<CatalogProduct>() {
                    @Override
                    public void formDataModified(CatalogProduct catalogProduct) {
                        performUpdate(catalogProduct.getProductType());
                    }

                    @Override
                    public void formCancelled() {
                    }
                });
                return;
            }
        }
        finally {
            // The session is closed before super.handleEdit runs, so the normal edit path does not
            // use it.
            session.close();
        }

        super.handleEdit(selectedProductType);
    }

    private void showSelectionAndProductLibrary() {
        Catalog catalog = null;
        List<Catalog> catalogs = CatalogDAO.getInstance(getListSession()).findAll();

        // Counts catalogs not marked deleted and keeps the last one seen. That kept catalog only
        // matters when the count is exactly one, because then it is the only candidate.
        int nondeletedCatalogs = 0;
        for (Catalog c : catalogs) {
            if (!c.isDeleted()) {
                nondeletedCatalogs++;
                catalog = c;
            }
        }

        // With no live catalog there is nothing to open, so the user gets a business error.
        if (nondeletedCatalogs == 0)
            throw new BusinessException(I18n.i18n("ProductLibraryForm.CatalogNotFound", "No catalogs were found. Please add a catalog."));

        // A single live catalog without price lists cannot supply a price list, so this is also a
        // business error.
        if (nondeletedCatalogs == 1 && catalog.getPriceLists().isEmpty())
            throw new BusinessException(I18n.i18n("ProductLibraryForm.PriceListNotFound", "No price lists were found. Please add a price list."));

        // A single live catalog with one price list skips the selection dialog. For example,
        // catalogs A (deleted) and B with one price list P open the library for B and P directly.
        // Two live catalogs, or one catalog with two price lists, show the selection dialog
        // instead.
        if (nondeletedCatalogs == 1 && catalog.getPriceLists().size() == 1) {
            PriceList priceList = catalog.getPriceLists().get(0);
            showProductLibrary(catalog, priceList);
        } else {
            final CatalogAndPriceListSelectionForm form = new CatalogAndPriceListSelectionForm();
            final MgDialog dialog = new MgDialog(this, I18n.i18n("ProductLibraryForm.CatalogAndPriceListSelectionDialog.Title", "Select catalog and price list"), form);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog closes before the answer is checked, so a missing price list
                    // raises its error after the dialog is gone. Any command other than OK just
                    // closes it.
                    dialog.setVisible(false);
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        if (form.getPriceList() == null)
                            throw new BusinessException(I18n.i18n("ProductLibraryForm.PriceListNotFound"));
                        showProductLibrary(form.getCatalog(), form.getPriceList());
                    }
                }
            });
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    private void showProductLibrary(Catalog catalog, PriceList priceList) {
        Pair<Catalog, PriceList> pair = new Pair<>(catalog, priceList);
        // A cached dialog that is still visible is only brought to the front. A disposed or
        // never-shown entry is replaced by a newly built dialog under the same key.
        MgDialog productLibraryDialog = productLibraryDialogs.get(pair);
        if (productLibraryDialog != null && productLibraryDialog.isVisible())
            productLibraryDialog.toFront();
        else {
            productLibraryDialog = createProductLibraryDialog(catalog, priceList);
            productLibraryDialogs.put(pair, productLibraryDialog);
            productLibraryDialog.pack();
            productLibraryDialog.setVisible(true);
        }
    }

    @NotNull
    private MgDialog createProductLibraryDialog(Catalog catalog, PriceList priceList) {
        // The library form gets this form as its third argument and a fixed preferred size of 750
        // by 550. The dialog is built with false as its flag, unlike the join and bill-of-material
        // dialogs below.
        ProductLibraryForm productLibraryForm = new ProductLibraryForm(catalog, priceList, this);
        productLibraryForm.setPreferredSize(new Dimension(750, 550));
        final MgDialog productLibraryDialog = new MgDialog(this, I18n.i18n("ProductTypesForm.ProductLibraryDialog.Title", "Product library"), false, productLibraryForm);
        productLibraryDialog.setResizable(true);

        // Both window closing and the form's close button dispose the dialog. Disposing hides it,
        // so isVisible turns false and the next showProductLibrary call builds a fresh dialog.
        productLibraryDialog.addDialogListener(new MgDialogAdapter() {
            @Override
            public void dialogClosing(MgDialogEvent event) {
                productLibraryDialog.dispose();
            }

            @Override
            public void dialogClosed(MgDialogEvent event) {
            }
        });

        productLibraryForm.getCloseButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                productLibraryDialog.dispose();
            }
        });
        return productLibraryDialog;
    }

    @Override
    protected ProductTypeForm createEditForm() {
        // New and edited product types are limited to the roles the filter form was built with.
        return new ProductTypeForm(getProductTypesFilterForm().getProductRoles());
    }


    private ProductTypesFilterForm getProductTypesFilterForm() {
        // The cast holds because the constructor always passes a ProductTypesFilterForm as the
        // filter.
        return (ProductTypesFilterForm) getFilter();
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        ProductType productType = (ProductType) deletable;
        // Aborts without changing anything if the product type itself cannot be deleted.
        if (!ProductFormUtils.isProductTypeDeletable(productType, getListSession(), this)) return false;
        List<Deletable> purchasePackagingProductTypes = new ArrayList<>();
        // Every product type used in this product's purchase packaging must also be deletable. One
        // refusal aborts the whole delete before any catalog product is touched.
        for (PurchasePackagingLine purchasePackagingLine : ProductFormUtils.getPurchasePackaging(productType, getListSession())) {
            if (!ProductFormUtils.isProductTypeDeletable(purchasePackagingLine.getProductType(), getListSession(), this)) return false;
            purchasePackagingProductTypes.add(purchasePackagingLine.getProductType());
        }
        // Only after all checks pass are the live catalog products of this type marked deleted.
        // The superclass overload then receives the packaging product types as extra records to
        // delete.
        for (CatalogProduct catalogProduct : productType.getNotDeletedCatalogProducts())
            catalogProduct.setDeleted(true);
        return super.performDelete(deletable, isHardDelete, purchasePackagingProductTypes);
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        Workstation workstation = Workstation.currentWorkstation();

        GlobalSettings settings = GlobalSettings.getInstance();
        boolean weighingInventoryEnabled = settings.isWeighingInventoryEnabled();

        // Product library mode is detected from a prefix of the configured database name. Together
        // with weighing inventory, it enables the two last-measurement columns.
        boolean isProductLibrary = Configuration.getProperty("database.name").startsWith("advantik_knjiznica_artiklov");

        // Each conditional column is written as a null entry when its setting is off or the user
        // is not hardcoded. Several always-present columns start hidden through
        // makeInvisibleByDefault.
        List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
            codeColumnProvider(),
            new PropertyPathTableColumnProvider("productName", I18n.i18n("ProductListForm.NameColumn", "Product name"), String.class, "name"),
            User.currentUser().isHardcoded() ? new PropertyPathTableColumnProvider("productId", I18n.i18n("ProductListForm.IdColumn", "Product id"), Long.class, "id") : null,
            User.currentUser().isHardcoded() ? new PropertyPathTableColumnProvider("productIsSelling", I18n.i18n("ProductListForm.IsSellingColumn", "Product is selling"), Boolean.class, "selling") : null,
            User.currentUser().isHardcoded() ? new PropertyPathTableColumnProvider("productIsPurchasing", I18n.i18n("ProductListForm.IsPurchasingColumn", "Product is purchasing"), Boolean.class, "purchasing") : null,
            new PropertyPathTableColumnProvider("metric", I18n.i18n("ProductListForm.MetricsColumn", "Metric"), String.class, "metric.code"),
            OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH) ?
                new PropertyPathTableColumnProvider("type", I18n.i18n("ProductTypesForm.TypeColumn", "Type"), Localized.class, "type") : null,
            new PropertyPathTableColumnProvider("inputTaxRate", I18n.i18n("ProductListForm.InputTaxRateColumn", "Input Tax Rate"), TaxType.class, "inputTaxType"),
            settings.isBarcodeOnProductTypeOptionVisible() ?
                new PropertyPathTableColumnProvider("barcode", I18n.i18n("ProductListForm.BarcodeColumn", "Barcode"), String.class, "barcode") : null,
            settings.isBarcodeOnProductTypeOptionVisible()
                    ? new PropertyPathTableColumnProvider("additionalbarcodes", I18n.i18n("ProductListForm.AdditionalBarcodesColumn", "Additional barcodes"), String.class, "additionalBarcodes", new StringCollectionTableCellRenderer())
                    : null,
            new PropertyPathTableColumnProvider("inCatalog", I18n.i18n("ProductListForm.InCatalogColumn", "In Catalog"), Boolean.class, "inCatalog").makeInvisibleByDefault(),
            descriptionColumnProvider(),
            new PropertyPathTableColumnProvider("inventoryKeepingMethod", I18n.i18n("ProductListForm.ProductInventoryKeepingMethod", "Inventory keeping method"), String.class, "inventoryKeepingMethod").makeInvisibleByDefault(),
            settings.isUseProductTypesGroups() ? new PropertyPathTableColumnProvider("productTypeGroupName", I18n.i18n("ProductListForm.ProductTypeGroup", "Group"), String.class, "productTypeGroup.name") : null,
            new PropertyPathTableColumnProvider("includedInInventoryRevision", I18n.i18n("ProductListForm.IncludedInInventoryRevision", "Inventory revision"), String.class, "includedInInventoryRevision").makeInvisibleByDefault(),
            new PropertyPathTableColumnProvider("salesValue", I18n.i18n("ProductListForm.SalesValue", "Sales value"), Money.class, "salesValue").makeInvisibleByDefault(),
                weighingInventoryEnabled ? new PropertyPathTableColumnProvider("packagingWeight", I18n.i18n("ProductListForm.PackagingWeight", "Packaging weight"), BigDecimal.class, "packagingWeight", new PackagingWeightTableCellRenderer(), false) : null,
                new SellingTaxesColumnProvider(),
                weighingInventoryEnabled ? new PropertyPathTableColumnProvider("density", I18n.i18n("ProductListForm.Density", "Density/Item weight"), Quantity.class, "density", null, false) {
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        // Wraps the stored number in a quantity whose unit is grams per the
                        // product's metric code. For example, 250 with metric code kg gives a
                        // quantity of 250 with unit g/kg. A null amount leaves the cell empty.
                        ProductType productType = (ProductType) object;
                        BigDecimal amount = (BigDecimal)super.getData(rowIndex, object);
                        return amount == null ? null : new Quantity(amount, new Metric("g/"+productType.getMetric().getCode(), "g/"+productType.getMetric().getCode(), ""));
                    }
                }
                : null,
                isProductLibrary && weighingInventoryEnabled ? new PropertyPathTableColumnProvider("lastMeasurementDate", I18n.i18n("ProductListForm.LastMeasurementDate", "Last measurement date"), Date.class, "lastMeasurementDate", null, false) {
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        // Reads the date from the last measurement, or null when the product type
                        // has none.
                        ProductType productType = (ProductType) object;
                        Measurement lastMeasurement = productType.getLastMeasurement();
                        return lastMeasurement == null ? null : productType.getLastMeasurement().getDate();
                    }
                }:null,
                isProductLibrary && weighingInventoryEnabled ? new PropertyPathTableColumnProvider("lastMeasurementUser", I18n.i18n("ProductListForm.LastMeasurementUser", "Last measurement user"), String.class, "lastMeasurementUser", null, false) {
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        // Reads who last modified the last measurement, or null when there is
                        // none.
                        ProductType productType = (ProductType) object;
                        Measurement lastMeasurement = productType.getLastMeasurement();
                        return lastMeasurement == null ? null : productType.getLastMeasurement().getLastModifiedBy();
                    }
                }:null,
                 weighingInventoryEnabled ? new PropertyPathTableColumnProvider("inventoryByWeighing", I18n.i18n("ProductListForm.IsInventoryByWeighing", "Inventory by weighing"), Boolean.class, "inventoryByWeighing").makeInvisibleByDefault(): null,
                isDeletedColumnProvider(false)
        ));

        // Appended after the fixed columns, and only on workstations that generate the product
        // type library.
        if (workstation.isGenerateProductTypeLibrary()) {
            list.add(new PropertyPathTableColumnProvider("current", I18n.i18n("ProductTypesForm.IsCurrent", "Is current"), Boolean.class, "current"));
        }

        // Adds one bookkeeping plan column per document type, but only when bookkeeping is
        // enabled. The last-modified columns always come last.
        if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
            list.addAll(getProductTypePlanDocumentTypesColumnProviders());
        }
        LastModifiedColumns.addTo(list);

        return list;
    }

    private static PropertyPathTableColumnProvider descriptionColumnProvider() {
        // Returns null, so no description column appears, unless the description option is visible
        // in global settings.
        return GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible() ? new PropertyPathTableColumnProvider("description",
                I18n.i18n("ProductListForm.ProductDescriptionColumn", "Description"), String.class, "description") : null;
    }

    private static PropertyPathTableColumnProvider codeColumnProvider() {
        // Follows the edit form: the code column exists only when the form shows a code field.
        boolean isCodeEnabled = ProductTypeForm.isCodeFieldVisible();
        return isCodeEnabled ? new PropertyPathTableColumnProvider("code", I18n.i18n("ProductTypesForm.CodeColumn", "Code"), String.class, "code", false) : null;
    }

    /**
     * Returns null for users who are not hardcoded. The parameter sets whether the column starts
     * visible.
     */
    protected static PropertyPathTableColumnProvider isDeletedColumnProvider(boolean visibleDefault) {
        if (!User.currentUser().isHardcoded()) {
            return null;
        } else {
            return new PropertyPathTableColumnProvider("deleted", I18n.i18n("OrganizationsForm.isDeletedColumn", "Is deleted"), String.class, "deleted", visibleDefault);
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are stored in the inherited listenerList under the ActionListener type.
        // removeActionListener below removes them from that same list.
        listenerList.add(ActionListener.class, actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public ProductType getSelectedProductType() {
        // Reloads the selected row into the list session, so callers get an entity attached to
        // that session rather than the table's own object.
        return HibernateUtils.loadInSession(getListSession(), (ProductType) superTable.getSelectedObject());
    }


    /**
     * Builds one column per plan document type. The column name is the document type's toString,
     * and the title is "Plan: " followed by its localized name. Each column reads its value from
     * BookKeepingAccountTableColumnProvider.getData.
     */
    private static Collection<BookKeepingAccountTableColumnProvider> getProductTypePlanDocumentTypesColumnProviders() {
        Collection<BookKeepingAccountTableColumnProvider> list = new ArrayList<>();
        List<DocumentType> documentTypes = new ArrayList<>(ProductType.getBookKeepingPlanDocumentTypes());
        for (DocumentType documentType : documentTypes)
            list.add(new BookKeepingAccountTableColumnProvider(documentType.toString(),
                    I18n.i18n("ProductTypesForm.Plan", "Plan: {0}", documentType.toLocalizedString())));
        return list;
    }

    /**
     * Linear scan that returns true at the first product type of the given kind. An empty list
     * gives false.
     */
    private boolean contains(List<ProductType> productTypes, ProductTypeType type) {
        for (ProductType productType : productTypes) {
            if (productType.getType() == type)
                return true;
        }
        return false;
    }

    /**
     * The offered metrics are filtered by the two kind flags through findByType. Callers treat a
     * null result as no choice and stop.
     */
    private Metric showMetricSelector(boolean showProductMetrics, boolean showServiceMetrics) {
        return MgOptionPane.showComboBoxDialog(this,
                I18n.i18n("ChangeMetricAction.SelectMetric", "Select metric"),
                I18n.i18n("ProductTypesForm.EditMultipleRecords.Title", "Change multiple products"),
                MetricDAO.getInstance(getListSession()).findByType(showProductMetrics, showServiceMetrics),
                null, MgListCellRenderer.<Metric>createCodeRenderer());
    }

    /**
     * The changer runs first on the session copies inside the transaction, so the commit persists
     * their changes. It then runs on the table's row objects, which are not in this session, so
     * the visible rows match without reloading. updateObjects repaints those rows.
     */
    private void changeProductTypes(Session session, Collection<ProductType> selectedObjects, List<ProductType> productTypes, Changer changer) {
        Transaction tx = session.beginTransaction();
        for (ProductType productType : productTypes) {
            changer.invoke(productType);
        }
        tx.commit();
        for (ProductType productType : selectedObjects) {
            changer.invoke(productType);
        }
        superTable.updateObjects(selectedObjects);
    }
    
    /**
     * Offers exactly two choices, NO_INVENTORY and INVENTORY_BY_PRODUCT_TYPE, with localized
     * labels.
     */
    private InventoryKeepingMethod showInventoryKeepingMethodSelector() {
        return MgOptionPane.<InventoryKeepingMethod>showComboBoxDialog(this,
                    I18n.i18n("ChangeInventoryKeepingMethodAction.SelectMethod", "Select inventory-keeping method"),
                    I18n.i18n("ProductTypesForm.EditMultipleRecords.Title", "Change multiple products"),
                    Arrays.asList(InventoryKeepingMethod.NO_INVENTORY, InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE),
                    null, MgListCellRenderer.<InventoryKeepingMethod>createLocalizedRenderer());
    }

    private ProductTypeGroup showGroupsSelector() {
        // Lists every product type group found through the list session, rendered by name.
        return MgOptionPane.<ProductTypeGroup>showComboBoxDialog(this,
                I18n.i18n("ChangeProductTypeGroupAction.SelectGroup", "Select group"),
                I18n.i18n("ProductTypesForm.EditMultipleRecords.Title", "Change multiple products"),
                ProductTypeGroupDAO.getInstance(getListSession()).findAll(),
                null,
                MgListCellRenderer.<ProductTypeGroup>createNameRenderer());
    }

    /**
     * Sets one chosen group on all selected product types.
     */
    private class ChangeGroupAction extends MgAction {
        private ChangeGroupAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeGroupAction", "Change group"));
        }

        @Override
        public void performAction(ActionEvent e) {
            Session session = HibernateUtils.createSession();
            try {
                // The table objects are kept as they are, and session copies are loaded for the
                // write. The selector appears after loading; a null group leaves everything
                // unchanged.
                Collection<ProductType> selectedObjects = (Collection<ProductType>) getSuperTable().getSelectedObjects();
                List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedObjects);
                ProductTypeGroup group = showGroupsSelector();
                if (group != null) {
                    changeProductTypes(session, selectedObjects, productTypes, new GroupChanger(group));
                }
            } finally {
                session.close();
            }
        }
    }

    /**
     * Base for yes/no bulk changes. Subclasses supply the question and how the answer maps onto a
     * product, and may skip products their own rule excludes.
     */
    private abstract class BooleanChangeAction extends MgAction {
        public BooleanChangeAction(ActionI18n actionI18n) {
            super(ActionGroup.EDIT, actionI18n);
        }

        abstract String getDialogMessage();

        @Override
        public void performAction(ActionEvent e) {
            // YES maps to true and NO to false. CANCEL returns before any session is created.
            MgOptionPaneAnswer answer = showDialog();
            if (answer.equals(MgOptionPaneAnswer.CANCEL)) {
                return;
            }
            Collection<ProductType> selectedProducts = (Collection<ProductType>) getSuperTable().getSelectedObjects();
                Session session = HibernateUtils.createSession();
                try {
                // Each session copy is changed and saved explicitly inside one transaction. The
                // same change is then mirrored on the table's row objects after the commit.
                List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedProducts);
                    Transaction tx = session.beginTransaction();
                    for (ProductType product : productTypes) {
                        changeProduct(product, answer.equals(MgOptionPaneAnswer.YES));
                        product.save(session);
                    }
                    tx.commit();
                    for (ProductType product : selectedProducts) {
                        changeProduct(product, answer.equals(MgOptionPaneAnswer.YES));
                    }
                }
                finally {
                    session.close();
                }
        }

        abstract void changeProduct(ProductType productType, boolean newValue);

        MgOptionPaneAnswer showDialog() {
            // Offers a three-button yes, no and cancel question under a shared title.
            return MgOptionPane.showConfirmDialog(ProductTypesForm.this, getDialogMessage(),
                    I18n.i18n("ChangeIsIncludedInInventoryRevisionAction.Tile", "Change multiple products"),
                    MgOptionPane.OptionType.YES_NO_CANCEL_OPTION, MgOptionPane.MessageType.PLAIN_MESSAGE);
        }

    }

    /**
     * Bulk toggle of the selling flag, written inverted to match a question about marking products
     * not for sale.
     */
    private class ChangeIsSellingAction extends BooleanChangeAction {
        public ChangeIsSellingAction() {
            super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsSellingAction", "Change if selling"));
        }

        @Override
        void changeProduct(ProductType product, boolean newValue) {
            // Products that are in a catalog keep their selling flag. For the others, YES (true)
            // sets selling to false and NO sets it to true.
            if (!product.isInCatalog())
                product.setSelling(!newValue);
        }

        @Override
        String getDialogMessage() {
            return I18n.i18n("ChangeIsSellingAction.Message",
                    "Should selected products be marked not for sell?");
        }
    }

    /**
     * YES marks every selected product for purchase, NO clears the flag. No product is skipped.
     */
    private class ChangeIsPurchasingAction extends BooleanChangeAction {
        public ChangeIsPurchasingAction() {
            super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsPurchasingAction", "Change if purchasing"));
        }

        @Override
        void changeProduct(ProductType product, boolean newValue) {
            product.setPurchasing(newValue);
        }

        @Override
        String getDialogMessage() {
            return I18n.i18n("ChangeIsPurchasingAction.Message",
                    "Should selected products be marked for purchase?");
        }
    }
    
    /**
     * Sets or clears inventory by weighing on every selected product, with no exclusions.
     */
    private class ChangeIsInventoryByWeighingAction extends BooleanChangeAction {
        public ChangeIsInventoryByWeighingAction() {
            super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsInventoryByWeighingAction", "Change inventory by weighing"));
        }

        @Override
        String getDialogMessage() {
            return I18n.i18n("ChangeIsInventoryByWeighingAction.Message",
                  "Should for selected products set inventory by weighing?");
        }
        
        @Override
        void changeProduct(ProductType product, boolean newValue) {
            product.setInventoryByWeighing(newValue);
        }
    }

    /**
     * Sets or clears inclusion in inventory revision on selected products.
     */
    private class ChangeIsIncludedInInventoryRevisionAction extends BooleanChangeAction {
        public ChangeIsIncludedInInventoryRevisionAction() {
            super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsIncludedInInventoryRevisionAction", "Change inventory revision inclusion"));
        }

        @Override
        String getDialogMessage() {
            return I18n.i18n("ChangeIsIncludedInInventoryRevisionAction.Message",
                    "Should selected products be included in inventory revision?");
        }
        
        @Override
        void changeProduct(ProductType product, boolean newValue) {
            // Products kept with NO_INVENTORY are skipped, so their flag never changes here.
            if (!product.getInventoryKeepingMethod().equals(InventoryKeepingMethod.NO_INVENTORY)) {
                product.setIncludedInInventoryRevision(newValue);
            }
        }
    }
    
    private class ChangeInventoryKeepingMethodAction extends MgAction {
        private ChangeInventoryKeepingMethodAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeInventoryKeepingMethodAction", "Change inventory-keeping method"));
        }

        @Override
        public void performAction(ActionEvent e) {
            throw new UnsupportedOperationException("Not implemented. Must reimplement!");
        }
    }

    /**
     * Changer that sets the purchase tax type captured at construction.
     */
    private class InputTaxTypeChanger implements Changer {
        private TaxType newTaxType;

        public InputTaxTypeChanger(TaxType newTaxType) {
            this.newTaxType = newTaxType;
        }


        @Override
        public void invoke(ProductType productType) {
            // Only purchasing products get the new tax type; the others keep theirs.
            if (productType.isPurchasing()) {
                productType.setInputTaxType(newTaxType);
            }
        }
    }

    private class ChangeInputTaxTypeAction extends MgAction {
        private ChangeInputTaxTypeAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeInputTaxTypeAction", "Change purchase VAT"));
        }

        @Override
        public void performAction(ActionEvent e) {
            Session session = HibernateUtils.createSession();
            // The tax type dialog, limited to purchasing tax types, is shown before the selected
            // rows are loaded. Its result is captured in the changer.
            TaxType newTaxType = showTaxTypeSelectionDialog(session);
            Changer changer = new InputTaxTypeChanger(newTaxType);
            try {
                Collection<ProductType> selectedObjects = (Collection<ProductType>) getSuperTable().getSelectedObjects();
                List<ProductType> products = HibernateUtils.loadInSession(session, selectedObjects);
                changeProductTypes(session, selectedObjects, products, changer);
                superTable.updateObjects(selectedObjects);
            } finally {
                session.close();
            }
        }

        private TaxType showTaxTypeSelectionDialog(Session session) {
            // Offers only the tax types the DAO returns from findPurchasing.
            List<TaxType> availableTaxTypes = TaxTypeDAO.getInstance(session).findPurchasing();
            return MgOptionPane.showTaxTypeInputDialog(ProductTypesForm.this,
                    I18n.i18n("ProductTypesForm.EditMultipleRecords.SelectTaxTypeDialog.Content",
                            "Choose new input VAT rate that will be set on selected products."),
                    I18n.i18n("ProductTypesForm.EditMultipleRecords.SelectTaxTypeDialog.Title",
                            "Input VAT"),
                    availableTaxTypes);
        }
    }

    private class ChangeMetricAction extends MgAction {

        private ChangeMetricAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeMetricAction", "Change metric"));
        }

        @Override
        public void performAction(ActionEvent e) {
            Session session = HibernateUtils.createSession();
            try {
                Collection<ProductType> selectedObjects = (Collection<ProductType>) getSuperTable().getSelectedObjects();
                List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedObjects);
                // A selection that mixes products and services is rejected, because the metric
                // list is filtered by kind. For example, two products with one service raise the
                // error; two services alone show only service metrics.
                boolean containsProducts = contains(productTypes, ProductTypeType.PRODUCT);
                boolean containsServices = contains(productTypes, ProductTypeType.SERVICE);
                if (containsProducts && containsServices) {
                    throw new UserException(I18n.i18n("ChangeMetricAction.SelectOnlyProductsOrOnlyServices",
                            "Please select only products or only services."));
                }
                Metric selectedMetric = showMetricSelector(containsProducts, containsServices);
                if (selectedMetric == null) {
                    return;
                }
                // A null metric means the user chose nothing, and the code returns before this
                // point.
                changeProductTypes(session, selectedObjects, productTypes, new MetricChanger(selectedMetric));
            } finally {
                session.close();
            }
        }
    }

    private class ChangeTypeAction extends MgAction {
        /**
         * Target kind; it also selects the action label and the metric list offered.
         */
        private final ProductTypeType type;

        private ChangeTypeAction(ProductTypeType type) {
            super(ActionGroup.EDIT, type == ProductTypeType.PRODUCT ?
                    I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ConvertToProductAction", "Convert to product") :
                    I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ConvertToServiceAction", "Convert to service"));
            this.type = type;
        }

        @Override
        public void performAction(ActionEvent e) {
            Session session = HibernateUtils.createSession();
            try {
                Collection<ProductType> selectedObjects = (Collection<ProductType>) getSuperTable().getSelectedObjects();
                List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedObjects);
                // Converting to PRODUCT rejects the selection if any row is already a PRODUCT.
                // Converting to SERVICE rejects it if any row is already a SERVICE. Only rows of
                // the other kind are therefore converted.
                if (type == ProductTypeType.PRODUCT) {
                    boolean containsServices = contains(productTypes, ProductTypeType.PRODUCT);
                    if (containsServices) {
                        throw new UserException(I18n.i18n("ConvertTypeAction.SelectOnlyServices",
                                "Please select only services."));
                    }
                } else {
                    boolean containsProducts = contains(productTypes, ProductTypeType.SERVICE);
                    if (containsProducts) {
                        throw new UserException(I18n.i18n("ConvertTypeAction.SelectOnlyProducts",
                                "Please select only products."));                        
                    }
                }
                // The metric must fit the target kind, so the list is filtered for it. TypeChanger
                // then sets type and metric together.
                Metric metric = showMetricSelector(type == ProductTypeType.PRODUCT, type == ProductTypeType.SERVICE);
                if (metric == null) return;
                changeProductTypes(session, selectedObjects, productTypes, new TypeChanger(type, metric));
            } finally {
                session.close();
            }
        }
    }

    private class InventoryKeepingMethodChanger implements Changer {
        private InventoryKeepingMethod method;
        
        public InventoryKeepingMethodChanger(InventoryKeepingMethod method) {
            this.method = method;
        }

        @Override
        public void invoke(ProductType productType) {
            throw new UnsupportedOperationException("Reimplement this!");
        }
    }
    
    /**
     * Changer that sets the group captured at construction.
     */
    private class GroupChanger implements Changer {
        private ProductTypeGroup group;

        public GroupChanger(ProductTypeGroup group) {
            this.group = group;
        }

        @Override
        public void invoke(ProductType productType) {
            productType.setProductTypeGroup(group);
        }
    }

    /**
     * Changer that sets the metric captured at construction.
     */
    private class MetricChanger implements Changer {
        private Metric metric;

        public MetricChanger(Metric metric) {
            this.metric = metric;
        }

        @Override
        public void invoke(ProductType productType) {
            productType.setMetric(metric);
        }
    }

    /**
     * Changes kind and metric in one step by delegating the metric to a MetricChanger.
     */
    private class TypeChanger implements Changer {
        private ProductTypeType type;
        private MetricChanger metricChanger;

        public TypeChanger(ProductTypeType type, Metric metric) {
            this.type = type;
            metricChanger = new MetricChanger(metric);
        }

        @Override
        public void invoke(ProductType productType) {
            productType.setType(type);
            metricChanger.invoke(productType);
        }
    }

    /**
     * One change applied to a product type. changeProductTypes calls it once on the session copy
     * and once on the table object, and the implementations here only set values captured at
     * construction, so both calls give the same result.
     */
    private interface Changer {
        public void invoke(ProductType productType);
    }

    /**
     * The bulk-change menu bound to this form's table, with a product-specific message when too
     * few rows are selected.
     */
    private class EditMultipleProductsAction extends EditMultipleRecordsAction {
        @Override
        public String getSelectAtLeastTwoMessage() {
            return I18n.i18n("ProductTypesForm.PleaseSelectAtLeastTwoProducts", "Please select at least two products.");
        }

        @Override
        public JSuperTable getSuperTable() {
            return ProductTypesForm.this.superTable;
        }
    }

    /**
     * Joins without a dialog: the lead-selected row survives and every other selected row is
     * merged into it.
     */
    private class MgJoinProductTypesAction extends SuperTableAction {
        public MgJoinProductTypesAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.MgJoinAction", "Join (MG)", "", "Join with another product (immediately)"), true, false, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            // At least two rows are needed, one to keep and one to merge.
            if (getSuperTable().getSelectedRowCount() < 2) {
                throw new UserException(I18n.i18n("ProductTypesForm.PleaseSelectAtLeastTwoProducts", "Please select at least two products."));
            }
            Session session = HibernateUtils.createSession();
            try {
            // All selected rows are loaded into one session, and the lead-selected one is removed
            // from the merge list. Every remaining product type is merged into it in a single
            // transaction.
            List<ProductType> productTypesToDelete = HibernateUtils.loadInSession(session, (List<ProductType>) getSuperTable().getSelectedObjects());
                ProductType productTypeToKeep = HibernateUtils.loadInSession(session, (ProductType) getSuperTable().getLeadSelectedObject());
                productTypesToDelete.remove(productTypeToKeep);
                Transaction tx = session.beginTransaction();
                for (ProductType productTypeToDelete : productTypesToDelete) {
                    productTypeToDelete.mergeInto(productTypeToKeep, session);
                }
                tx.commit();
                // The merged rows are dropped from the table model directly, so no new search is
                // needed.
                getSuperTable().getSuperTableModel().removeElements(productTypesToDelete);
            } finally {
                session.close();
            }
        }
    }

    /**
     * Join through a dialog: the selected product type is kept, and the one picked in the join
     * form is merged into it.
     */
    private class JoinProductTypesAction extends SuperTableAction {
        public JoinProductTypesAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.JoinAction", "Join", "", "Join with another product"), true, false, false);
        }

        @Override
        public void performAction(ActionEvent e) {
            Session session = HibernateUtils.createSession();
            try {
                final ProductType productType = HibernateUtils.loadInSession(session, (ProductType) getSuperTable().getSelectedObject());
                // A deleted product type cannot be the one kept; the user must undelete it first.
                if (productType.isDeleted()) {
                    throw new UserException(I18n.i18n("ProductTypesForm.CannotMergeDeletedProduct", "The selected product has been deleted and cannot be joined. Please undelete it first."));
                }
                final ProductTypeJoinForm productTypeJoinForm = new ProductTypeJoinForm(productType);
                // The load session is registered with the join form. It is closed in the finally
                // block once setVisible returns.
                HibernateUtils.registerSession(productTypeJoinForm, session);
                final MgDialog dialog = new MgDialog(ProductTypesForm.this, I18n.i18n("ProductTypesForm.JoinWith", "Join with"), true, productTypeJoinForm);
                productTypeJoinForm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Only OK followed by a confirmed OK on the warning runs the merge. Every
                        // command disposes the dialog.
                        if ("OK".equals(e.getActionCommand())) {
                            ProductType productTypeToDelete = productTypeJoinForm.getProductType();
                            MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(productTypeJoinForm, I18n.i18n("ProductTypesForm.JoinConfirmMessage", "Products will be joined and {0} will be deleted afterwards. Are you sure you wish to continue?", productTypeToDelete.getName()), I18n.i18n("ProductTypesForm.JoinConfirmTitle", "Confirm Product Join"), MgOptionPane.OptionType.OK_CANCEL_OPTION);
                            if (optionPaneAnswer == MgOptionPaneAnswer.OK) {
                                Session session = HibernateUtils.createSession();
                                try {                                
                                    Transaction tx = session.beginTransaction();
                                    // Both product types are reloaded into a new session that
                                    // exists only for this merge, and the merge commits in its own
                                    // transaction.
                                    productTypeToDelete = HibernateUtils.loadInSession(session, productTypeToDelete);
                                    ProductType productTypeToKeep = HibernateUtils.loadInSession(session, productType);
                                    productTypeToDelete.mergeInto(productTypeToKeep, session);
                                    tx.commit();
                                } finally {
                                    session.close();
                                }
                                // The merged product type is removed from the table model after
                                // its session closes.
                                getSuperTable().getSuperTableModel().removeElement(productTypeToDelete);
                            }
                        }
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);
            } finally {
                session.close();
            }
        }
    }

    private class AddProductTypesFromLibraryAction extends SuperTableAction {
        public AddProductTypesFromLibraryAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.AddFromLibrary", "Add from library", "", "Add new product type from library."), true, true, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Either opens the library directly or first asks for catalog and price list; see
            // showSelectionAndProductLibrary for the cases.
            showSelectionAndProductLibrary();
        }
    }

    private class BarcodeToolAction extends SuperTableAction {
        public BarcodeToolAction() {
            super(ActionGroup.FILE, I18n.actionI18n("ProductTypesForm.BarcodeUpdate", "Barcode", "", ""), true);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Shows the barcode update form in a custom content dialog, passing true as its flag.
            ProductTypeBarcodeUpdateForm form = new ProductTypeBarcodeUpdateForm();
            MgOptionPane.showCustomContentDialog(ProductTypesForm.this, I18n.i18n("ProductTypesForm.BarcodeUpdate.Title", "Barcode update"), form, true);
        }
    }

    private class BillOfMaterialAction extends SuperTableAction {
        public BillOfMaterialAction() {
            super(ActionGroup.FILE, I18n.actionI18n("ProductTypesForm.BillOfMaterials", "Bill of materials", "", "Prints bill of material components for products in table."), false);
        }

        @Override
        public void performAction(ActionEvent e) {
            // The report uses the rows in the order the user sorted them, captured before the
            // options dialog opens.
            final List<ProductType> list = getSuperTable().getObjectsAsSortedByUser();
            final BillOfMaterialReportOptionsForm form = new BillOfMaterialReportOptionsForm();
            OkCancelPanel okCancelPanel = new OkCancelPanel(form);
            final MgDialog dialog =
                    new MgDialog(ProductTypesForm.this, I18n.i18n("ProductTypesForm.BillOfMaterials"), true, okCancelPanel);
            // Closing the window disposes the dialog without building a report.
            dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
            okCancelPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only OK builds and shows the report with the chosen options. Cancel just
                    // disposes the dialog.
                    if ("OK".equals(e.getActionCommand())) {
                        try {
                            BillOfMaterialReport report = new BillOfMaterialReport(list, form.getOptions());
                            JasperUtils.showReport(ProductTypesForm.this,
                                    I18n.i18n("ProductTypesForm.BillOfMaterialsReportTitle"),
                                    report.getJasperPrint());
                        } catch (JRException e1) {
                            // Report-building failures are rethrown unchecked from inside the
                            // listener, which means dialog.dispose below is not reached in that
                            // case.
                            throw new RuntimeException(e1);
                        } catch (ColumnBuilderException e1) {
                            throw new RuntimeException(e1);
                        } catch (ClassNotFoundException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * Bookkeeping plan column, one instance per document type, named by that document type.
     */
    private static class BookKeepingAccountTableColumnProvider extends AbstractTableColumnProvider {
        public BookKeepingAccountTableColumnProvider(String name, String title) {
            super(name, title, String.class, null, false);
        }

        @Override
        public Object getData(int rowIndex, Object summary) {
            // Returns the product's bookkeeping account codes; the instance's name and title play
            // no part in the value.
            ProductType productType = (ProductType) summary;
            return productType.getBookKeepingAccountCodes();
        }
    }

    /**
     * Output tax column built from the product's catalog tax types.
     */
    static class SellingTaxesColumnProvider extends AbstractTableColumnProvider {

        public SellingTaxesColumnProvider() {
          super("sellingTaxes", I18n.i18n("ProductListForm.SellingTaxRate", "Output tax rate"), String.class);
      }

        @Override
        public Object getData(int rowIndex, Object object) {
            ProductType productType = (ProductType) object;
            // Product types not in a catalog show localized "Not in catalog" text instead of a tax
            // list.
            if (!productType.isInCatalog()) {
              return I18n.i18n("ProductListForm.SellingTaxRate.NotSelling", "Not in catalog");
          }
            // Null tax types are skipped, and the rest are joined with commas. For example, two
            // types whose strings are A and B give "A,B". With no usable type the cell is null
            // rather than an empty string.
            Set<TaxType> outputTaxTypes = productType.getOutputTaxTypes();
            List<String> taxDescriptions = new ArrayList<>();
            for (TaxType outputTaxType : outputTaxTypes) {
                if (outputTaxType != null) {
                    taxDescriptions.add(outputTaxType.toString());
                }
            }
            return taxDescriptions.isEmpty() ? null : StringUtils.build(taxDescriptions, ",");
      }
    }

    /**
     * Renders packaging weight in grams, rounded to whole units.
     */
    static class PackagingWeightTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * One gram metric shared by every cell this renderer draws.
         */
        static Metric metric = new Metric("g", "g", "");
        static MathContext context = new MathContext(1);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // RoundingMode.valueOf(4) is HALF_UP, and scale 0 drops all decimals. For example,
            // 12.5 renders as 13 g and 12.4 as 12 g. A null value renders as an empty cell.
            return super.getTableCellRendererComponent(table, value == null ? null : new Quantity(((BigDecimal) value).setScale(0, RoundingMode.valueOf(4)), metric), isSelected, hasFocus, row, column);
        }
    }
}
