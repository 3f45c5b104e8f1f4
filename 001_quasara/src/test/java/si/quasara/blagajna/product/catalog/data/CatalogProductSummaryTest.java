package si.quasara.blagajna.product.catalog.data;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;

/**
 * A product summary made with a gross price and no price list.
 */
public class CatalogProductSummaryTest {

	@Test
	public void grossPriceGivenAtConstructionIsTheActivePrice() {
		Money price = new Money("2.00", Currency.EUR);
		CatalogProductSummary summary = new CatalogProductSummary(7L, "Juice", "J1", "3830001", null, "Drinks", price, "Bar");
		assertSame(price, summary.getActiveGrossPrice());
	}
}
