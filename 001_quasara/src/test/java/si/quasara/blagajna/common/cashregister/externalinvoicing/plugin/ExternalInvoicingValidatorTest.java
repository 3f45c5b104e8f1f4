/*
 * Builds a product type group of three products on the first tax rate, then asks the validator
 * about moving one of them to the second rate. The handler answers yes to the prompt and records
 * every rate passed to onConfirm, and an onAbort call fails the test. The test expects exactly one
 * confirmation, and it must carry the group's rate.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

/**
 * The tax rate check that the catalog product form runs on saving when a hotel or fidelity
 * invoicing plug-in is on: the products of one product type group go to the hotel on one rate.
 */
public class ExternalInvoicingValidatorTest {

	@BeforeClass
	public static void start() throws Exception {
		ProgramDatabase.start("t_tax_rate_in_group_" + System.currentTimeMillis());
		ProgramDatabase.logInAdmin();
	}

	@AfterClass
	public static void drop() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void aProductPutOnAnotherRateThanItsGroupIsOfferedTheGroupsRate() {
		Session session = Globals.getInstance().getSession();
		// The test needs at least two tax types in the new database, because it uses entries 0 and
		// 1.
		List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findAll();
		Transaction tx = session.beginTransaction();
		ProductTypeGroup drinks = new ProductTypeGroup("", "Drinks", "");
		drinks.save(session);
		// All three products are created on rate 0 and then moved into the group; the transaction
		// opened above stays open until all three are saved.
		inGroup(drinks, ProgramDatabase.createStockedProduct(session, "Juice", taxTypes.get(0), "2.00"));
		inGroup(drinks, ProgramDatabase.createStockedProduct(session, "Water", taxTypes.get(0), "1.00"));
		CatalogProduct tea = ProgramDatabase.createStockedProduct(session, "Tea", taxTypes.get(0), "1.50");
		inGroup(drinks, tea);
		tx.commit();

		// The user picks another rate for tea and saves; the form's handler is asked to set it back.
		final List<TaxType> offered = new ArrayList<TaxType>();
		// The validator is given the group, the new rate (entry 1) and the product; the group's
		// rate is entry 0.
		ExternalInvoicingValidator.validateTaxRate(drinks, taxTypes.get(1), tea, session, new OnTaxRateMissMatchHandler() {
			@Override
			MgOptionPaneAnswer askToUpdateTaxRate(JComponent parent, CatalogProduct catalogProduct,
					ProductTypeGroup productTypeGroup, TaxType productGroupTaxRate) {
				// Answering yes is the path on which the test expects onConfirm to be called.
				return MgOptionPaneAnswer.YES;
			}

			@Override
			public void onConfirm(CatalogProduct product, TaxType taxType) {
				offered.add(taxType);
			}

			@Override
			public void onAbort() {
				fail("Not asked");
			}

			@Override
			public JComponent getParent() {
				return null;
			}
		});
		// Comparing against a one-element list checks both that onConfirm ran exactly once and
		// that it was handed rate 0.
		assertEquals(Collections.singletonList(taxTypes.get(0)), offered);
	}

	/**
	 * Sets the group on the product's type and saves that type in the global session; callers must
	 * already hold an open transaction there.
	 */
	private static void inGroup(ProductTypeGroup group, CatalogProduct product) {
		product.getProductType().setProductTypeGroup(group);
		product.getProductType().save(Globals.getInstance().getSession());
	}
}
