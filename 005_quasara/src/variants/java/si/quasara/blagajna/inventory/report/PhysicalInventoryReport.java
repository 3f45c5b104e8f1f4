/*
 * Builds the data and parameters for a physical inventory entry form printed through Jasper. The
 * constructor reloads the inventory and product groups in the report's session, and the nested
 * data source then builds all rows up front. It asks the DAO for product types in the chosen
 * groups and inventory, and with a date it expands bundles into their components. Each type is
 * paired with its stock at that date and sorted by group and a chosen key. A null date means a
 * blank counting form with no quantities; a date gives a stock listing.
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
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.AddPhysicalInventoryForm;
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
import si.quasara.common.util.StringUtils;

public class PhysicalInventoryReport extends AbstractReportData{
    private Inventory inventory;
    private Date date;
    private List<ProductTypeGroup> productTypeGroups;
    private boolean includeProductTypesWithNoEvents;
    private boolean showProductGroups;
    private PriceList priceList;
    private boolean showSalePrice;
    private AddPhysicalInventoryForm.InventorySort inventorySort;

    public PhysicalInventoryReport(Inventory inventory, Date date, List<ProductTypeGroup> productTypeGroups,
                                   PriceList priceList, boolean showSalePrice, boolean includeProductTypesWithNoEvents,
                                   boolean showProductGroups, AddPhysicalInventoryForm.InventorySort inventorySort) {
        super("/si/quasara/blagajna/inventory/report/PhysicalInventoryEntryForm.jasper");
        // Reattached in getSession() so that lazy associations reached later by the data source
        // can load; the price list is kept as passed.
        this.inventory = HibernateUtils.loadInSession(getSession(), inventory);
        this.date = date;
        this.productTypeGroups = new ArrayList<ProductTypeGroup>();
        for (ProductTypeGroup productTypeGroup : productTypeGroups) {
            this.productTypeGroups.add(HibernateUtils.loadInSession(getSession(), productTypeGroup));
        }
        this.includeProductTypesWithNoEvents = includeProductTypesWithNoEvents;
        this.showProductGroups = showProductGroups;
        this.priceList = priceList;
        this.showSalePrice = showSalePrice;
        this.inventorySort = inventorySort;
    }

    @Override
    public String getTitle() {
        return I18n.i18n("PhysicalInventoryReport.PhysycalInventoryDialogTitle", "Physical inventory report");
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("inventory", inventory.getName());
        parameters.put("date", I18n.i18n(date, DateFormatKey.SHORT_DATETIME));
        parameters.put("showBarcode", OrganizationUnitSettings.getInstance().isUseBarcode());
        parameters.put("showProductCode", ProductTypeForm.isCodeFieldVisible());
        parameters.put("showProductGroups", showProductGroups);
        parameters.put("showSalePrice", showSalePrice);
        // Weighing columns appear only for a blank form (no date) without sale prices, and only
        // when weighing is enabled globally; for example, a dated report with weighing enabled
        // gives false.
        boolean shouldShowWightingColumnNames = GlobalSettings.getInstance().isWeighingInventoryEnabled() && date == null && !showSalePrice;
        parameters.put("weightingEnabled", shouldShowWightingColumnNames);

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource extends IteratorDataSource<Pair<ProductType, BigDecimal>> {
        public MyDataSource() {
            // The whole row list is built and sorted here, on construction, so every database
            // query runs before the first next call.
            setIterator(createIterator());
        }

        private Iterator<Pair<ProductType, BigDecimal>> createIterator() {
            // Candidates come from the selected groups and inventory; the steps below filter,
            // price and order them.
            List<ProductType> foundProductTypes =
                    ProductTypeDAO.getInstance(getSession()).findIncludedInInventoryRevision(productTypeGroups, inventory);

            Set<ProductType> productTypes = getProductTypeSet(foundProductTypes);

            List<Pair<ProductType, BigDecimal>> productTypeList = createListOfProductTypesAndQuantities(productTypes);

            sortProductTypeList(productTypeList);
            return productTypeList.iterator();
        }

        /**
         * Orders by group name first and by the sort key second. When groups are hidden, every row
         * gets the same group label, so only the second key decides.
         */
        private void sortProductTypeList(List<Pair<ProductType,BigDecimal>> productTypeList) {
            Collections.sort(productTypeList, new Comparator<Pair<ProductType, BigDecimal>>() {
                @Override
                public int compare(Pair<ProductType, BigDecimal> o1, Pair<ProductType, BigDecimal> o2) {
                    ProductType productType1 = o1.getFirst();
                    ProductType productType2 = o2.getFirst();

                    int groupResult = StringUtils.compare(getGroupName(productType1), getGroupName(productType2));
                    if (groupResult != 0) {
                        return groupResult;
                    }
                    return StringUtils.compare(getSecondPart(productType1), getSecondPart(productType2));
                }
            });
        }

        private List<Pair<ProductType, BigDecimal>> createListOfProductTypesAndQuantities(Set<ProductType> productTypes) {
            List<Pair<ProductType, BigDecimal>> productTypeList = new ArrayList<Pair<ProductType, BigDecimal>>();
            for (ProductType productType : productTypes) {
                // A blank form keeps every type, with no quantity to print.
                if (date == null) {
                    productTypeList.add(new Pair<ProductType, BigDecimal>(productType, null));
                } else {
                    Quantity availableAmount = productType.getAmountAvailable(inventory, date, true);
                    // Types whose available amount is zero at the date are dropped unless the
                    // caller asked to include them.
                    if (includeProductTypesWithNoEvents || !availableAmount.isZero()) {
                        productTypeList.add(new Pair<ProductType, BigDecimal>(productType, availableAmount.getAmount()));
                    }
                }
            }
            return productTypeList;
        }

        private Set<ProductType> getProductTypeSet(List<ProductType> foundProductTypes) {
            // A set, so a component reached both directly and through a bundle is listed once.
            Set<ProductType> productTypes = new HashSet<ProductType>();
            // Without a date, every found type is kept whatever its keeping method.
            if (date == null) {
                productTypes.addAll(foundProductTypes);
            } else {
                for (ProductType productType : foundProductTypes) {
                    // With a date, only these two keeping methods are kept; types with any other
                    // method are left off the listing.
                    if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                        productTypes.add(productType);
                    } else if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES){
                        productTypes.add(productType);
                        // Bundles bring in the component types of their bill of materials as it
                        // stood at the report date.
                        productTypes.addAll(productType.getBillOfMaterialSnapshot(date).getComponentProductTypes());
                    }
                }
            }
            return productTypes;
        }

        private String getSecondPart(ProductType productType) {
            // CODE and EAN_CODE treat a missing value as empty; any other sort uses the name. All
            // keys are lowercased, so letter case does not change the order.
            switch (inventorySort) {
                case CODE:
                    return StringUtils.emptyIfNull(productType.getCode()).toLowerCase();
                case EAN_CODE:
                    return StringUtils.emptyIfNull(productType.getBarcode()).toLowerCase();
                default:
                    return productType.getName().toLowerCase();
            }
        }

        private String getGroupName(ProductType productType) {
            // Used only for sorting, so ungrouped types share one label and sort together.
            if (showProductGroups && productType.getProductTypeGroup() != null) {
                return productType.getProductTypeGroup().getName();
            } else {
                return I18n.i18n("PhysicalInventoryReport.NoProductTypeGroup");
            }
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            ProductType productType = getCurrentElement().getFirst();
            BigDecimal amountAvailable = getCurrentElement().getSecond();

            if ("productTypeName".equals(field.getName())) {
                return productType.getName();
            } else if ("productTypeGroup".equals(field.getName())) {
                if (showProductGroups) {
                    return (productType.getProductTypeGroup() == null)
                            ? I18n.i18n("PhysicalInventoryReport.NoProductTypeGroup", "* no product type group")
                            : productType.getProductTypeGroup().getName();
                } else {
                    return null;
                }
            } else if ("quantityAmount".equals(field.getName())) {
                // Bundles kept by their components get no quantity, since their stock is counted
                // through the component rows; on a blank form every quantity is empty.
                return date == null || productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES
                        ? null : amountAvailable;
            } else if ("metric".equals(field.getName())) {
                return productType.getMetric().getCode();
            } else if ("barcode".equals(field.getName())) {
                return productType.getBarcode();
            } else if ("code".equals(field.getName())) {
                return productType.getCode();
            } else if ("salesValue".equals(field.getName())) {
                if (showSalePrice) {
                    // The price comes from the first catalog product in the price list's catalog,
                    // at the report date or, for a blank form, at the current time; I18n.i18n is
                    // given null when no catalog product is found.
                    CatalogProduct catalogProduct = productType.getFirstCatalogProduct(priceList.getCatalog());
                    return I18n.i18n(catalogProduct == null ? null :
                                    catalogProduct.getSalesPrice(priceList, date == null ? new Date() : date));
                } else {
                    return null;
                }
            }

            // Field names not handled above get null.
            return null;
        }
    }
}
