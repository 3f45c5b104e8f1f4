/*
 * Swing panel that lets a user pick a purchasing product template from a searchable library and
 * turn it, together with any ticked sales units, into product types and catalog products inside
 * one Hibernate transaction. Templates come from ProductLibraryUtils.loadTemplateMap. The search
 * field and the barcode scanner filter and select entries in the left-hand list, and each change
 * of selection rebuilds one SellingPanel row per catalog-product template on the right. AddAction
 * matches templates to stored products, creates missing product types, finds or interactively
 * creates catalog categories, then saves and broadcasts catalog products with their gross price.
 * The form owns one session, opened in the constructor and closed by the close button, while
 * metric and tax lookups go through static state that the constructor fills.
 */
package si.quasara.blagajna.product.library;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.slorder.SlorderServiceException;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.CatalogProductCreatedEventData;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.CheckBoxSelectingDocumentListener;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.SalesButtonField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.gui.UpdateReportForm;
import si.quasara.blagajna.common.util.ProductLibraryUtils;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.catalog.gui.SelectSlorderCategoryDialog;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.product.gui.ProductTypeGroupComboBox;
import si.quasara.blagajna.product.gui.ProductTypesForm;
import si.quasara.blagajna.product.selector.gui.CatalogCategoryTreeSelectorDialog;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.ListFocusTraversalPolicy;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgList;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.gui.ui.JMoneyFieldChangeListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.slorder.ecr.v1.SlorderCategory;

/**
 * Wraps the GUI-builder mainPanel in a BorderLayout panel, so every visible widget sits one level
 * below this component; getCloseButton exposes the close button to callers.
 */
public class ProductLibraryForm extends JPanel implements BigForm {
    private final ProductTypesForm productTypesForm;
    private JPanel mainPanel;
    private MgList purchasingList;
    private JPanel unitsPanel;
    private MgButton addButton;
    private JClose closeButton;
    private MgTextField searchField;
    private MgButton updateWeightAndDensity;
    private JSelectListField preparationPointsSelectListField;
    private MgTextField purchasingProductTextField;
    private MgCheckBox setBarcodeCheckBox;
    private MgCheckBox virtualAsPurchaseCheckBox;
    private MgCheckBox showAdditionalProductInfoCheckBox;
    private MgCheckBox useShallowCategorySystemCheckBox;
    private MgTextField inventoryProductNameField;
    private MgTextField baseNameField;
    private JPanel searchPanel;
    private JPanel resultPanel;
    private MgLabel lastProductAddedLabel;
    private ProductTypeGroupComboBox productTypeGroupComboBox;
    private MgButton newProductButton;
    /**
     * Form-owned session opened in the constructor and used for every DAO lookup, save and
     * transaction here; CloseActionListener closes it and sets it to null, so no action may run
     * after close.
     */
    private Session session;
    /**
     * Purchasing templates mapped to their catalog-product templates: keys feed the list model and
     * the matching passes, values become SellingPanel rows. It is loaded once in initDocument.
     */
    private SortedMap<ProductTypeTemplate, List<CatalogProductTemplate>> templateMap;
    /**
     * Purchasing template chosen in the list, set only by PurchasingListSelectionListener; it is
     * null exactly when addButton is disabled.
     */
    private ProductTypeTemplate selectedTemplate;
    /**
     * One row per catalog-product template of selectedTemplate, in the sorted display order;
     * MyKeyAdapter uses positions in this list as row indices, and the list is cleared on every
     * selection change.
     */
    private List<SellingPanel> sellingPanels = new ArrayList<>();
    /**
     * Static, so it is shared by all instances: initMetricMap adds lower-cased codes from each new
     * form's session and never clears the map, and the static findMetric reads it.
     */
    private static Map<String, Metric> metricMap = new HashMap<>();
    /**
     * Static and replaced by each constructor, so the static findTaxType always uses the mapper
     * built on the most recently created form's session.
     */
    private static TaxTypeMapper taxTypeMapper;
    private Catalog catalog;
    private PriceList priceList;
    private ProductTypeTemplateListModel model;
    private MyBarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();
    private ProductTypeDAO dao;
    /**
     * Price-input mode is read once at construction; SellingPanel shows the net field for NET or
     * GROSS_AND_NET and the gross field for GROSS or GROSS_AND_NET, so a changed setting only
     * shows on a new form.
     */
    private boolean gross = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS);
    private boolean net = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.NET);
    private boolean both = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS_AND_NET);
    /**
     * Kept as a field so the selection listener can switch it off while it loads a new base name;
     * otherwise that load would be treated as a user rename and rewrite the other fields.
     */
    private final BaseNameFieldDocumentListener baseNameFieldDocumentListener;

    /**
     * Widgets must exist before listeners are attached, and the session must exist before the DAO,
     * metric map, tax mapper, catalog reload, template document and preparation points, which is
     * why the steps run in this order.
     */
    public ProductLibraryForm(Catalog catalog, PriceList priceList, ProductTypesForm productTypesForm) {
        super(new BorderLayout());
        // Creates every widget field; all later lines dereference them, so nothing may move above
        // this call.
        $$$setupUI$$$();
        add(mainPanel);
        // Border titles from $$$setupUI$$$ hold default text and an i18n key joined by "$$", and
        // they are passed through MgWidgetUtils.i18nTitledBorders here.
        MgWidgetUtils.i18nTitledBorders(mainPanel);
        this.productTypesForm = productTypesForm;
        lastProductAddedLabel.setText(I18n.i18n("ProductLibraryForm.NoProductTypeAdded", "this time you didn't add any new product"));
        searchPanel.setFocusTraversalPolicyProvider(true);
        // Tab order inside the search panel cycles only between the search field and the
        // additional-info checkbox; the list is reached through the forwarded keys below.
        searchPanel.setFocusTraversalPolicy(new ListFocusTraversalPolicy(searchField, showAdditionalProductInfoCheckBox));
        // Each edit of the search text refilters the list; model is assigned later in
        // initDocument, which works because this listener fires only on later edits.
        searchField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                model.performSearch(searchField.getText());
            }
        });
        // Arrow, page and Ctrl+Home/End keys typed anywhere in the search panel run the list's own
        // actions, so the user can move the selection without leaving the search field.
        addKeyStrokeForwarding(searchPanel, purchasingList, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        addKeyStrokeForwarding(searchPanel, purchasingList, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        addKeyStrokeForwarding(searchPanel, purchasingList, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        addKeyStrokeForwarding(searchPanel, purchasingList, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        addKeyStrokeForwarding(searchPanel, purchasingList, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK));
        addKeyStrokeForwarding(searchPanel, purchasingList, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK));
        baseNameFieldDocumentListener = new BaseNameFieldDocumentListener();
        baseNameField.getDocument().addDocumentListener(baseNameFieldDocumentListener);
        // Enter in the base-name field moves straight to the first row's price field.
        baseNameField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                focusFirstPriceField();
            }
        });
        // The checkbox state is persisted in global additional properties (default true), and
        // every toggle writes it back through saveCheckBoxState.
        setBarcodeCheckBox.setSelected(GlobalSettings.getInstance().getAdditionalProperties().getBooleanProperty("ProductLibraryForm.SetBarcodeCheckBox.Selected", true));
        setBarcodeCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                saveCheckBoxState("ProductLibraryForm.SetBarcodeCheckBox.Selected", e.getStateChange()==ItemEvent.SELECTED);
            }
        });
        // Hidden, so AddAction always reads the state set in $$$setupUI$$$ (false by default).
        virtualAsPurchaseCheckBox.setVisible(false);
        // The shallow-category setting is persisted like the barcode box; each toggle also
        // recomputes every row's category, because getShallowerPathIfNeeded and updateCategory
        // read the box.
        useShallowCategorySystemCheckBox.setSelected(GlobalSettings.getInstance().getAdditionalProperties().getBooleanProperty("ProductLibraryForm.UseShallowCategorySystemCheckBox.Selected", false));
        useShallowCategorySystemCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                saveCheckBoxState("ProductLibraryForm.UseShallowCategorySystemCheckBox.Selected", e.getStateChange()==ItemEvent.SELECTED);
                for (SellingPanel sellingPanel : sellingPanels)
                    sellingPanel.updateCategory();
            }
        });
        // Only hardcoded users see the extra-info toggle. Toggling it just repaints the list,
        // because PurchasingListCellRenderer reads the box on every paint.
        showAdditionalProductInfoCheckBox.setVisible(User.currentUser().isHardcoded());
        showAdditionalProductInfoCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                purchasingList.repaint();
            }
        });
        // From here on, work uses this form's session; the catalog and price list passed in are
        // reloaded through HibernateUtils.loadInSession so that categories and products are saved
        // against instances obtained in this session.
        session = HibernateUtils.createSession();
        dao = ProductTypeDAO.getInstance(session);
        initMetricMap();
        taxTypeMapper  = new TaxTypeMapper(session);
        this.catalog = HibernateUtils.loadInSession(session, catalog);
        this.priceList = HibernateUtils.loadInSession(session, priceList);

        closeButton.addActionListener(new CloseActionListener());
        newProductButton.addActionListener(new NewProductListener());
        // Insert triggers the same handler as the button.
        newProductButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter in the search panel moves along the workflow: with nothing selected and a
        // non-empty list it selects the first entry; for a special product or when there are no
        // rows it focuses the first component of the result panel; otherwise it focuses the first
        // price field.
        searchPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProductTypeTemplate selectedTemplate = (ProductTypeTemplate) purchasingList.getSelectedValue();
                // Example: after typing a filter that leaves 3 matches, nothing is selected, so
                // the first Enter selects index 0 and the next Enter goes to the price field.
                if (selectedTemplate == null && purchasingList.getModel().getSize() > 0) {
                    purchasingList.setSelectedIndex(0);
                } else if (sellingPanels.isEmpty() || (selectedTemplate != null && selectedTemplate.isSpecialProduct()))
                    MgWidgetUtils.focusFirstComponent(resultPanel);
                else
                    focusFirstPriceField();
            }
        }, enterKeyStroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Builds the list model from the template map; it needs purchasingList to exist because
        // the model's first search clears the list selection.
        initDocument();
        initOrderPreparationPoints();

        purchasingList.setCellRenderer(new PurchasingListCellRenderer());
        // Rows are twice the font size high; with a 12-point font each entry is 24 pixels.
        purchasingList.setFixedCellHeight((2 * purchasingList.getFont().getSize()));
        purchasingList.addListSelectionListener(new PurchasingListSelectionListener());
        addButton.addActionListener(new AddAction());
        addButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
        // When the workstation generates the product type library, the weight-and-density update
        // is not offered and its button gets no listener.
        if (Workstation.currentWorkstation().isGenerateProductTypeLibrary()) {
            updateWeightAndDensity.setVisible(false);
        } else
            updateWeightAndDensity.addActionListener(new UpdateWeightAndDensityActionListener());
        // The group chooser is shown only when product type groups are enabled, and it stays
        // disabled until a template is selected.
        productTypeGroupComboBox.setVisible(GlobalSettings.getInstance().isUseProductTypesGroups());
        productTypeGroupComboBox.setEnabled(false);
    }

    /**
     * Focuses the first row's net field when it is shown (NET or GROSS_AND_NET mode), otherwise
     * its gross field; with no rows it does nothing.
     */
    private void focusFirstPriceField() {
        if (sellingPanels.isEmpty())
            return;
        SellingPanel sellingPanel = sellingPanels.get(0);
        if (sellingPanel.netPriceField.isVisible())
            sellingPanel.netPriceField.requestFocusInWindow();
        else
            sellingPanel.grossPriceField.requestFocusInWindow();
    }

    /**
     * Registers keyStroke on sourceComponent so that, while focus is inside it, the action bound
     * to the same key in the target's focused input map runs with the target as the event source;
     * this relies on the target having such a binding for each forwarded key.
     */
    private void addKeyStrokeForwarding(JComponent sourceComponent, JComponent targetComponent, KeyStroke keyStroke) {
        sourceComponent.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Action action = targetComponent.getActionMap().get(targetComponent.getInputMap().get(keyStroke));
                // List actions act on the event source, so the source is replaced before the call;
                // otherwise the action would run against the search panel.
                e.setSource(targetComponent);
                action.actionPerformed(e);
            }
        }, keyStroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Persists one boolean in the global additional properties inside its own transaction on the
     * global-settings session, then refreshes the shared settings.
     */
    private void saveCheckBoxState(String propertyName, boolean value) {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        Session session = globalSettings.getSession();
        Transaction tx = session.beginTransaction();
        try {
            globalSettings.getAdditionalProperties().setProperty(propertyName, value);
            globalSettings.save();
            tx.commit();
        } finally {
            // The transaction is still active only when save or commit failed before completing,
            // so the rollback runs only on the failure path and the exception still propagates.
            if (tx.isActive())
                tx.rollback();
        }
        // Runs only after a successful commit, since a failure leaves the method by exception.
        Globals.getInstance().refreshGlobalSettings();
    }

    /**
     * Fills the printer selector with the preparation points of getPreparationPointsParty, each
     * rendered by its name.
     */
    private void initOrderPreparationPoints() {
        this.preparationPointsSelectListField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                OrderPreparationPoint orderPreparationPoint = (OrderPreparationPoint) obj;
                return orderPreparationPoint.getName();
            }
        });
        this.preparationPointsSelectListField.setOptions(
                OrderPreparationPointDAO.getInstance(session).find(getPreparationPointsParty()));
    }

    /**
     * Uses the first organization unit the catalog's set yields, or the current organization unit
     * when the catalog has none; with several units the choice follows the set's iteration order.
     */
    public Party getPreparationPointsParty() {
        Set<Party> organizationUnits = catalog.getOrganizationUnits();
        return organizationUnits.isEmpty() ? Party.currentOrganizationUnit() : organizationUnits.iterator().next();
    }

    /**
     * Indexes all metrics by lower-cased code so findMetric is case-insensitive; metrics without a
     * code are skipped, and codes that differ only in case overwrite each other, the later one
     * winning.
     */
    private void initMetricMap() {
        for (Metric metric : MetricDAO.getInstance(session).findAll()) {
            String code = metric.getCode();
            if (code != null)
                metricMap.put(code.toLowerCase(), metric);
        }
    }

    /**
     * Links each purchasing template to a stored product type, matching first by barcode and then
     * by name, and derives the stock template's product type from the bill of materials when
     * inventory is kept by included product types. It throws an incompatibility exception when a
     * component's metric, its quantity or a second candidate conflicts with the stock template.
     */
    private void matchPurchasingAndStockTemplates() {
        List<String> barcodes = getPurchasedProductBarCodes();
        Map<String, ProductType> map = getBarcodeToProductTypeMap(barcodes);
        Map<String, ProductType> nameMap = getNameToProductTypeMap();
        for (ProductTypeTemplate template : templateMap.keySet()) {
            // The barcode lookup wins; the name lookup only covers product types that have no
            // barcode, so a template whose barcode is unknown can still match such a product by
            // exact name.
            ProductType productType = map.get(template.getBarcode());
            if (productType == null) {
                productType = nameMap.get(template.getName());
                if (productType == null)
                    continue;
            }
            template.setProductType(productType);
            // The stock side is resolved only once: a template with no parent, or whose parent
            // already has a product type, needs no bill-of-materials search.
            ProductTypeTemplate stockTemplate = template.getParentTemplate();
            if (stockTemplate==null || stockTemplate.getProductType()!=null)
                continue;
            // Only product types kept by their included product types carry components that can
            // identify the stock product.
            if (productType.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES)
                continue;
            for (BillOfMaterialLine component : productType.getCurrentBillOfMaterialSnapshot().getComponents()) {
                ProductType compPT = component.getProductType();
                // Deleted components are ignored, so they can neither match nor raise an
                // incompatibility.
                if (compPT.isDeleted())
                    continue;
                // A component matches when the stock template has no product type yet, the metrics
                // are equal and the component quantity equals the template's inventory quantity.
                // After one match, any further non-deleted component reaches one of the exception
                // branches, because the first condition no longer holds.
                if (stockTemplate.getProductType() == null && compPT.getMetric().equals(stockTemplate.getMetric()) && component.getQuantity().equals(template.getQuantityForInventoryKeeping()))
                    stockTemplate.setProductType(component.getProductType());
                else if (!compPT.getMetric().equals(stockTemplate.getMetric()))
                    throw new ProductMetricIncompatibilityException(compPT.getName(), stockTemplate.getName());
                else if (!component.getQuantity().equals(template.getQuantityForInventoryKeeping()))
                    throw new ProductQuantityIncompatibilityException(productType.getName(), template.getName());
                else if (stockTemplate.getProductType() != null)
                    throw new ProductIncompatibilityException(stockTemplate.getProductType().getName());
            }
        }
    }

    /**
     * Collects the non-empty barcodes of all purchasing templates; null and empty strings are left
     * out, so templates without a barcode can match only by name.
     */
    private List<String> getPurchasedProductBarCodes() {
        List<String> barcodes = new ArrayList<>(templateMap.size());
        for (ProductTypeTemplate template : templateMap.keySet()) {
            String barcode = template.getBarcode();
            if (barcode != null && barcode.length() > 0)
                barcodes.add(barcode);
        }
        return barcodes;
    }

    /**
     * Scans every product type that has a barcode; if any of its barcodes belongs to a template,
     * the type is stored under its getBarcode() value, and that key is what
     * matchPurchasingAndStockTemplates looks up with the template barcode.
     */
    private Map<String, ProductType> getBarcodeToProductTypeMap(List<String> barcodes) {
        Map<String, ProductType> map = new HashMap<>();
        for (ProductType productType : dao.findAllWithBarcode()) {
            for (String barcode : productType.getBarcodes()) {
                if (barcodes.contains(barcode))
                    map.put(productType.getBarcode(), productType);
            }
        }
        return map;
    }

    /**
     * Maps names of non-deleted product types that have no barcode; when several share a name, the
     * last one returned by findAll wins.
     */
    private Map<String, ProductType> getNameToProductTypeMap() {
        Map<String, ProductType> map = new HashMap<>();
        for (ProductType productType : dao.findAll()) {
            if (!productType.isDeleted() && StringUtils.isEmptyOrNull(productType.getBarcode()))
                map.put(productType.getName(), productType);
        }
        return map;
    }

    /**
     * Static lookup backed by the mapper of the latest constructed form. When the default party is
     * not VAT liable, the price is replaced by zero, so every price maps to whatever tax type the
     * mapper gives for zero.
     */
    static TaxType findTaxType(BigDecimal price) {
        if (!Party.defaultParty().isVatLiable())
            price = BigDecimal.ZERO;
        return taxTypeMapper.get(price);
    }

    /**
     * Case-insensitive lookup in the shared metric map; code must not be null, and an unknown code
     * gives null.
     */
    static Metric findMetric(String code) {
        return ProductLibraryForm.metricMap.get(code.toLowerCase());
    }

    /**
     * Delegates to TemplateMatcher with this form's DAO and catalog; AddAction calls it before
     * opening its transaction.
     */
    private void matchTemplatesWithProducts(ProductTypeTemplate purchasingTemplate) {
        TemplateMatcher matcher = new TemplateMatcher(dao, catalog, purchasingTemplate);
        matcher.match();
    }

    /**
     * Builds a catalog product from the row values, attaches the chosen preparation points, places
     * it in the given category (or a found or created one), links it back to the template, saves
     * it and broadcasts its creation. Broadcasting may first open a Slorder category dialog for
     * each paired organization unit.
     */
    private CatalogProduct createCatalogProductFromTemplate(CatalogProductTemplate template, String name, String mobileName,
                                                            String buttonText, Color buttonColor,
                                                            CatalogCategory category,
                                                            List<OrderPreparationPoint> preparationPoints) {
        CatalogProduct catalogProduct = template.createCatalogProduct(name, mobileName, buttonText, buttonColor);
        catalogProduct.getOrderPreparationPoints().addAll(preparationPoints);
        // Reached when the caller passes no category. AddAction always passes one, so this branch
        // serves other callers.
        if (category == null)
            category = createCategoryForPath(catalog.getRootCatalogCategory(), getCategoryPath(template));
        category.getProducts().add(catalogProduct);
        // The link lets AddAction's "already exists" check and SellingPanel.updateCategory see the
        // product afterwards; for special products AddAction clears it again.
        template.setCatalogProduct(catalogProduct);
        catalogProduct.save(session);
        // The event carries the new product id and the venue-to-category map, so the map is
        // collected (possibly through dialogs) before the event is sent in this session.
        BroadcastingSystem.getInstance().sendEvent(
                session,
                BroadcastEventType.CATALOG_PRODUCT_CREATED_V2,
                new CatalogProductCreatedEventData(catalogProduct.getId(), getSlorderCategoryIdsMap()));
        return catalogProduct;
    }

    /**
     * For each organization unit of the catalog that is paired with Slorder, it opens a category
     * selection dialog whose callback records the chosen category's Slorder id under that unit's
     * venue id. Units where the callback never fires have no entry in the map.
     */
    private Map<String,String> getSlorderCategoryIdsMap() {
        Map<String,String> venueToSlorderCategoryIdMap = new HashMap<>();
        Set<Party> organizationUnits = catalog.getOrganizationUnits();
        for (Party organizationUnit : organizationUnits) {
            OrganizationUnitSettings unitSettings = OrganizationUnitSettings.get(organizationUnit);
            if (unitSettings.isSlorderPaired()) {
                String slorderVenueId = unitSettings.getSlorderVenueId();
                try {
                    SelectSlorderCategoryDialog dialog = new SelectSlorderCategoryDialog(this, (SlorderCategory category) ->
                        venueToSlorderCategoryIdMap.put(slorderVenueId, category.getSlorderId()));
                    dialog.setVisible(true);
                } catch (SlorderServiceException e) {
                    // A Slorder service failure while building the dialog is turned into a
                    // UserException shown to the user, which stops the add.
                    throw new UserException(e);
                }
            }
        }
        return venueToSlorderCategoryIdMap;
    }

    /**
     * The template's category path, with its last level dropped when the shallow category system
     * is ticked.
     */
    private List<String> getCategoryPath(CatalogProductTemplate template) {
        return getShallowerPathIfNeeded(template.getCategoryPath());
    }

    /**
     * Finds the category without creating anything; updateCategory uses it, and a null result is
     * shown as the last path name followed by "*".
     */
    private CatalogCategory findCategoryForPath(CatalogCategory root, List<String> path) {
        return findOrCreateCategoryForPath(root, path, false);
    }

    /**
     * Trims the path again before walking it. Paths from getCategoryPath are already trimmed, so
     * with the box ticked ["Drinks","Beer","Bottled"] becomes ["Drinks","Beer"] there and
     * ["Drinks"] here.
     */
    private CatalogCategory createCategoryForPath(CatalogCategory root, List<String> path) {
        path = getShallowerPathIfNeeded(path);
        return findOrCreateCategoryForPath(root, path, true);
    }

    /**
     * Drops the last path element only when the box is ticked and the path has at least two
     * elements; a one-element path is kept as is, so the result is never empty unless the input
     * was.
     */
    private List<String> getShallowerPathIfNeeded(List<String> path) {
        if (useShallowCategorySystemCheckBox.isSelected())
            path = path.size()>1 ? path.subList(0, path.size()-1) : path;
        return path;
    }

    /**
     * Walks from root through each name in turn. At the first missing level it returns null, or
     * with create set it creates that level and every remaining one. Example: with only "Drinks"
     * present, ["Drinks","Beer","Bottled"] finds Drinks, then creates Beer and Bottled under it.
     */
    private CatalogCategory findOrCreateCategoryForPath(CatalogCategory root, List<String> path, boolean create) {
        LinkedList<String> names = new LinkedList<>(path);
        CatalogCategory category = root;
        while (!names.isEmpty()) {
            String name = names.removeFirst();
            CatalogCategory childCategory = findChildCategory(category, name);
            if (childCategory == null)
                return create ? createCategoryForPath(names, category, name) : null;
            category = childCategory;
        }
        return category;
    }

    /**
     * Creates name under category, then keeps descending through the rest of names, creating and
     * saving one child per level; each level opens a category dialog, so cancelling at any level
     * throws AbortActionException after the earlier levels were saved.
     */
    private CatalogCategory createCategoryForPath(LinkedList<String> names, CatalogCategory category, String name) {
        do {
            CatalogCategory newCategory = showCreateCategoryForm(name);
            category.getChildCategories().add(newCategory);
            newCategory.save(session);
            category = newCategory;
        } while (!names.isEmpty() && (name = names.removeFirst()) != null);
        return category;
    }

    /**
     * Matches a child by name ignoring case and all whitespace, so "Soft Drinks" matches
     * "softdrinks"; the first matching child wins.
     */
    private CatalogCategory findChildCategory(CatalogCategory category, String name) {
        for (CatalogCategory cat : category.getChildCategories(false)) {
            String normalizedName = name.replaceAll("\\s+", "");
            String normalizedCategoryName = cat.getName().replaceAll("\\s+", "");
            if (normalizedName.equalsIgnoreCase(normalizedCategoryName))
                return cat;
        }
        return null;
    }

    /**
     * Asks the user for button text and color for a new category named after the path element; any
     * response other than "OK" aborts the whole action with AbortActionException.
     */
    private CatalogCategory showCreateCategoryForm(String name) {
        CategoryButtonForm form = new CategoryButtonForm();
        form.setName(name);
        MgDialog dialog = new MgDialog(this, I18n.i18n("ProductLibraryForm.CategoryButtonForm.Title", "Catalog category button"), true, form);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The form's action closes the dialog, after which the response is read.
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
        if (!"OK".equals(form.getResponse()))
            throw new AbortActionException();
        // The category name is always the path element; the form only supplies button text and
        // color.
        CatalogCategory newCategory = new CatalogCategory(null, name, "", form.getButtonColor());
        newCategory.setButtonText(form.getText());
        return newCategory;
    }

    /**
     * The scanner listener is registered only while the panel is in a displayable hierarchy and
     * removed in removeNotify, so scans reach this form only while it is shown.
     */
    public void addNotify() {
        super.addNotify();
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    public void removeNotify() {
        super.removeNotify();
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    /**
     * Builds the vertical list of rows for the selected template: rows are sorted by name, and
     * when a priority template exists every other row starts unticked. Name, mobile name and gross
     * price get key listeners for moving between rows.
     */
    private void addFieldsForCatalogProducts(ProductTypeTemplate productTypeTemplate) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Any key from the list model is present in templateMap, because the model was built from
        // its key set.
        List<CatalogProductTemplate> catalogProductTemplates = templateMap.get(productTypeTemplate);
        // Sorts the list stored in templateMap itself, so the new order persists for later
        // selections of the same template.
        sortTemplates(catalogProductTemplates);
        CatalogProductTemplate priorityTemplate = getPriorityTemplate(catalogProductTemplates);
        int index = 0;
        for (CatalogProductTemplate template : catalogProductTemplates) {
            SellingPanel sellingPanel = new SellingPanel(template, index++);
            // Without a priority template every row stays ticked, as set in the SellingPanel
            // constructor.
            if (priorityTemplate != null && !priorityTemplate.equals(template))
                sellingPanel.setSelected(false);
            sellingPanels.add(sellingPanel);
            panel.add(sellingPanel);
            sellingPanel.nameField.addKeyListener(new MyKeyAdapter(sellingPanel, sellingPanel.nameField));
            sellingPanel.mobileNameField.addKeyListener(new MyKeyAdapter(sellingPanel, sellingPanel.mobileNameField));
            // The listener goes on the gross field's editor component because key events arrive
            // there, while the field itself is what MyKeyAdapter looks up as the column.
            sellingPanel.grossPriceField.getEditor().getEditorComponent().addKeyListener(new MyKeyAdapter(sellingPanel, sellingPanel.grossPriceField));
        }
        unitsPanel.add(panel, BorderLayout.NORTH);
    }

    /**
     * Orders by String.compareTo, which is case-sensitive: "Zebra" sorts before "apple".
     */
    private void sortTemplates(List<CatalogProductTemplate> catalogProductTemplates) {
        Collections.sort(catalogProductTemplates, new Comparator<CatalogProductTemplate>() {
            @Override
            public int compare(CatalogProductTemplate template1, CatalogProductTemplate template2) {
                return template1.getName().compareTo(template2.getName());
            }
        });
    }

    /**
     * Returns the first template whose inventory quantity equals 0.03, or else the last one equal
     * to 0.1, or null; compareTo ignores scale, so 0.030 also counts as 0.03. Templates without a
     * product type template or quantity are skipped.
     */
    private CatalogProductTemplate getPriorityTemplate(List<CatalogProductTemplate> catalogProductTemplates) {
        CatalogProductTemplate priorityTemplate = null;
        for (CatalogProductTemplate template : catalogProductTemplates) {
            if (template.getProductTypeTemplate() != null && template.getProductTypeTemplate().getQuantityForInventoryKeeping() != null) {
                if (new BigDecimal("0.03").compareTo(template.getProductTypeTemplate().getQuantityForInventoryKeeping()) == 0)
                    return template;
                if (new BigDecimal("0.1").compareTo(template.getProductTypeTemplate().getQuantityForInventoryKeeping()) == 0)
                    priorityTemplate = template;
            }

        }
        return priorityTemplate;
    }

    public JClose getCloseButton() {
        return closeButton;
    }

    /**
     * Loads the template map and puts a copy of its keys in a single-selection model, so filtering
     * never changes the map's key set.
     */
    private void initDocument() {
        templateMap = ProductLibraryUtils.loadTemplateMap();
        model = new ProductTypeTemplateListModel(new ArrayList<>(templateMap.keySet()));
        purchasingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        purchasingList.setModel(model);
    }

    /**
     * GUI-builder layout. mainPanel has three rows: instructions and the last-added label, the
     * split pane with search on the left and results on the right, and the button bar. Field names
     * here must match the fields used elsewhere.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JSplitPane splitPane1 = new JSplitPane();
        splitPane1.setName("ProductLibraryForm.MainSplitPane");
        mainPanel.add(splitPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, 200), null, 0, false));
        searchPanel = new JPanel();
        searchPanel.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1));
        splitPane1.setLeftComponent(searchPanel);
        final JScrollPane scrollPane1 = new JScrollPane();
        searchPanel.add(scrollPane1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        purchasingList = new MgList();
        scrollPane1.setViewportView(purchasingList);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        searchPanel.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        searchField = new MgTextField();
        panel1.add(searchField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Find");
        mgLabel1.setDisplayedMnemonic('I');
        mgLabel1.setDisplayedMnemonicIndex(1);
        mgLabel1.setZz_i18n("ProductLibraryForm.SearchLabel");
        panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newProductButton = new MgButton();
        newProductButton.setText("Product not in library");
        newProductButton.setZz_i18n("ProductLibraryForm.NewProductButton");
        panel1.add(newProductButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Purchasing products");
        mgLabel2.setDisplayedMnemonic('P');
        mgLabel2.setDisplayedMnemonicIndex(0);
        mgLabel2.setZz_i18n("ProductLibraryForm.PurchasingProductsLabel");
        searchPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showAdditionalProductInfoCheckBox = new MgCheckBox();
        showAdditionalProductInfoCheckBox.setSelectedDefault(false);
        showAdditionalProductInfoCheckBox.setText("show additional info");
        showAdditionalProductInfoCheckBox.setZz_i18n("ProductLibraryForm.ShowAdditionalProductInfoCheckBox");
        searchPanel.add(showAdditionalProductInfoCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        resultPanel = new JPanel();
        // Result panel rows: 0 names and product group, 1 scrolling units panel holding the
        // SellingPanel rows, 2 preparation point selector, 3 option checkboxes with the Add
        // button.
        resultPanel.setLayout(new GridLayoutManager(4, 1, new Insets(10, 10, 10, 10), -1, -1));
        splitPane1.setRightComponent(resultPanel);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        resultPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(null, "Select the units you wish to add$$ProductLibraryForm.SelectProductsLabel.Text", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane2 = new JScrollPane();
        scrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel2.add(scrollPane2, BorderLayout.CENTER);
        unitsPanel = new JPanel();
        unitsPanel.setLayout(new BorderLayout(0, 0));
        scrollPane2.setViewportView(unitsPanel);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        resultPanel.add(panel3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel3.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        setBarcodeCheckBox = new MgCheckBox();
        setBarcodeCheckBox.setSelectedDefault(true);
        setBarcodeCheckBox.setText("set barcode");
        setBarcodeCheckBox.setZz_i18n("ProductLibraryForm.SetBarcodeCheckBox");
        panel4.add(setBarcodeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        virtualAsPurchaseCheckBox = new MgCheckBox();
        virtualAsPurchaseCheckBox.setSelectedDefault(false);
        virtualAsPurchaseCheckBox.setText("use virtual as purchase");
        virtualAsPurchaseCheckBox.setZz_i18n("ProductLibraryForm.VirtualAsPurchaseCheckBox");
        panel4.add(virtualAsPurchaseCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useShallowCategorySystemCheckBox = new MgCheckBox();
        useShallowCategorySystemCheckBox.setSelectedDefault(false);
        useShallowCategorySystemCheckBox.setText("use shallow category system");
        useShallowCategorySystemCheckBox.setZz_i18n("ProductLibraryForm.UseShallowCategorySystemCheckbox");
        panel4.add(useShallowCategorySystemCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addButton = new MgButton();
        // Starts disabled; PurchasingListSelectionListener enables it only while a template is
        // selected.
        addButton.setEnabled(false);
        addButton.setText("Add (F9)");
        addButton.setMnemonic('A');
        addButton.setDisplayedMnemonicIndex(0);
        addButton.setZz_i18n("ProductLibraryForm.Add");
        panel3.add(addButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        resultPanel.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Purchasing product:");
        mgLabel3.setZz_i18n("ProductLibraryForm.PurchasingProductLabel");
        panel5.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchasingProductTextField = new MgTextField();
        panel5.add(purchasingProductTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Inventory product:");
        mgLabel4.setZz_i18n("ProductLibraryForm.InventoryProductLabel");
        panel5.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryProductNameField = new MgTextField();
        panel5.add(inventoryProductNameField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Base name:");
        mgLabel5.setZz_i18n("ProductLibraryForm.BaseNameLabel");
        panel5.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        baseNameField = new MgTextField();
        panel5.add(baseNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Product group:");
        mgLabel6.setZz_i18n("ProductLibraryForm.ProductGroupLabel");
        panel5.add(mgLabel6, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupComboBox = new ProductTypeGroupComboBox();
        panel5.add(productTypeGroupComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1));
        resultPanel.add(panel6, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel6.setBorder(BorderFactory.createTitledBorder(null, "Select the printers, where orders of this product should be printed$$ProductLibraryForm.SelectOrderPreparationPointsLabel.Text", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        preparationPointsSelectListField = new JSelectListField();
        preparationPointsSelectListField.setVisibleRowCount(4);
        panel6.add(preparationPointsSelectListField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new JClose();
        panel7.add(closeButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel7.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        updateWeightAndDensity = new MgButton();
        updateWeightAndDensity.setText("Update weight and density");
        updateWeightAndDensity.setZz_i18n("ProductLibraryForm.UpdateWeightAndDensity");
        panel7.add(updateWeightAndDensity, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel8, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Instructions how to add product:");
        mgLabel7.setZz_i18n("ProductLibraryForm.InstructionsHowToAddProductType");
        panel8.add(mgLabel7, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Last product added:");
        mgLabel8.setZz_i18n("ProductLibraryForm.LastProductAddedLabel");
        panel8.add(mgLabel8, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lastProductAddedLabel = new MgLabel();
        // Replaced in the constructor with the localized "no product added" text and later by
        // AddAction with the last purchase name.
        lastProductAddedLabel.setText("none");
        lastProductAddedLabel.setWrapStyleWord(true);
        panel8.add(lastProductAddedLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel8.add(spacer2, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        mgLabel1.setLabelFor(searchField);
        mgLabel2.setLabelFor(searchField);
        mgLabel3.setLabelFor(purchasingProductTextField);
        mgLabel4.setLabelFor(inventoryProductNameField);
        mgLabel5.setLabelFor(baseNameField);
        mgLabel6.setLabelFor(productTypeGroupComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Shows toString of the template when additional info is ticked, otherwise just its name, and
     * appends a localized "not current" marker for templates that are not current.
     */
    private class PurchasingListCellRenderer extends MgListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ProductTypeTemplate template = (ProductTypeTemplate) value;
            String text = showAdditionalProductInfoCheckBox.isSelected() ? String.valueOf(template) : template.getName();
            if (!template.isCurrent())
                text = text + " (" + I18n.i18n("ProductLibraryForm.NotCurrent", "not current") + ")";
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Closes the form's session; anything that uses session afterwards fails, which is why
     * AddAction also clicks close after a stale-object conflict.
     */
    private class CloseActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            session.close();
            session = null;
        }
    }

    /**
     * Sets a fixed text in the search field, which runs the search through the document listener;
     * when exactly one template matches, it becomes selected.
     */
    private class NewProductListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            searchField.setText("Nov artikel");
        }
    }

    /**
     * List model that keeps the full template list and a filtered view; performSearch rebuilds the
     * view and drives the list's selection.
     */
    class ProductTypeTemplateListModel extends AbstractListModel {
        private List<ProductTypeTemplate> allTemplates;
        private List<ProductTypeTemplate> filteredList = new ArrayList<>();

        ProductTypeTemplateListModel(List<ProductTypeTemplate> templates) {
            this.allTemplates = templates;
            // Starts unfiltered, and this call also clears the list selection, so purchasingList
            // must already exist.
            performSearch(null);
        }

        @Override
        public int getSize() {
            return filteredList.size();
        }

        @Override
        public Object getElementAt(int index) {
            return filteredList.get(index);
        }

        /**
         * Clears the view, refills it with all templates for null or empty text, else with
         * templates whose name or barcode contains the text case-insensitively, and fires remove
         * and add events around the change.
         */
        public void performSearch(String text) {
            fireIntervalRemoved(this, 0, getSize());
            filteredList.clear();
            if (text==null || text.length()==0)
                filteredList.addAll(allTemplates);
            else {
                // Only dots are escaped, so other characters keep their regex meaning. Example:
                // "0.5" becomes "(?i:.*0\.5.*)", which matches "Cola 0.5 l" but not "Cola 025".
                text = "(?i:.*" + text.replaceAll("\\.", "\\\\.") + ".*)";
                for (ProductTypeTemplate template : allTemplates) {
                    if (template.getName().matches(text) || (template.getBarcode()!=null && template.getBarcode().matches(text)))
                        filteredList.add(template);
                }
            }
            fireIntervalAdded(this, 0, getSize());
            // A single match is selected automatically, which rebuilds the rows; any other count
            // clears the selection and empties the result side.
            if (getSize()==1)
                purchasingList.setSelectedIndex(0);
            else
                purchasingList.clearSelection();
        }
    }

    /**
     * One editable row per catalog-product template: a checkbox, name with category button, mobile
     * name, net and gross price and sales button. Only the first row shows column labels.
     */
    private class SellingPanel extends JPanel {
        private CatalogProductTemplate template;
        private CatalogCategory category;
        private MgCheckBox checkBox;
        private MgTextField nameField;
        private MgTextField mobileNameField;
        private SalesButtonField salesButtonField;
        private JMoneyField netPriceField;
        private JMoneyField grossPriceField;
        private MgButton categoryButton;
        private MgLabel nameLabel;
        private MgLabel mobileNameLabel;
        private MgLabel netPriceLabel;
        private MgLabel grossPriceLabel;
        private MgLabel quickButtonLabel;
        private MgLabel groupLabel;
        private JPanel mainPanel;
        /**
         * Re-entrancy guards: each price listener sets the other side's flag while writing the
         * converted value, so the write does not bounce back and overwrite the field being typed.
         */
        private boolean recalculatingGrossPrice;
        private boolean recalculatingNetPrice;

        public SellingPanel(CatalogProductTemplate template, int index) {
            super(new BorderLayout());
            $$$setupUI$$$();
            add(mainPanel);
            this.template = template;
            // Index 0 carries the column headers, and its price labels follow the same mode rules
            // as the price fields; later rows hide all labels so they line up under the first.
            if (index==0) {
                netPriceLabel.setVisible(net || both);
                grossPriceLabel.setVisible(gross || both);
                mobileNameLabel.setVisible(Application.isUsingMobileDevices());
            } else {
                nameLabel.setVisible(false);
                mobileNameLabel.setVisible(false);
                netPriceLabel.setVisible(false);
                grossPriceLabel.setVisible(false);
                quickButtonLabel.setVisible(false);
            }
            checkBox.setText("");
            // Rows start ticked; addFieldsForCatalogProducts may untick them afterwards.
            setSelected(true);
            // Rows 1 to 9 get a digit mnemonic; the tenth row onward has none.
            addShortcutIfPossible(checkBox, index + 1);
            nameField.setText(template.getName());
            mobileNameField.setText(template.getMobileName());
            mobileNameField.setVisible(Application.isUsingMobileDevices());
            // Up to 8 fraction digits lets unit prices be entered more precisely than currency
            // cents.
            netPriceField.setMaxNumberOfFractionDigits(8);
            netPriceField.setVisible(net || both);
            grossPriceField.setMaxNumberOfFractionDigits(8);
            grossPriceField.setVisible(gross || both);
            salesButtonField.setText(template.getButtonText());
            salesButtonField.setButtonColor(template.getDisplayColor());
            MgWidgetUtils.registerTextCopier(nameField, mobileNameField, salesButtonField);
            updateCategory();
            // Typing a price and unticking the box are linked: price edits go to
            // CheckBoxSelectingDocumentListener for this box, and deselecting clears both prices
            // through CheckBoxItemListener.
            netPriceField.getDocument().addDocumentListener(new CheckBoxSelectingDocumentListener(checkBox));
            checkBox.addItemListener(new CheckBoxItemListener(netPriceField));
            grossPriceField.getDocument().addDocumentListener(new CheckBoxSelectingDocumentListener(checkBox));
            checkBox.addItemListener(new CheckBoxItemListener(grossPriceField));
            categoryButton.addActionListener(new CategoryButtonActionListener());

            // Typing in either price recalculates the other with the template's tax type, so the
            // gross value stays filled even when only the net field is visible.
            grossPriceField.addChangeListener(new GrossPriceFieldChangeListener(template));

            netPriceField.addChangeListener(new NetPriceFieldChangeListener(template));
        }

        public void setSelected(boolean selected) {
            checkBox.setSelected(selected);
        }

        /**
         * Picks the row's category: the parent of an existing catalog product, or the category
         * found for the template path (never created here). In shallow mode it then climbs one
         * level unless the parent is the catalog root.
         */
        private void updateCategory() {
            List<String> categoryPath = getCategoryPath(template);
            CatalogProduct catalogProduct = template.getCatalogProduct();
            if (catalogProduct == null)
                this.category = findCategoryForPath(catalog.getRootCatalogCategory(), categoryPath);
            else
                this.category = catalogProduct.getParentCategory();
            // Example with the box ticked: path ["Drinks","Beer","Bottled"] is trimmed to
            // ["Drinks","Beer"], Beer is found, and since its parent Drinks is not the root,
            // Drinks becomes the row's category.
            if (useShallowCategorySystemCheckBox.isSelected() && category!=null)
                if (category.getParentCategory()!=null && !category.getParentCategory().equals(catalog.getRootCatalogCategory()))
                    category = category.getParentCategory();
            // When no category is found, the button shows the last path name plus "*", and
            // AddAction will create the path; this needs a non-empty path. Found names are shown
            // with runs of whitespace collapsed to one space.
            categoryButton.setText(category == null ? categoryPath.get(categoryPath.size() - 1) + "*" : category.getName().replaceAll("\\s+", " "));
        }

        /**
         * For index 3 the text becomes " (3)" and the mnemonic is the character '3'; indexes
         * outside 1 to 9 change nothing.
         */
        private void addShortcutIfPossible(MgCheckBox checkBox, int index) {
            if (0 < index && index <= 9) {
                final int mnemonicChar = '0' + index;
                checkBox.setText(this.checkBox.getText() + " (" + index + ")");
                this.checkBox.setMnemonic(mnemonicChar);
            }
        }

        public CatalogProductTemplate getTemplate() {
            return template;
        }

        public CatalogCategory getCategory() {
            return category;
        }

        /**
         * Always the gross value; in net-only mode it is kept filled by
         * NetPriceFieldChangeListener, and null when the row was unticked or left empty.
         */
        public Money getMoneyValue() {
            return grossPriceField.getMoney();
        }

        public String getName() {
            return nameField.getText();
        }

        public String getMobileName() {
            return mobileNameField.getText();
        }

        public String getButtonText() {
            return salesButtonField.getText();
        }

        public Color getButtonColor() {
            return salesButtonField.getButtonColor();
        }

        public boolean isTemplateSelected() {
            return checkBox.isSelected();
        }

        /**
         * colIndex is a position in mainPanel's child order, which is the order of the add calls
         * in $$$setupUI$$$: mobileNameField is 1, netPriceField 2, grossPriceField 3.
         */
        public Component getField(int colIndex) {
            return mainPanel.getComponent(colIndex);
        }

        /**
         * Returns the position of component among mainPanel's direct children, or -1 when it is
         * not a direct child.
         */
        public int indexOf(Component component) {
            int i = 0;
            for (Component c : mainPanel.getComponents()) {
                if (c==component)
                    return i;
                i++;
            }
            return -1;
        }

        /**
         * Converts the typed net price to gross with the template's tax type and writes it to the
         * gross field.
         */
        private class NetPriceFieldChangeListener extends JMoneyFieldChangeListener {
            private final CatalogProductTemplate template;

            public NetPriceFieldChangeListener(CatalogProductTemplate template) {
                this.template = template;
            }

            @Override
            public void changeOccured() {
                // Returns when this change was caused by the gross listener writing the net field.
                if (recalculatingNetPrice)
                    return;
                SellingPanel.this.recalculatingGrossPrice = true;
                grossPriceField.setMoney(PriceUtils.convertToGross(netPriceField.getMoney(), template.getTaxType()));
                SellingPanel.this.recalculatingGrossPrice  = false;
            }
        }

        /**
         * Mirror of the net listener: writes the net value derived from the typed gross price.
         */
        private class GrossPriceFieldChangeListener extends JMoneyFieldChangeListener {
            private final CatalogProductTemplate template;

            public GrossPriceFieldChangeListener(CatalogProductTemplate template) {
                this.template = template;
            }

            @Override
            public void changeOccured() {
                if (recalculatingGrossPrice)
                    return;
                SellingPanel.this.recalculatingNetPrice = true;
                netPriceField.setMoney(PriceUtils.convertToNet(grossPriceField.getMoney(), template.getTaxType()));
                SellingPanel.this.recalculatingNetPrice = false;
            }
        }

        /**
         * Opens a catalog tree selector; on "OK" the row's category is replaced by the selection,
         * which may be null, in which case the button text stays and AddAction creates the
         * category from the template path.
         */
        private class CategoryButtonActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                final CatalogCategoryTreeSelectorDialog selector = new CatalogCategoryTreeSelectorDialog(catalog, ProductLibraryForm.this);
                selector.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("OK".equals(e.getActionCommand())) {
                            category = selector.getSelectedCatalogCategory();
                            if (category != null)
                                categoryButton.setText(category.getName());
                        }
                        selector.setVisible(false);
                        selector.dispose();
                    }
                });
                selector.setVisible(true);
            }
        }

        /**
         * Two-row grid: labels in row 0 and inputs in row 1, columns checkbox, name with category
         * button, mobile name, net, gross and sales button.
         */
        private void $$$setupUI$$$() {
            mainPanel = new JPanel();
            mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
            checkBox = new MgCheckBox();
            checkBox.setText("CheckBox");
            mainPanel.add(checkBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            mobileNameField = new MgTextField();
            mainPanel.add(mobileNameField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
            netPriceField = new JMoneyField();
            netPriceField.setColumns(6);
            mainPanel.add(netPriceField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            grossPriceField = new JMoneyField();
            grossPriceField.setColumns(6);
            mainPanel.add(grossPriceField, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            salesButtonField = new SalesButtonField();
            mainPanel.add(salesButtonField, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            nameLabel = new MgLabel();
            nameLabel.setText("Name / Group");
            nameLabel.setZz_i18n("ProductLibraryForm.NameGroupLabel");
            mainPanel.add(nameLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            mobileNameLabel = new MgLabel();
            mobileNameLabel.setText("Name for mobile device:");
            mobileNameLabel.setZz_i18n("CatalogProductForm.ProductNameForMobileDeviceLabel");
            mainPanel.add(mobileNameLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            netPriceLabel = new MgLabel();
            netPriceLabel.setText("Net price");
            netPriceLabel.setZz_i18n("ProductLibraryForm.NetPrice");
            mainPanel.add(netPriceLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            grossPriceLabel = new MgLabel();
            grossPriceLabel.setText("Gross price");
            grossPriceLabel.setZz_i18n("ProductLibraryForm.GrossPrice");
            mainPanel.add(grossPriceLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            quickButtonLabel = new MgLabel();
            quickButtonLabel.setText("Quick Button:");
            quickButtonLabel.setZz_i18n("CatalogProductForm.QuickButtonLabel");
            mainPanel.add(quickButtonLabel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final JPanel panel1 = new JPanel();
            panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
            mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            nameField = new MgTextField();
            panel1.add(nameField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
            final Spacer spacer1 = new Spacer();
            panel1.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
            categoryButton = new MgButton();
            categoryButton.setText("Button");
            panel1.add(categoryButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(200, -1), new Dimension(200, -1), new Dimension(200, -1), 0, false));
            netPriceLabel.setLabelFor(netPriceField);
            grossPriceLabel.setLabelFor(grossPriceField);
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mainPanel;
        }
    }

    /**
     * Clears the linked price field when its row is unticked, so getMoneyValue returns null and
     * AddAction adds no price.
     */
    private static class CheckBoxItemListener implements ItemListener {
        private JMoneyField moneyField;

        public CheckBoxItemListener(JMoneyField moneyField) {
            this.moneyField = moneyField;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.DESELECTED)
                moneyField.setMoney(null);
        }
    }

    /**
     * On a scan it selects the first template whose barcode equals the scanned one, after clearing
     * the search so the template is in the list; focus moves to the units panel whether or not a
     * template matched.
     */
    private class MyBarcodeScannerListener extends BarcodeScannerAdapter {
        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            for (ProductTypeTemplate template : templateMap.keySet()) {
                if (event.getBarcode().equals(template.getBarcode())) {
                    // Clearing the text already refilters through the document listener; the
                    // explicit call guarantees an unfiltered list before setSelectedValue scrolls
                    // to the template.
                    searchField.setText(null);
                    model.performSearch(null);
                    purchasingList.setSelectedValue(template, true);
                    break;
                }
            }
            MgWidgetUtils.focusFirstComponent(unitsPanel);
        }
    }

    /**
     * Creates product types for the selected purchasing template and for each ticked row, then
     * catalog products in their categories with the gross price, all in one transaction. A
     * stale-object conflict makes the user reopen the library.
     */
    private class AddAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                String purchaseProductName = purchasingProductTextField.getText();
                ProductTypeGroup productTypeGroup = productTypeGroupComboBox.getProductTypeGroup();
                boolean useBarcodes = setBarcodeCheckBox.isSelected();
                boolean useVirtualAsPurchase = virtualAsPurchaseCheckBox.isSelected();
                // Matching runs before the transaction so existing product types are linked and
                // only missing ones get created.
                matchTemplatesWithProducts(selectedTemplate);
                Transaction tx = session.beginTransaction();
                // Creates missing types for the purchasing side, using the purchasing and
                // inventory names; the linked set keeps insertion order and ignores duplicates
                // from the rows.
                LinkedHashSet<ProductType> addedProductTypes = selectedTemplate.createMissingProductTypes(session, useBarcodes, useVirtualAsPurchase, purchaseProductName, inventoryProductNameField.getText(), productTypeGroup);
                try {
                    for (SellingPanel panel : sellingPanels) {
                        // Unticked rows are skipped entirely, so neither product types nor catalog
                        // products are created for them.
                        if (panel.isTemplateSelected()) {
                            CatalogProductTemplate template = panel.getTemplate();
                            ProductTypeTemplate productTypeTemplate = template.getProductTypeTemplate();
                            addedProductTypes.addAll(
                                    productTypeTemplate.createMissingProductTypes(session, useBarcodes, useVirtualAsPurchase, panel.getName(), null, productTypeGroup));
                            CatalogCategory category = panel.getCategory();
                            // A row without a category gets its path created now (asking the user
                            // per missing level), and the new leaf takes its parent's display
                            // color.
                            if (category == null) {
                                category = createCategoryForPath(catalog.getRootCatalogCategory(), getCategoryPath(template));
                                category.setDisplayColor(category.getParentCategory().getDisplayColor());
                                category.save(session);
                            } else if (category.isDeleted(true)) {
                                tx.rollback();
                                throw new UserException(I18n.i18n("ProductLibraryForm.CategoryIsDeleted", "Category '{0}' or one of its parent categories is deleted. Undelete it first.", category.getName()));
                            }
                            // A template already linked to a catalog product cannot be added
                            // twice; special products get their link cleared below, so they can be
                            // added repeatedly.
                            if (template.getCatalogProduct() != null) {
                                tx.rollback();
                                throw new UserException(I18n.i18n("ProductLibraryForm.ProductAlreadyExists", "{0} already exists in the catalog", template.getName()));
                            }
                            CatalogProduct catalogProduct =
                                    createCatalogProductFromTemplate(template, panel.getName(), panel.getMobileName(), panel.getButtonText(), panel.getButtonColor(),
                                            category, preparationPointsSelectListField.getSelectedOptions());
                            try {
                                // Records the gross price in the form's price list only when one
                                // was entered.
                                Money price = panel.getMoneyValue();
                                if (price != null)
                                    catalogProduct.getPriceHistory().add(new CatalogProductPrice(catalogProduct, price, priceList));
                            } finally {
                                // Special products are unlinked after each row, so the next add
                                // creates fresh records instead of reusing these.
                                if (selectedTemplate.isSpecialProduct()) {
                                    template.setCatalogProduct(null);
                                    template.getProductTypeTemplate().setProductType(null);
                                }
                            }
                        }
                    }
                    // After the commit, the last-added label, the product types table, list
                    // painting and search focus are updated; on failure none of this runs.
                    tx.commit();
                    lastProductAddedLabel.setText(purchaseProductName);
                    for (ProductType addedProductType : addedProductTypes)
                        productTypesForm.rowAdded(addedProductType);
                    purchasingList.repaint();
                    searchField.selectAll();
                    searchField.requestFocusInWindow();
                } finally {
                    // Walks the selected template and its parents, unlinking product types from
                    // special ones, whether the add succeeded or failed.
                    for (ProductTypeTemplate template = selectedTemplate; template != null; template = template.getParentTemplate()) {
                        if (template.isSpecialProduct())
                            template.setProductType(null);
                    }
                }
            } catch (StaleObjectStateException staleException) {
                // A StaleObjectStateException means another session changed the data; the user is
                // warned and the form is closed, which also closes the session.
                MgOptionPane.showMessageDialog(ProductLibraryForm.this,
                        I18n.i18n("ProductLibraryForm.ReopenLibrary", "Someone changed the catalog. Please reopen the library to prevent losing the changes."),
                        I18n.i18n("ProductLibraryForm.ChangeDetected", "Change detected"),
                        MgOptionPane.MessageType.WARNING_MESSAGE
                );
                closeButton.doClick();
            }
        }
    }

    /**
     * Rebuilds the right side for the new selection: rows, purchasing and inventory names, base
     * name, group chooser and Add button state.
     */
    private class PurchasingListSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Old rows are dropped before new ones are built, so MyKeyAdapter indices always refer
            // to the current template's rows.
            sellingPanels.clear();
            unitsPanel.removeAll();
            purchasingProductTextField.setText("");
            inventoryProductNameField.setText("");
            selectedTemplate = (ProductTypeTemplate) purchasingList.getSelectedValue();
            productTypeGroupComboBox.setEnabled(selectedTemplate!=null);
            if (selectedTemplate != null) {
                addFieldsForCatalogProducts(selectedTemplate);
                purchasingProductTextField.setText(selectedTemplate.getName());
                if (selectedTemplate.getParentTemplate() != null)
                    inventoryProductNameField.setText(selectedTemplate.getParentTemplate().getName());
            }
            // The inventory name is editable only when the template has a parent stock template.
            inventoryProductNameField.setEditable(selectedTemplate != null && selectedTemplate.getParentTemplate()!=null);
            baseNameField.setVisible(selectedTemplate != null && selectedTemplate.isSpecialProduct());
            // Loading the new base name must not count as a rename, so the listener is off while
            // the text is set; turning it on records that text as the previous name.
            baseNameFieldDocumentListener.setEnabled(false);
            baseNameField.setText(selectedTemplate == null ? "" : selectedTemplate.getBaseName());
            baseNameFieldDocumentListener.setEnabled(true);
            unitsPanel.revalidate();
            unitsPanel.repaint();
            addButton.setEnabled(selectedTemplate != null);
        }
    }

    /**
     * Links all templates to stored products, updates their stored fields in one transaction, and
     * reports how many fields changed in which products.
     */
    private class UpdateWeightAndDensityActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            List<String> names = new ArrayList<>();
            int fields = updateWeightAndDensity(names);
            showReport(names, fields);
        }

        /**
         * With zero updated fields it shows a short up-to-date message; otherwise it lists the
         * sorted product names and the field and product counts in a report dialog.
         */
        private void showReport(List<String> names, int fields) {
            if (fields == 0)
                MgOptionPane.showMessageDialog(
                        ProductLibraryForm.this,
                        I18n.i18n("ProductLibraryForm.UpdateDialog.UpToDateMessage", "All properties are up to date"),
                        I18n.i18n("ProductLibraryForm.UpdateDialog.Title", "Update complete"));
            else {
                Collections.sort(names, StringUtils.INTERNATIONAL_LEXICAL_COMPARATOR);
                final UpdateReportForm form =
                        new UpdateReportForm(I18n.i18n("ProductLibraryForm.UpdateDialog.UpdateMessage", "Updated {0} properties in {1} products", fields, names.size()), names);
                final MgDialog dialog = new MgDialog(ProductLibraryForm.this, I18n.i18n("ProductLibraryForm.UpdateDialog.Title", "Update complete"), true, form);
                form.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);
            }
        }

        /**
         * @return number of updated fields
         */
        private int updateWeightAndDensity(List<String> names) {
            // Any runtime exception from matching or updating rolls back every template's changes
            // and propagates, so the report is not shown.
            Transaction tx = session.beginTransaction();
            try {
                matchPurchasingAndStockTemplates();
                int fields = 0;
                for (ProductTypeTemplate template : templateMap.keySet()) {
                    int numberOfUpdatedFields = template.updateProductTypeFields();
                    // Only product types that actually changed are named, and that requires the
                    // template to have a product type from the matching pass.
                    if (numberOfUpdatedFields > 0)
                        names.add(template.getProductType().getName());
                    fields += numberOfUpdatedFields;
                }
                tx.commit();
                return fields;
            } catch (RuntimeException ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Propagates a base-name edit: wherever a field starts with the previous base name, that
     * prefix is replaced by the new one. Example: previous "Cola", "Cola 0.5 l" and new "Pepsi"
     * gives "Pepsi 0.5 l".
     */
    private class BaseNameFieldDocumentListener extends MgSimpleDocumentListener {
        private String previousName;
        private boolean enabled;

        @Override
        public void documentChanged(DocumentEvent e) {
            if (!enabled)
                return;
            String newName = baseNameField.getText();
            // previousName is null until the listener is first enabled, so earlier edits only
            // record the name; an unchanged text leaves the fields alone.
            if (previousName != null && !newName.equals(previousName)) {
                updateText(purchasingProductTextField, newName);
                // The inventory name follows only while it is editable, that is when the template
                // has a parent stock template.
                if (inventoryProductNameField.isEditable())
                    updateText(inventoryProductNameField, newName);
                for (SellingPanel sellingPanel : sellingPanels) {
                    updateText(sellingPanel.nameField, newName);
                    updateText(sellingPanel.mobileNameField, newName);
                    // The sales button text is reset to the row's new name, not prefix-replaced.
                    sellingPanel.salesButtonField.setText(sellingPanel.nameField.getText());
                }
            }
            // Updated on each change, so typing renames step by step: deleting the "a" of "Cola"
            // replaces the prefix "Cola" with "Col".
            previousName = newName;
        }

        private void updateText(JTextComponent textField, String newName) {
            // Pattern.quote and quoteReplacement keep characters such as "." or "$" literal;
            // fields that do not start with the previous name are unchanged.
            textField.setText(textField.getText().replaceFirst("^" + Pattern.quote(previousName), Matcher.quoteReplacement(newName)));
        }

        /**
         * Enabling snapshots the current text as the previous name, so the next real edit replaces
         * that prefix.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (enabled)
                previousName = baseNameField.getText();
        }
    }

    /**
     * Moves focus up or down the same column across rows, using row positions in sellingPanels and
     * column positions from SellingPanel.indexOf.
     */
    private class MyKeyAdapter extends KeyAdapter {
        public static final int NEXT = +1;
        public static final int PREVIOUS = -1;
        private SellingPanel sellingPanel;
        private Component field;

        public MyKeyAdapter(SellingPanel sellingPanel, Component field) {
            this.sellingPanel = sellingPanel;
            this.field = field;
        }

        @Override
        public void keyPressed(KeyEvent e) {
            int index = sellingPanels.indexOf(sellingPanel);
            int colIndex = sellingPanel.indexOf(field);
            // Down and Enter go to the next row, Up to the previous one; the event is consumed so
            // the text field does not also handle the key.
            if (e.getKeyCode()==KeyEvent.VK_DOWN || e.getKeyCode()==KeyEvent.VK_ENTER) {
                focusField(index, colIndex, NEXT);
                e.consume();
            } else if (e.getKeyCode()==KeyEvent.VK_UP) {
                focusField(index, colIndex, PREVIOUS);
                e.consume();
            }
        }

        /**
         * Moving down past the last row focuses the preparation point selector; moving up from the
         * first row does nothing.
         */
        private void focusField(int rowIndex, int colIndex, int delta) {
            rowIndex += delta;
            if (delta==NEXT && rowIndex==sellingPanels.size()) {
                preparationPointsSelectListField.requestFocusInWindow();
                return;
            }
            if (rowIndex<0 || rowIndex>=sellingPanels.size())
                return;
            SellingPanel panel = sellingPanels.get(rowIndex);
            panel.getField(colIndex).requestFocusInWindow();
        }
    }

}
