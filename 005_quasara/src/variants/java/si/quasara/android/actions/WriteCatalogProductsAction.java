/*
 * Writes the non-deleted products of the current organization unit's catalog as sixteen-column CSV
 * rows. The columns hold identity and display data, parent category, active gross price and
 * currency, product-type quantity settings, course, maximum discount, flags and default payment
 * method. A session is opened around the export and closed in finally, and nothing is written when
 * the unit has no catalog. Whether courses are used is read once, in the constructor, and held for
 * every row.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteCatalogProductsAction extends WriteAction {

	/**
	 * This is fixed when the action is built, so every row of one export uses the same course
	 * setting even if it changes during the run.
	 */
	private final boolean coursesEnabled;

	public WriteCatalogProductsAction(CsvWriter csv) {
		super(csv);
		coursesEnabled = RestaurantUtils.isUsingCourses();
	}

	@Override
	public void execute() throws IOException {

		Catalog catalog = null;
		Session session = HibernateUtils.createSession();

		try {

			Party ordUnit = (Party) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
			catalog = ordUnit.getCatalog();
			if (catalog == null) {
				return;
			}

			for (CatalogProduct catalogProduct : catalog.getProducts()) {
				if (!catalogProduct.isDeleted(true)) {
					csv.write(String.valueOf(catalogProduct.getId()));
					csv.write(catalogProduct.getName());
					csv.write(catalogProduct.getButtonText());

					Color displayColor = catalogProduct.getDisplayColor();
					csv.write(displayColor == null ? "" : String.valueOf(displayColor.getRGB()));

					CatalogCategory category = catalogProduct.getParentCategory();
					// A product without a category yields "" through String.valueOf, giving an
					// empty column.
					csv.write(String.valueOf(category == null ? "" : category.getId()));

					// The price is chosen against a newly constructed RuleContext. If there is no
					// active price, or it has no gross price, both the amount and currency columns
					// are empty.
					CatalogProductPrice activePrice = catalogProduct.getActivePrice(new RuleContext());
					Money grossPrice = activePrice == null ? null : activePrice.getGrossPrice();
					csv.write(String.valueOf(grossPrice == null ? "" : grossPrice.getAmount()));
					csv.write(grossPrice == null ? "" : grossPrice.getCurrency().getCode());

					ProductType productType = catalogProduct.getProductType();
					// The product type and its metric are dereferenced directly, so every exported
					// product must have both.
					csv.write(productType.getMetric().getName());
					csv.write(String.valueOf(productType.isQuantityDecimal()));
					csv.write(catalogProduct.getMobileName());
					csv.write(String.valueOf(productType.isQuantitySetAtSale()));
					csv.write(String.valueOf(getCourse(catalogProduct)));
					// The maximum discount is dereferenced directly and must exist for each
					// product.
					csv.write(String.valueOf(catalogProduct.getMaxDiscount().getPercentage()));

					csv.write(String.valueOf(catalogProduct.isActive(true)));
					// This column is negated, so true means the product is hidden on the receipt.
					csv.write(String.valueOf(!catalogProduct.isVisibleOnReceipt()));

					Long defaultPaymentMethodId = catalogProduct.getDefaultPaymentMethodId();
					csv.write(defaultPaymentMethodId == null ? "" : String.valueOf(defaultPaymentMethodId));

					csv.endRecord();
				}
			}

		} finally {
			session.close();
		}

	}

	/**
	 * Returns ReceivedOrderLine.NO_COURSE when courses are off or the product has no course.
	 * Otherwise it returns the product's course, unboxed to an int.
	 */
	private int getCourse(CatalogProduct catalogProduct) {
		if (!coursesEnabled) {
			return ReceivedOrderLine.NO_COURSE;
		}
		Integer course = catalogProduct.getCourse();
		return course == null ? ReceivedOrderLine.NO_COURSE : course;
	}

}
