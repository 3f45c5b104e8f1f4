/*
 * Writes one CSV record for each non-deleted product in the catalog of the current organisation
 * unit, which is loaded into a fresh session. If there is no catalog, nothing is written. Each
 * record carries ids, names, colour, category, the active gross price and currency, unit metric
 * and quantity rules, course, discount limit, activity and receipt-visibility flags, default
 * payment method, sort order and comments. Absent values are written as empty columns, so column
 * positions stay fixed.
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
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WriteCatalogProductsAction extends WriteAction {

    /**
     * Evaluated once when the action is built, so every product in one run uses the same course
     * setting.
     */
    private final boolean coursesEnabled = RestaurantUtils.isUsingCourses();

    public WriteCatalogProductsAction(CsvWriter csv) {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            // The organisation unit is reloaded into this session, so its catalog and products can
            // be read lazily while the session is open.
            Party ordUnit = (Party) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());

            Catalog catalog = ordUnit.getCatalog();
            if (catalog == null) {
                return;
            }

            for (CatalogProduct product : catalog.getProducts()) {
                if (!product.isDeleted(true)) {
                    this.csv.write(String.valueOf(product.getId()));
                    // false lets CsvWriter trim spaces from the name and button text. The metric
                    // and mobile name below pass true, so their spaces are kept.
                    this.csv.write(product.getName(), false);
                    this.csv.write(product.getButtonText(), false);
                    Color displayColor = product.getDisplayColor();
                    // The colour is sent as the signed int from getRGB, which packs alpha, red,
                    // green and blue; opaque white becomes -1.
                    this.csv.write(displayColor == null ? "" : String.valueOf(displayColor.getRGB()));
                    CatalogCategory category = product.getParentCategory();
                    this.csv.write(String.valueOf(category == null ? "" : category.getId()));

                    // The price is chosen with an empty RuleContext. When there is no active
                    // price, both the price and the currency columns are empty.
                    CatalogProductPrice activePrice = product.getActivePrice(new RuleContext()); //TODO: context!
                    Money grossPrice = (activePrice == null ? null : activePrice.getGrossPrice());

                    this.csv.write(String.valueOf(grossPrice == null ? "" : grossPrice.getAmount()));
                    this.csv.write(grossPrice == null ? "" : grossPrice.getCurrency().getCode());

                    ProductType productType = product.getProductType();
                    this.csv.write(productType.getMetric().getName(), true);
                    this.csv.write(String.valueOf(productType.isQuantityDecimal()));

                    this.csv.write(product.getMobileName(), true);
                    this.csv.write(String.valueOf(productType.isQuantitySetAtSale()));
                    this.csv.write(String.valueOf(getCourse(product)));
                    this.csv.write(String.valueOf(product.getMaxDiscount().getPercentage()));
                    this.csv.write(String.valueOf(product.isActive(true)));
                    // Inverted: true means the product is hidden on the receipt.
                    this.csv.write(String.valueOf(!product.isVisibleOnReceipt()));

                    Long defaultPaymentMethodId = product.getDefaultPaymentMethodId();
                    this.csv.write(defaultPaymentMethodId == null ? "" : String.valueOf(defaultPaymentMethodId));
                    Integer sortOrder = product.getSortOrder();
                    // The sort order is sent only when custom catalog sorting is on globally and
                    // the product has one. Otherwise the column is "".
                    this.csv.write(GlobalSettings.getInstance().isCustomCatalogProductsSortingEnabled() && sortOrder != null ? String.valueOf(sortOrder) : "");
                    this.csv.write(StringUtils.build(product.getComments(), ","));
                    this.csv.endRecord();
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Returns NO_COURSE when courses are off or the product has no course. Otherwise returns the
     * product's course number.
     */
    private int getCourse(CatalogProduct product) {
        if (!coursesEnabled) {
            return ReceivedOrderLine.NO_COURSE;
        }

        Integer course = product.getCourse();
        return course == null ? ReceivedOrderLine.NO_COURSE : course;
    }

}
