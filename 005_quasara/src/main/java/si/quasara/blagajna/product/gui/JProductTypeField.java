/*
 * Provides a lookup text field for choosing a product type, with a popup table of matching product
 * summaries plus "edit" and "create" entries, and direct selection from barcode scans. The inner
 * lookup model loads options through the DAO using a Hibernate session taken from the widget
 * hierarchy, from the cached field, or newly created. It keeps the sorted list until refresh, a
 * catalog change or a session change drops it. Picking a special entry opens a lazily built
 * product types form in add or edit mode, and an "OK" from that form selects the form's product
 * type in this field. The barcode listener is registered in addNotify and removed in removeNotify.
 */
package si.quasara.blagajna.product.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.IncludeEverythingFilter;
import si.quasara.blagajna.product.catalog.gui.OptionFilter;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeSummary;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class JProductTypeField extends JLookupTableField {

    private static final Logger LOG = Logger.getLogger(JProductTypeField.class);
    /**
     * Session the cached list was loaded with; loadOptionsIfNecessary compares it with the current
     * session to decide whether to reload, and setCustomList resets it to null.
     */
    private Session session;
    /**
     * Cached option summaries; null means the next findOptions must reload them, or fail in
     * custom-list mode.
     */
    private List<ProductTypeSummary> list;
    /**
     * True while a caller-supplied list is in use; then no session is required and a session
     * change alone does not trigger a reload.
     */
    private boolean customList = false;
    private ProductTypesForm productTypesForm;
    private MgDialog dialog;
    private boolean showOnlyProductsIncludedInInventoryRevisions;
    private boolean showCreateOption = true;
    /**
     * Mutated in place by setProductRoles; the same instance goes to the DAO query and to the
     * product types form constructor.
     */
    private Set<ProductRole> productRoles = new HashSet<>();
    private InventoryKeepingMethod showWithInventoryKeepingMethod;
    /**
     * Stays null unless setCatalogs runs with catalog visibility enabled; passed as-is to the DAO
     * filter.
     */
    private Collection<Catalog> catalogs;
    /**
     * One-shot decorator: used for the next add dialog instead of the name-prefilling one, then
     * reset to null.
     */
    private EditFormDecorator<ProductTypeForm> editFormDecoratorForNextNewProduct;

    private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            // Reacts only when this field is visible, enabled and inside the selected frame, so
            // fields in other windows ignore the scan.
            if (isShowing() && isEnabled() && MgWidgetUtils.isAncestorFrameSelected(JProductTypeField.this)) {
                selectProductFromBarcode(event.getBarcode());
            }
        }
    };
    /**
     * Both entries are recognised by identity in setSelectedItem and by type in isSpecialOption,
     * so they never become the real selection.
     */
    private final ProductTypeSummary editOption = new SpecialOption(I18n.i18n("JProductTypeField.EditOption.Text", "<< Edit >>"));
    private final ProductTypeSummary createOption = new SpecialOption(I18n.i18n("JProductTypeField.CreateOption.Text", "<< Create new >>"));
    /**
     * Default filter accepts every summary; setOptionFilter replaces it.
     */
    private OptionFilter<ProductTypeSummary> optionFilter = new IncludeEverythingFilter<>();

    public JProductTypeField() {
        this(false);
    }

    public JProductTypeField(boolean showOnlyProductsIncludedInInventoryRevisions) {
        setColumns(20);
        // Outside a running application the constructor stops after setting the width, leaving no
        // column providers, renderer or lookup model.
        if (!Application.isRunning()) {
            return;
        }
        this.showOnlyProductsIncludedInInventoryRevisions = showOnlyProductsIncludedInInventoryRevisions;

        setTableColumnProviders(getTableColumnProviders());
        setActionCommand("ProductTypeSelected");
        setTextRenderer(new MyTextRenderer());
        setLookupFieldModel(new MyLookupFieldModel());
    }

    @Override
    public boolean isSpecialOption(Object selectedItem) {
        return selectedItem instanceof SpecialOption;
    }

    /**
     * Routes the two special entries to dialogs instead of storing them. For "create", the typed
     * text is read before the selection is cleared, so that text becomes the proposed name of the
     * new product. For "edit", the current selection is left unchanged.
     */
    @Override
    public void setSelectedItem(Object selectedItem) {
        if (selectedItem == editOption) {
            showEditProductTypeDialog();
        } else if (selectedItem == createOption) {
            String text = getText();
            super.setSelectedItem(null);
            showAddProductTypeDialog(text);
        } else {
            super.setSelectedItem(selectedItem);
        }
    }

    /**
     * Columns are name, metric, code (only when ProductTypeForm reports the code field as
     * visible), barcode and sales value. Each provider takes an id, a localized header, a value
     * type and the summary property path.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        List<PropertyPathTableColumnProvider> pathTableColumnProviders = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider("Name", I18n.i18n("JProductTypeField.ProductTypeColumn", "Product type"), String.class, "name")));
        pathTableColumnProviders.add(new PropertyPathTableColumnProvider("metric", I18n.i18n("JProductTypeField.ProductTypeMetricColumn", "Metric"), String.class, "metricCode"));
        if (ProductTypeForm.isCodeFieldVisible()) {
            pathTableColumnProviders.add(new PropertyPathTableColumnProvider("Code", I18n.i18n("JProductsForm.CodeColumn", "Code"), String.class, "code"));
        }
        pathTableColumnProviders.add(new PropertyPathTableColumnProvider("BarCode", I18n.i18n("JProductTypeField.ProductTypeBarcodeColumn", "Bar code"), Integer.class, "barcode"));
        pathTableColumnProviders.add(new PropertyPathTableColumnProvider(
                "salesValue",
                I18n.i18n("JProductTypeField.UnitPriceColumn", "Value"),
                Money.class, "salesValue"));
        return pathTableColumnProviders;
    }

    /**
     * Exactly one match selects it and moves focus on. Zero or several matches put the scanned
     * code in the text and open the popup. For example, if "123" matches two products by code,
     * name or barcode, the user picks from the popup.
     */
    public void selectProductFromBarcode(String scannedEanCode) {
        Collection<ProductTypeSummary> options = findByEanCode(scannedEanCode);
        if (options.size() == 1) {
            setSelectedItem(options.iterator().next());
            transferFocusLater();
        } else {
            setText(scannedEanCode);
            updateListAndShowPopup();
        }
    }

    private Collection<ProductTypeSummary> findByEanCode(String scannedEanCode) {
        return getMyLookupFieldModel().findByEanCode(scannedEanCode);
    }

    private MyLookupFieldModel getMyLookupFieldModel() {
        return (MyLookupFieldModel) getLookupFieldModel();
    }

    /**
     * Deferred through invokeLater so the focus moves after the current event has finished.
     */
    private void transferFocusLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                transferFocus();
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registered here and removed in removeNotify, so the singleton scanner holds the listener
        // only while the field is in a displayed hierarchy.
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    public void setShowWithInventoryKeepingMethod(InventoryKeepingMethod showWithInventoryKeepingMethod) {
        this.showWithInventoryKeepingMethod = showWithInventoryKeepingMethod;
    }

    /**
     * Uses its own short-lived session, registered on the form for the duration of the dialog call
     * and always closed in finally. The one-shot decorator is cleared only if the call returns
     * normally.
     */
    public void showAddProductTypeDialog(String name) {
        createSelectorForm();
        Session session = HibernateUtils.createSession();
        try {
            HibernateUtils.registerSession(productTypesForm, session);
            productTypesForm.showAddDialog(editFormDecoratorForNextNewProduct == null ? new NameSettingDecorator(name) : editFormDecoratorForNextNewProduct, this);
        } finally {
            session.close();
        }
        editFormDecoratorForNextNewProduct = null;
    }

    public EditFormDecorator<ProductTypeForm> getEditFormDecoratorForNextNewProduct() {
        return editFormDecoratorForNextNewProduct;
    }

    public void setEditFormDecoratorForNextNewProduct(EditFormDecorator<ProductTypeForm> editFormDecoratorForNextNewProduct) {
        this.editFormDecoratorForNextNewProduct = editFormDecoratorForNextNewProduct;
    }

    /**
     * Passes the cached option session, which may be null, to resolve the currently selected
     * product for editing.
     */
    public void showEditProductTypeDialog() {
        createSelectorForm();
        productTypesForm.showEditDialog(this, getProductType(session));
    }

    /**
     * Builds the form once and reuses it. After an add, the form fires "OK". After an update, it
     * first refreshes the edited entity in this field's session, then saves, then fires "OK". The
     * listener selects the form's product type on "OK" and disposes any dialog.
     */
    private void createSelectorForm() {
        if (productTypesForm == null) {
            productTypesForm = new ProductTypesForm(showOnlyProductsIncludedInInventoryRevisions, productRoles, true, false) {
                @Override
                protected void performAdd(ProductType editData) {
                    super.performAdd(editData);
                    fireActionPerformed("OK");
                }

                @Override
                protected void performUpdate(ProductType editData) {
                    JProductTypeField.this.reload(editData);
                    super.performUpdate(editData);
                    fireActionPerformed("OK");
                }

                @Override
                protected ProductTypeForm createEditForm() {
                    ProductTypeForm productTypeForm = super.createEditForm();
                    productTypeForm.setAddToCatalogQuestionEnabled(false);
                    return productTypeForm;
                }
            };
            productTypesForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            productTypesForm.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        setProductType(productTypesForm.getSelectedProductType());
                    }
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                }
            });
        }
    }

    /**
     * Evicts the copy held in the cached option session and loads it again, so that session does
     * not keep stale state. This runs only for an open session and a persistent entity.
     */
    private void reload(ProductType editData) {
        if (session != null && session.isOpen() && HibernateUtils.isPersistent(editData)) {
            session.evict(HibernateUtils.loadInSession(session, editData));
            HibernateUtils.loadInSession(session, editData);
        }
    }

    @Override
    public void setData(Object data) {
        // The UNDEFINED marker is treated like null and clears the selection.
        setProductType(data == UNDEFINED ? null : (ProductType)data);
    }

    @Override
    public Object getData() {
        return getProductType();
    }

    public void setProductType(ProductType productType) {
        setSelectedItem(productType == null ? null : new ProductTypeSummary(productType));
    }

    /**
     * Requires a session from the widget hierarchy and throws IllegalStateException when none is
     * found.
     */
    public ProductType getProductType() {
        Session session = MgWidgetUtils.getSession(JProductTypeField.this);
        if (session == null) {
            throw new IllegalStateException("Couldn't get the session!");
        }
        return getProductType(session);
    }

    /**
     * With a null session it returns whatever the summary yields for null. Otherwise it loads the
     * product into the given session. A null selection gives null from the summary step.
     */
    public ProductType getProductType(Session session) {
        ProductTypeSummary summary = (ProductTypeSummary) getSelectedItem();
        ProductType selectedProduct = summary == null ? null : summary.getDataObject(session);
        return session == null ? selectedProduct : HibernateUtils.loadInSession(session, selectedProduct);
    }

    protected void setProductName(String name) {
        setText(name);
    }

    public Set<ProductRole> getProductRole() {
        return productRoles;
    }

    public void setProductRole(ProductRole productRole) {
        setProductRoles(Collections.singleton(productRole));
    }

    public void setProductRoles(ProductRole... productRoles) {
        setProductRoles(Arrays.asList(productRoles));
    }

    /**
     * Replaces the contents instead of the reference, so holders of this set see the new roles.
     * The cached list is not cleared here, so the DAO sees the new roles only on the next reload.
     */
    public void setProductRoles(Collection<ProductRole> productRoles) {
        this.productRoles.clear();
        this.productRoles.addAll(productRoles);
    }

    public void showItemsWithInventoryKeepingMethod(InventoryKeepingMethod method) {
        this.showWithInventoryKeepingMethod = method;
    }

    /**
     * A null list turns custom mode off and clears the cache. Otherwise each product is wrapped in
     * a summary. Clearing the session makes a later non-custom load see a different session and
     * reload.
     */
    public void setCustomList(List<ProductType> list) {
        customList = list != null;
        List<ProductTypeSummary> summaries = new ArrayList<>();
        if (list != null) {
            for (ProductType productType : list) {
                summaries.add(new ProductTypeSummary(productType));
            }
        }
        this.list = list == null ? null : summaries;
        session = null;
    }

    /**
     * Ignored when catalog visibility is disabled. The argument is copied into a set and the cache
     * is dropped only if the set differs, so the same catalogs in another order cause no reload.
     */
    public void setCatalogs(Collection<Catalog> catalogs) {
        if (!GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled()) {
            return;
        }
        HashSet<Catalog> newCatalogs = new HashSet<>(catalogs);
        if (!newCatalogs.equals(this.catalogs)) {
            this.catalogs = newCatalogs;
            list = null;
        }
    }

    public void setShowCreateOption(boolean showCreateOption) {
        this.showCreateOption = showCreateOption;
    }

    public void setOptionFilter(OptionFilter<ProductTypeSummary> optionFilter) {
        this.optionFilter = optionFilter;
    }

    /**
     * Marker type for the edit and create entries, checked with instanceof in several places.
     */
    private static class SpecialOption extends ProductTypeSummary {
        private SpecialOption(String text) {
            super(text);
        }
    }

    /**
     * Pre-fills the new product's name once the add form has been updated.
     */
    private static class NameSettingDecorator extends EditFormDecoratorAdapter<ProductTypeForm> {

        private String name;

        public NameSettingDecorator(String name) {
            this.name = name;
        }

        @Override
        public void decorateAfterUpdateForm(ProductTypeForm productTypeForm) {
            productTypeForm.setProductName(name);
        }
    }

    private class MyLookupFieldModel implements LookupFieldModel<ProductTypeSummary> {

        @Override
        public Collection<ProductTypeSummary> findOptions(String searchString) {
            loadOptionsIfNecessary();
            List<ProductTypeSummary> list = new ArrayList<>();
            if (shouldAddEditOptionToList()) {
                list.add(editOption);
            }
            addProductsToList(searchString, list);
            if (showCreateOption) {
                list.add(createOption);
            }
            return list;
        }

        private boolean shouldAddEditOptionToList() {
            return getSelectedItem() != null;
        }

        private void addProductsToList(String searchString, List<ProductTypeSummary> list) {
            // An empty search lists every summary the filter accepts; a non-empty one also
            // requires a code, name or barcode match.
            if (searchString.isEmpty()) {
                for (ProductTypeSummary productType : JProductTypeField.this.list) {
                    if (optionFilter.accept(productType)) {
                        list.add(productType);
                    }
                }
            } else {
                for (ProductTypeSummary productType : JProductTypeField.this.list) {
                    if (matches(productType, searchString) && optionFilter.accept(productType)) {
                        list.add(productType);
                    }
                }
            }
        }

        private void loadOptionsIfNecessary() {
            Session session = MgWidgetUtils.getSession(JProductTypeField.this);
            // Falls back to the cached open session, or else a fresh one unless a custom list needs none.
            if (session == null || !session.isOpen()) {
                if (JProductTypeField.this.session != null && JProductTypeField.this.session.isOpen()) {
                    session = JProductTypeField.this.session;
                } else if (!customList) {
                    LOG.info("Creating new session");
                    session = HibernateUtils.createSession();
                }
            }
            // Custom mode needs no session but does need a list; otherwise a session is mandatory.
            performSomeChecks(session);
            // Reloads when nothing is cached, or in normal mode when the session differs from the
            // one the list came from; for example, after setCustomList(null) the field is null and
            // any session triggers a reload.
            boolean mustReloadOptions = JProductTypeField.this.list == null || (!customList && session != JProductTypeField.this.session);
            if (mustReloadOptions) {
                list = ProductTypeDAO.getInstance(session).findAll(productRoles, showOnlyProductsIncludedInInventoryRevisions, showWithInventoryKeepingMethod, catalogs);
                // Sorted by name once per load; the cached session is recorded only after a
                // successful load.
                Collections.sort(list, new ProductTypeComparator());
                JProductTypeField.this.session = session;
            }
        }

        private void performSomeChecks(Session session) {
            if (!customList && session == null) {
                throw new IllegalStateException("Cannot find the session!");
            }
            if (customList && list == null) {
                throw new IllegalStateException("List must be initialized!");
            }
        }

        /**
         * Only the search text is lowercased; product code, name and barcode go to
         * StringUtils.matches unchanged.
         */
        private boolean matches(ProductTypeSummary productType, String searchString) {
            searchString = searchString.toLowerCase();
            return StringUtils.matches(searchString, productType.getCode())
                    || StringUtils.matches(searchString, productType.getName())
                    || StringUtils.matches(searchString, productType.getBarcode());
        }

        @Override
        public void refresh() {
            // In custom mode this leaves no list, so the next findOptions throws until
            // setCustomList runs again.
            list = null;
        }

        /**
         * Reuses the normal option search and then strips the edit and create entries, so the
         * caller's count covers real products only.
         */
        public Collection<ProductTypeSummary> findByEanCode(String scannedEanCode) {
            Collection<ProductTypeSummary> summaries = findOptions(scannedEanCode);
            return removeSpecialOptions(summaries);
        }

        private Collection<ProductTypeSummary> removeSpecialOptions(Collection<ProductTypeSummary> summaries) {
            List<ProductTypeSummary> list = new ArrayList<>();
            for (ProductTypeSummary productType : summaries) {
                if (productType instanceof SpecialOption) {
                    continue;
                }
                list.add(productType);
            }
            return list;
        }

        private class ProductTypeComparator implements Comparator<ProductTypeSummary> {
            @Override
            public int compare(ProductTypeSummary o1, ProductTypeSummary o2) {
                return (o1.getName()).compareTo(o2.getName());
            }
        }
    }

    @Override
    public void setBoundPropertyValue(Object value) {
        setProductType((ProductType) value);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getProductType();
    }

    private static class MyTextRenderer implements TextRenderer {
        @Override
        public String render(Object item) {
            // A null item renders as an empty string; other items render as the product name.
            ProductTypeSummary productType = (ProductTypeSummary) item;
            if (productType == null) {
                return "";
            }
            return productType.getName();
        }
    }
}
