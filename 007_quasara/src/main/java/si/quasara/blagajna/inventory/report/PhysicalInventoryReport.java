/*
 * Supplies a Jasper physical inventory entry form with its report parameters and a data source of
 * product types, each paired with its available stock at a given time. The constructor loads the
 * inventory and the product type groups into the report's session, and turns a date-only value
 * into the inventory revision time. The data source queries the product types for the chosen
 * groups and inventory. When a date is set, it expands bill-of-materials types into their
 * components, attaches available amounts, drops zero amounts unless asked not to, and sorts the
 * rows by group and then by the chosen key. Field values for each row are answered from the
 * current pair.
 */
package si.quasara.blagajna.inventory.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.AddPhysicalInventoryForm;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.Pair;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class PhysicalInventoryReport extends AbstractReportData {

    private Inventory inventory;
    private java.util.Date date;
    private List<ProductTypeGroup> productTypeGroups;
    private boolean includeProductTypesWithNoEvents;
    private boolean showProductGroups;
    private PriceList priceList;
    private boolean showSalePrice;
    private AddPhysicalInventoryForm.InventorySort inventorySort;
    /**
     * Counts reads of the "row" field rather than data-source records, so if the template reads
     * that field more than once per record, the numbers skip.
     */
    private int row;
    private boolean showStock;

    public PhysicalInventoryReport(Inventory inventory, Date date, List<ProductTypeGroup> productTypeGroups, PriceList priceList,
            boolean showSalePrice, boolean includeProductTypesWithNoEvents, boolean showProductGroups, AddPhysicalInventoryForm.InventorySort inventorySort, boolean showStock) {
        super("/si/quasara/blagajna/inventory/report/PhysicalInventoryEntryForm.jasper");
        // The inventory and groups are loaded into the report's own session, the same session the
        // later DAO and product type lookups use.
        this.inventory = HibernateUtils.loadInSession(getSession(), inventory);
        // A day without a time of day is counted at its end, as a stock count on that day is.
        this.date = DateUtils.isDateNotTimestamp(date) ? InventoryUtils.getInventoryRevisionTime(date) : date;
        this.productTypeGroups = new ArrayList<>();
        for (ProductTypeGroup productTypeGroup : productTypeGroups) {
            this.productTypeGroups.add(HibernateUtils.loadInSession(getSession(), productTypeGroup));
        }
        this.includeProductTypesWithNoEvents = includeProductTypesWithNoEvents;
        this.showProductGroups = showProductGroups;
        this.priceList = priceList;
        this.showSalePrice = showSalePrice;
        this.inventorySort = inventorySort;
        this.showStock = showStock;
        this.row = 0;
    }

    @Override
    public String getTitle() {
        return I18n.i18n("PhysicalInventoryReport.PhysycalInventoryDialogTitle", "Physical inventory report");
    }

    @Override
    public Map<String, Object> getParameters() {
        // The inventory name is shown only when more than one inventory exists; with a single
        // inventory the parameter is an empty string. All inventories are counted on every call.
        boolean hasMultipleInventories = InventoryDAO.getInstance(getSession()).findAll().size() > 1;
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("inventory", hasMultipleInventories ? inventory.getName() : "");
        parameters.put("date", I18n.i18n(date, DateFormatKey.SHORT_DATETIME));
        parameters.put("showBarcode", OrganizationUnitSettings.getInstance().isUseBarcode());
        parameters.put("showProductCode", ProductTypeForm.isCodeFieldVisible());
        parameters.put("showProductGroups", showProductGroups);
        parameters.put("showSalePrice", showSalePrice);
        // Weighing column names are turned on only when weighing inventory is enabled globally and
        // sale prices are not shown, so the two never appear together.
        final boolean shouldShowWightingColumnNames = GlobalSettings.getInstance().isWeighingInventoryEnabled() && !showSalePrice;
        parameters.put("weightingEnabled", shouldShowWightingColumnNames);
        parameters.put("showStock", showStock);
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource extends IteratorDataSource<Pair<ProductType, BigDecimal>> {

        public MyDataSource() {
            super();
            // The whole row list is built eagerly here, so every getDataSource call runs the
            // query, computes the amounts and sorts again.
            setIterator(createIterator());
        }

        private Iterator<Pair<ProductType, BigDecimal>> createIterator() {
            List<ProductType> foundProductTypes = ProductTypeDAO.getInstance(
                    getSession()).findIncludedInInventoryRevision(productTypeGroups, inventory);
            // Collecting the types in a set removes duplicates; for example, a component used by
            // two bill-of-materials products, or also found directly, appears only once.
            Set<ProductType> productTypes = getProductTypeSet(foundProductTypes);
            List<Pair<ProductType, BigDecimal>> productTypeList = createListOfProductTypesAndQuantities(productTypes);
            sortProductTypeList(productTypeList);
            return productTypeList.iterator();
        }

        private void sortProductTypeList(List<Pair<ProductType, BigDecimal>> productTypeList) {
            // Rows are ordered by group name first and then by the sort key. When two sort keys
            // are equal, for example two empty codes or the codes "A1" and "a1" (both lowercased
            // to "a1"), the comparison falls back to the names compared without lowercasing.
            Collections.sort(productTypeList, new Comparator<Pair<ProductType, BigDecimal>>() {
                @Override
                public int compare(Pair<ProductType, BigDecimal> o1, Pair<ProductType, BigDecimal> o2) {
                    ProductType productType1 = o1.getFirst();
                    ProductType productType2 = o2.getFirst();
                    String secondPart1 = getSecondPart(productType1);
                    String secondPart2 = getSecondPart(productType2);
                    if (secondPart1.equals(secondPart2)) {
                        secondPart1 = productType1.getName();
                        secondPart2 = productType2.getName();
                    }
                    int groupResult = StringUtils.compare(getGroupName(productType1), getGroupName(productType2));
                    if (groupResult != 0) {
                        return groupResult;
                    }
                    return StringUtils.compare(secondPart1, secondPart2);
                }
            });
        }

        private List<Pair<ProductType, BigDecimal>> createListOfProductTypesAndQuantities(Set<ProductType> productTypes) {
            List<Pair<ProductType, BigDecimal>> productTypeList = new ArrayList<>();
            for (ProductType productType : productTypes) {
                // Without a date no stock is computed: every type is kept and its amount is null.
                if (date == null) {
                    productTypeList.add(new Pair(productType, null));
                } else {
                    // A type whose available amount is zero is dropped unless
                    // includeProductTypesWithNoEvents is set, so a type whose movements net to
                    // zero is dropped as well.
                    Quantity availableAmount = productType.getAmountAvailable(inventory, date, true);
                    if (!includeProductTypesWithNoEvents && availableAmount.isZero()) {
                        continue;
                    }
                    productTypeList.add(new Pair(productType, availableAmount.getAmount()));
                }
            }
            return productTypeList;
        }

        private Set<ProductType> getProductTypeSet(List<ProductType> foundProductTypes) {
            Set<ProductType> productTypes = new HashSet<>();
            // With no date, every found type is kept as it is. With a date, only the two keeping
            // methods tested below are included, and any other type is left out.
            if (date == null) {
                productTypes.addAll(foundProductTypes);
            } else {
                for (ProductType productType : foundProductTypes) {
                    if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                        productTypes.add(productType);
                    } else if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                        productTypes.add(productType);
                        // The components are taken from the bill of materials as it stood at the
                        // report date, so each one gets its own row and amount.
                        productTypes.addAll(productType.getBillOfMaterialSnapshot(date).getComponentProductTypes());
                    }
                }
            }
            return productTypes;
        }

        private String getSecondPart(ProductType productType) {
            // CODE and EAN_CODE sort by the lowercased value, with null read as empty, and every
            // other sort option uses the lowercased name.
            switch (inventorySort) {
                case CODE:
                    return StringUtils.emptyIfNull(productType.getCode()).toLowerCase();
                case EAN_CODE:
                    return StringUtils.emptyIfNull(productType.getBarcode()).toLowerCase();
                default:
                    return productType.getName().toLowerCase();
            }
        }

        /**
         * When groups are hidden, or a type has no group, every such type gets the same
         * placeholder, so its order is decided by the sort key alone.
         */
        private String getGroupName(ProductType productType) {
            if (showProductGroups && productType.getProductTypeGroup() != null) {
                return productType.getProductTypeGroup().getName();
            }
            return I18n.i18n("PhysicalInventoryReport.NoProductTypeGroup");
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Both values come from the pair the iterator is positioned on, so they are only valid
            // after next() has moved to a row.
            ProductType productType = getCurrentElement().getFirst();
            BigDecimal amountAvailable = getCurrentElement().getSecond();
            if ("productTypeName".equals(field.getName())) {
                return productType.getName();
            } else if ("productTypeGroup".equals(field.getName())) {
                if (showProductGroups) {
                    return productType.getProductTypeGroup() == null ? I18n.i18n("PhysicalInventoryReport.NoProductTypeGroup", "* no product type group") : productType.getProductTypeGroup().getName();
                } else {
                    return null;
                }
            } else if ("quantityAmount".equals(field.getName())) {
                // The amount is left blank when there is no date or the type keeps its stock
                // through included product types; those components show their own amounts on
                // separate rows.
                return date == null || productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES ? null : amountAvailable;
            } else if ("metric".equals(field.getName())) {
                return productType.getMetric().getCode();
            } else if ("barcode".equals(field.getName())) {
                return productType.getBarcode();
            } else if ("code".equals(field.getName())) {
                return productType.getCode();
            } else if ("salesValue".equals(field.getName())) {
                if (showSalePrice) {
                    // The sale price is looked up in the price list's catalog at the report date,
                    // or at the current time when there is no date. A type with no catalog product
                    // passes null to I18n.i18n.
                    CatalogProduct catalogProduct = productType.getFirstCatalogProduct(priceList.getCatalog());
                    return I18n.i18n(catalogProduct == null ? null : catalogProduct.getSalesPrice(priceList, date == null ? new Date() : date));
                } else {
                    return null;
                }
            } else if ("row".equals(field.getName())) {
                row++;
                return row;
            } else {
                // Any field name not listed above resolves to null.
                return null;
            }
        }
    }
}
