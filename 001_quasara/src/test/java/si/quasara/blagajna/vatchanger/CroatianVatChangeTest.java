/*
 * Runs the VAT changer on a fresh database and checks its results. It covers the 16% composed type
 * the changer creates, the closing of an open sales interval, the move of products off an older
 * composed type, and how a composed type splits tax between its parts. All tests share one
 * database and the user logged in at setup, so state left by one test is there for the next. Calls
 * that touch the program's globals run on the event thread through ProgramDatabase.onEventThread.
 */
package si.quasara.blagajna.vatchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The Croatian VAT change that the main window runs on entry, on a new database: it holds no
 * consumption (PP) type, and selling has begun.
 */
public class CroatianVatChangeTest {

	/**
	 * Set inside the event-thread lambda at setup, and used again to log that user back in before
	 * a change.
	 */
	private static User user;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_crovat_" + System.currentTimeMillis());
		ProgramDatabase.onEventThread(() -> user = ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "Ana", "secret"));
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void changeMakesTheComposedTypeWithANewConsumptionPart() throws Exception {
		// The change runs on the event thread; its results are then read through a separate new
		// session.
		ProgramDatabase.onEventThread(() -> new CroatianJan2014VatChanger().applyChange());
		Session session = HibernateUtils.createSession();
		try {
			// 13% VAT plus 3% consumption gives the 16% composed type looked up here.
			TaxType composed = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal("16"), TaxTypeGroup.COMPOSED);
			assertEquals("13% + PP 3%", composed.getName());
			// compareTo ignores scale, so 3 and 3.00 both match.
			assertEquals(0, composed.getSubTaxType(TaxTypeGroup.CONSUMPTION).getPercentage().compareTo(new BigDecimal("3")));
		} finally {
			session.close();
		}
	}

	@Test
	public void changeClosesTheOpenSalesIntervalAsItsOwnUser() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			// The changer leaves no user logged in.
			Globals.getInstance().setUser(user);
			// Selling is started while the user is logged in, so an interval is open when the
			// change runs.
			SalesIntervalManager.startSelling();
			new CroatianJan2014VatChanger().applyChange();
		});
		assertFalse(SalesIntervalManager.isSellingInProgress());
		Session session = HibernateUtils.createSession();
		try {
			// The closed interval must be finished by the user named mgprok, not by the user
			// logged in here.
			assertEquals("mgprok",
					SalesIntervalManager.findLastSalesInterval(session).getFinishedByUser().getUsername());
		} finally {
			session.close();
		}
	}

	@Test
	public void changeMovesTheOldComposedTypesProductsAndRetiresIt() throws Exception {
		// The setup data is saved through the global session and committed before the change runs.
		Session session = Globals.getInstance().getSession();
		Transaction tx = session.beginTransaction();
		TaxType vat10 = new TaxType(TaxTypeGroup.VAT, "10", "10%", "", new BigDecimal("10"), true, true);
		vat10.save(session);
		TaxType pp3 = new TaxType(TaxTypeGroup.CONSUMPTION, "3", "PP 3%", "", new BigDecimal("3"), true, true);
		pp3.save(session);
		// The old composed type, at 13%, is built from 10% VAT and 3% consumption; one product is
		// stocked on it and another on plain 10% VAT.
		TaxType oldComposed = new TaxType(TaxTypeGroup.COMPOSED, "10+3", "10% + PP 3%", "", new BigDecimal("13"), true, true);
		oldComposed.addSubTaxType(vat10);
		oldComposed.addSubTaxType(pp3);
		oldComposed.save(session);
		ProgramDatabase.createStockedProduct(session, "Juha", vat10, "11.00");
		CatalogProduct composedProduct = ProgramDatabase.createStockedProduct(session, "Vino", oldComposed, "11.30");
		tx.commit();
		ProgramDatabase.onEventThread(() -> new CroatianJan2014VatChanger().applyChange());
		session = HibernateUtils.createSession();
		try {
			// After the change, the old composed type is no longer a selling tax and its product
			// carries the 16% type.
			assertFalse(((TaxType) session.get(TaxType.class, oldComposed.getId())).isSellingTax());
			assertEquals(0, ((CatalogProduct) session.get(CatalogProduct.class, composedProduct.getId()))
					.getTaxType().getPercentage().compareTo(new BigDecimal("16")));
		} finally {
			session.close();
		}
		// The new 13% VAT type is no old composed type: nothing is left to change.
		assertFalse(new CroatianJan2014VatChanger().isChangeNeeded());
	}

	@Test
	public void aComposedTypeSplitsItsTaxBetweenTwoPartsOfTheSameRate() {
		// These types are never saved, so the split is computed on objects in memory only.
		TaxType composed = new TaxType(TaxTypeGroup.COMPOSED, "C10", "5% + PP 5%", "", new BigDecimal("10"), true, false);
		composed.addSubTaxType(new TaxType(TaxTypeGroup.VAT, "V5", "5%", "", new BigDecimal("5"), true, false));
		composed.addSubTaxType(new TaxType(TaxTypeGroup.CONSUMPTION, "P5", "PP 5%", "", new BigDecimal("5"), true, false));
		// With two parts of equal rate, the 1.00 given splits evenly: 0.50 to the VAT part and
		// 0.50 to the consumption part.
		assertEquals(new Money("0.50"), composed.getVatSubTax(new Money("1.00")));
		assertEquals(new Money("0.50"), composed.getSubTax(composed.getSubTaxType(TaxTypeGroup.CONSUMPTION), new Money("1.00")));
	}
}
