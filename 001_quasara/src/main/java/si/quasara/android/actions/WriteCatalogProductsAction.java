/*
 * Streams the current organization unit's catalog products to the CSV writer, one record per
 * product that is not deleted. Each record's columns are written in a fixed order that the reading
 * side depends on. Inserting, removing or moving a write shifts every column after it. Null values
 * become empty columns. The course column depends on a setting captured once when the action is
 * constructed.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WriteCatalogProductsAction extends WriteAction {

    /**
     * Read once in the constructor, so a later change to the course setting is not seen by this
     * instance.
     */
    private final boolean coursesEnabled;

    public WriteCatalogProductsAction(CsvWriter csv) {
        super(csv);
        coursesEnabled = RestaurantUtils.isUsingCourses();
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            // Loads the organization unit into this session so its catalog and products can be
            // read through it.
            Party organizationUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
            Catalog catalog = organizationUnit.getCatalog();
            // Without a catalog, no records are written.
            if (catalog == null) {
                return;
            }

            for (CatalogProduct product : catalog.getProducts()) {

                if (!product.isDeleted(true)) {
                    csv.write(String.valueOf(product.getId()));
                    csv.write(product.getName(), false);
                    csv.write(product.getButtonText(), false);

                    Color displayColor = product.getDisplayColor();
                    // Color.getRGB gives a signed ARGB int; opaque red, for example, is written as
                    // -65536.
                    String colorValue = (displayColor == null) ? "" : String.valueOf(displayColor.getRGB());
                    csv.write(colorValue);

                    CatalogCategory parentCategory = product.getParentCategory();
                    csv.write(parentCategory == null ? "" : String.valueOf(parentCategory.getId()));

                    // The price is resolved with an empty RuleContext. When there is no price,
                    // both the amount and the currency columns are empty.
                    CatalogProductPrice price = product.getActivePrice(new RuleContext());
                    Money grossPrice = (price == null) ? null : price.getGrossPrice();
                    csv.write(grossPrice == null ? "" : String.valueOf(grossPrice.getAmount()));
                    csv.write(grossPrice == null ? "" : grossPrice.getCurrency().getCode());

                    ProductType productType = product.getProductType();
                    csv.write(productType.getMetric().getName(), true);
                    csv.write(String.valueOf(product.isQuantityDecimal()));
                    // An empty column that keeps the following columns in their positions.
                    csv.write("", true);
                    csv.write(String.valueOf(product.isQuantitySetAtSale()));
                    csv.write(String.valueOf(getCourse(product)));
                    csv.write(String.valueOf(product.getMaxDiscount().getPercentage()));
                    csv.write(String.valueOf(product.isActive(true)));
                    // Inverted: this column is true when the product is hidden on the receipt.
                    csv.write(String.valueOf(!product.isVisibleOnReceipt()));

                    PaymentMethod method = product.getDefaultPaymentMethod();
                    csv.write((method == null) ? "" : String.valueOf(method.getId()));
                    
                    Integer sortOrder = product.getSortOrder();
                    // The sort order is sent only when custom sorting is enabled globally and the
                    // product has one; otherwise the column is empty.
                    csv.write(GlobalSettings.getInstance().isCustomCatalogProductsSortingEnabled() && sortOrder != null ? String.valueOf(sortOrder) : "");

                    // All product comments are joined with commas into this single column.
                    csv.write(StringUtils.build(product.getComments(), ","));
                    
                    csv.write(String.valueOf(product.isDisplayCommentsAfterSelected()));
                    
                    // True only for TRANSIENTLY_STOCK inventory keeping.
                    csv.write(String.valueOf(productType.getInventoryKeepingMethod() == InventoryKeepingMethod.TRANSIENTLY_STOCK));

                    csv.endRecord();
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Returns NO_COURSE when courses are off or the product has no course; otherwise it returns
     * the product's course.
     */
    private int getCourse(CatalogProduct product) {
        if (!coursesEnabled) return ReceivedOrderLine.NO_COURSE;
        Integer course = product.getCourse();
        return course == null ? ReceivedOrderLine.NO_COURSE : course;
    }

}
