/*
 * Converts a money amount to a fixed-width field of whole cents and back. The PaddedInteger of the
 * given width does the zero padding and the parsing.
 */
package si.quasara.bankart.protocol;

import java.math.BigDecimal;

/**
 * An amount in cents, as digits with leading zeros: 12.50 in width 12 is "000000001250".
 */
public class BigDecimalConverter implements FieldConverter<BigDecimal> {

    private final PaddedInteger digits;

    public BigDecimalConverter(int length) {
        this.digits = new PaddedInteger(length);
    }

    @Override
    public byte[] getBytes(BigDecimal value) {
        // For example, 12.50 becomes 1250. intValueExact throws ArithmeticException if a fraction
        // of a cent remains (12.505) or the cents exceed int range.
        return digits.getBytes(value.movePointRight(2).intValueExact());
    }

    @Override
    public BigDecimal getValue(byte[] bytes) {
        Integer cents = digits.getValue(bytes);
        // Scale 2 restores the decimal point, so 1250 reads back as 12.50.
        return cents == null ? null : BigDecimal.valueOf(cents, 2);
    }

    @Override
    public int getLength() {
        return digits.getLength();
    }
}
