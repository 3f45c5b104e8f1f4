/*
 * Adds a catalog product and moves its price into USD by direct SQL, then builds the conversion
 * panel on the event thread. The failure is caught by swapping the default uncaught-exception
 * handler for one that puts the throwable into a queue with a single slot. The test then checks
 * three things: the error is a UserException, Close is enabled, and no more sessions sit idle in a
 * transaction than before.
 */
package si.quasara.blagajna.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;
import si.quasara.common.gui.panel.JClose;

/** Tools > Batch product updates > Convert catalog to default currency. */
public class ConvertCatalogToDefaultCurrencyTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_convert_currency_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /** A price in a currency with no exchange rate: the conversion is rolled back, the error shown and Close enabled. */
    @Test
    public void priceWithoutExchangeRateConvertsNoneAndIsReported() throws Exception {
        CatalogProduct soup = ProgramDatabase.addCatalogProduct(Globals.getInstance().getSession(), "Soup", "3.50");
        try (Connection conn = ProgramDatabase.connect()) {
            // Every price row of the product gets USD, a currency the conversion cannot convert.
            PreparedStatement update = conn.prepareStatement("UPDATE catalog_product_prices SET currency = 'USD' WHERE catalog_product_id = ?");
            update.setLong(1, soup.getId());
            update.executeUpdate();
        }
        // pg_stat_activity, a PostgreSQL view, has one row per connection. Counting the rows of
        // this database that are idle in a transaction, before and after, shows whether the
        // conversion left one open.
        String openTransactions = "SELECT count(*) FROM pg_stat_activity WHERE datname = current_database() AND state = 'idle in transaction'";
        int openBefore = count(openTransactions);
        BlockingQueue<Throwable> shown = new ArrayBlockingQueue<>(1);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // offer on a full queue with one slot returns false, so only the first uncaught exception
        // is kept.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> shown.offer(e));
        try {
            ConvertCatalogToDefaultCurrency[] panel = new ConvertCatalogToDefaultCurrency[1];
            ProgramDatabase.onEventThread(() -> panel[0] = new ConvertCatalogToDefaultCurrency());
            // poll returns null if nothing is thrown within 30 seconds, and the next assertion
            // turns that into a failure.
            Throwable error = shown.poll(30, TimeUnit.SECONDS);
            assertNotNull("the failed conversion is shown", error);
            assertEquals(UserException.class, error.getClass());
            assertTrue("the panel can be closed", ProgramDatabase.find(panel[0], JClose.class::isInstance).isEnabled());
        } finally {
            // The previous handler is put back in finally, so other tests see the usual handler
            // again.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("the conversion's transaction is left open", openBefore, count(openTransactions));
    }

    private static int count(String sql) throws Exception {
        // The query's single value comes back as a string, taken from the first row, and is parsed
        // as an int.
        return Integer.parseInt(ProgramDatabase.query(sql).get(0));
    }
}
