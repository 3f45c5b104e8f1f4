/*
 * Shows, as a table, the purchase packagings of the product type being edited in ProductTypeForm,
 * with PurchasePackagingEditForm as the row editor. updateForm loads the lines through
 * ProductFormUtils. updateData walks the table and saves or updates each packaging's own product
 * type against the parent, so new packagings become SERVICE items in "kos" whose bill of material
 * holds a quantity of the parent. Deleting a row deletes it at once in a separate session and, for
 * hard deletes, queues its product type. That queue is flushed at the end of updateData and
 * cleared by updateForm, so updateForm must run before updateData for a given product.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.PurchasePackagingLine;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class PurchasePackagingForm extends JTableAndEditForm<PurchasePackagingEditForm, PurchasePackagingLine>{

    private final ProductTypeForm productTypeForm;
    /**
     * Product types of hard-deleted lines, deleted in the form's session only when updateData
     * runs.
     */
    private final List<ProductType> hardDeletedProducts = new ArrayList<>();

    public PurchasePackagingForm(ProductTypeForm productTypeForm) {
        // Columns are chosen once, at construction, from the settings current at that moment.
        super(I18n.i18n("PurchasePackagingEditForm.Title", "Purchase packaging"), new JSuperTable(getTableColumnProviders()), true, false, true, true);
        this.productTypeForm = productTypeForm;
        disableExportingAndPrinting();
        setNavigationPanelVisible(false);
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        boolean weighingInventory = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY);
        boolean barcodeOnProductTypeOptionVisible = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
        // Disabled columns appear as null entries in the list, so the positions of the remaining
        // columns stay fixed.
        return Arrays.asList(
                Party.defaultParty().isCanSetPurchasingPackagingName()
                        ? new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductNameColumn", "Name"), String.class, "productType.Name") : null
                ,barcodeOnProductTypeOptionVisible
                        ? new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductBarcodeColumn", "Barcode"), String.class, "productType.Barcode") : null
                ,new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductQuantityAmountColumn", "Quantity"), Quantity.class, "quantity")
                ,weighingInventory
                        ? new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductIsInventoryByWeighingColumn", "Inventory by weighing"), Boolean.class, "productType.InventoryByWeighing") : null
                ,weighingInventory
                        ? new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductPackagingWeightColumn", "Packaging weight"), BigDecimal.class, "productType.PackagingWeight") : null
                ,weighingInventory
                        ? new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductAddOnWeightColumn", "AddOn weight"), BigDecimal.class, "productType.AddOnWeight") : null
                ,weighingInventory
                        ? new PropertyPathTableColumnProvider(I18n.i18n("PurchasePackagingForm.ProductAddOnNameColumn", "AddOn name"), BigDecimal.class, "productType.AddOnName") : null
        );
    }

    @Override
    protected PurchasePackagingEditForm createEditForm() {
        // The edit form captures the parent's metric when it is created.
        return new PurchasePackagingEditForm(productTypeForm.getMetric());
    }

    @Override
    public void handleAdd() {
        // Adding is refused until the parent has a metric, because a new line takes its quantity's
        // metric from the parent.
        if (productTypeForm.getMetric() == null) {
            MgOptionPane.showMessageDialog(this, 
                    I18n.i18n("PurchasePackagingForm.MetricWarning.Text", "Please select metric.")
                    , I18n.i18n("PurchasePackagingForm.MetricWarning.Title", "Select metric")
                    , MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }
        
        super.handleAdd();
    }
    
    public void updateForm(ProductType data, boolean isClone) {
        // Clearing the queue means deletions pending from a previously loaded product are dropped,
        // not executed.
        hardDeletedProducts.clear();
        if (data == null) {
            updateTable(new ArrayList<>());
            return;
        }
        
        Collection<PurchasePackagingLine> packagingLines = ProductFormUtils.getPurchasePackaging(data, productTypeForm.getSession());
        if(isClone) {
            for(PurchasePackagingLine packagingLine: packagingLines) {
                // When cloning, each line gets a fresh ProductType with no id, so updateData
                // creates new packaging products instead of changing the original's.
                packagingLine.setProductType(new ProductType());
            }
        }
        updateTable(packagingLines);
    }

    /**
     * Returns the product type as is if its session is open, otherwise reloads it in the form's session.
     */
    private ProductType getProductTypeWithActiveSession(ProductType productType) {
        // A product type whose session is closed is reloaded into the form's session, so the calls
        // below run against that session.
        if(productType.getSession() != null && productType.getSession().isOpen()) {
            return productType;
        }

        return HibernateUtils.reloadInSession(productTypeForm.getSession(), productType);
    }

    public void updateData(ProductType data) {
        // Looked up once per save and shared by every new packaging product.
        Metric kosMetric = getKosMetric(productTypeForm.getSession());
        for (PurchasePackagingLine purchasePackagingLine : (List<PurchasePackagingLine>) getListModel().getList()) {
            ProductType productType = getProductTypeWithActiveSession(purchasePackagingLine.getProductType());

            // A null id marks an unsaved packaging, either a newly added line or a cloned one.
            if (productType.getId() == null) {
                productType.setType(ProductTypeType.SERVICE);
                productType.setMetric(kosMetric);
                productType.setName(getPackagingName(data, purchasePackagingLine.getQuantity().getAmount(), productType));
                createBillOfMaterial(productType, data, purchasePackagingLine.getQuantity().getAmount());
                productType.setIncludedInInventoryRevision(true);
                productType.setPurchasing(true);
                productType.setProductTypeGroup(data.getProductTypeGroup());

                productType.save(productTypeForm.getSession());

                // Each new packaging product also saves every measurement of the parent product.
                for(Measurement measurement: data.getMeasurements()) {
                    measurement.save(productTypeForm.getSession());
                }
            } else if (purchasePackagingLine.isModified()) {
                // A modified existing packaging gets a bill of material that starts on the date
                // chosen in the edit form and has no end; it keeps the product's inventory keeping
                // method and holds one line of parent × quantity. It replaces the current bill of
                // material.
                BillOfMaterial billOfMaterial = new BillOfMaterial(productType
                        , new DateInterval(purchasePackagingLine.getNewBillOfMaterialDate(), null)
                        , productType.getInventoryKeepingMethod());
                billOfMaterial.addLine(data, purchasePackagingLine.getQuantity().getAmount());
                productType.replaceCurrentBillOfMaterial(billOfMaterial);
                productType.setName(getPackagingName(data, purchasePackagingLine.getQuantity().getAmount(), productType));
            } else {
                // Unmodified packagings are renamed as well, so a generated name follows a renamed
                // parent.
                productType.setName(getPackagingName(data, purchasePackagingLine.getQuantity().getAmount(), productType));
            }

            // Tax type and group are copied from the parent on every save. Accounts are replaced
            // only when the parent has some, so an empty parent list leaves the packaging's
            // accounts as they are.
            productType.setInputTaxType(data.getInputTaxType());
            productType.setProductTypeGroup(data.getProductTypeGroup());
            if(!data.getBookKeepingAccounts().isEmpty()) {
                productType.getBookKeepingAccounts().clear();
                productType.getBookKeepingAccounts().addAll(data.getBookKeepingAccounts());
            }
        }

        // Queued hard deletions run after all lines are saved, in the same session.
        for (ProductType productType: hardDeletedProducts) {
            productType.delete(productTypeForm.getSession());
        }
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        // The delete runs in a newly created session, separate from the form's session, and always
        // reports success.
        Session archiveSession = HibernateUtils.createSession();
        deletable.delete(archiveSession);
        if(((PurchasePackagingLine) deletable).isHardDeleted()) {
            hardDeletedProducts.add(((PurchasePackagingLine) deletable).getProductType());
        }
        return true;
    }

    private void createBillOfMaterial(ProductType productType, ProductType parentProductType, BigDecimal quantity) {
        // Example: a packaging of 12 gets a main bill of material, kept by included product types,
        // with one line "parent × 12".
        BillOfMaterial billOfMaterial = productType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);
        billOfMaterial.addLine(parentProductType, quantity);
    }

    private Metric getKosMetric(Session session) {
        // The first metric named "kos" is used; if none exists, a new Metric is built in memory.
        List<Metric> metrics = MetricDAO.getInstance(session).findByName("kos");
        if (!metrics.isEmpty()) {
            return metrics.get(0);
        }
        return new Metric("kos", "kos", "");
    }
   
    private String getPackagingName(ProductType parentProductType, BigDecimal quantity, ProductType productType) {
        // When users set packaging names themselves, the current name is kept unchanged.
        if(Party.defaultParty().isCanSetPurchasingPackagingName()) {
            return productType.getName();
        }

        // Example: parent "Milk", quantity 12 and a form metric named "l" give "Milk 12,00 l" in a
        // comma-decimal locale, since at least two fraction digits are printed. A null parent
        // yields a leading space.
        NumberFormat formater = NumberFormat.getInstance(MyMediator.getInstance().getDefaultLocale());
        formater.setMinimumFractionDigits(2);
        return  (parentProductType == null ? "" : parentProductType.getName())
                + " " + formater.format(quantity)
                + " " + productTypeForm.getMetric().getName();
    }
    
    public boolean hasPackagingLines() {
        // Counts the rows currently shown in the table.
        return getSuperTable().getTable().getRowCount() > 0;
    }
}
