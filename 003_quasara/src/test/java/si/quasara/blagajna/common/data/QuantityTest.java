package si.quasara.blagajna.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Quantities as order lines and stock add them up: in their metric, with signs kept.
 */
public class QuantityTest {

    private final Metric kg = new Metric("KG", "kg", "Kilogram");

    @Test
    public void arithmeticKeepsTheMetricAndTheSign() {
        Quantity stock = new Quantity(new BigDecimal("2.5"), kg);
        Quantity sold = stock.subtract(new Quantity(new BigDecimal("3"), kg));
        assertSame(kg, sold.getMetric());
        assertEquals(0, sold.getAmount().compareTo(new BigDecimal("-0.5")));
        assertTrue(sold.isNegative());
        assertTrue(sold.negate().add(new BigDecimal("-0.5")).isZero());
        assertEquals(0, stock.multiply(new BigDecimal("2")).compareTo(new Quantity(new BigDecimal("5.0"), kg)));
    }

    /**
     * The POS order's reserved quantities add each line to its product's running total, which
     * is none yet for the product's first line.
     */
    @Test
    public void aProductsFirstLineAddsToNoTotal() {
        Quantity line = new Quantity(new BigDecimal("2"), kg);
        assertEquals(line, line.add((Quantity) null));
    }

    /** An order line's copy compares its quantity with the original's; an unchanged one must match. */
    @Test
    public void aCopiedQuantityEqualsItsSourceWhateverTheScale() {
        Quantity ordered = new Quantity(new BigDecimal("3.00000000"), kg);
        assertEquals(ordered, new Quantity(new Quantity(new BigDecimal("3"), kg)));
        assertEquals(ordered.hashCode(), new Quantity(new BigDecimal("3"), kg).hashCode());
        assertFalse(ordered.equals(new Quantity(new BigDecimal("2"), kg)));
    }
}
