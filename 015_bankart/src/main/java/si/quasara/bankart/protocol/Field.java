/*
 * Binds each protocol field to a converter that turns its value into bytes and back, and
 * optionally to a position in a list of message parts. Fields without a position are fixed-width
 * header fields, which the request builders write one after another. Fields with a position are
 * read from a response that is already split into parts, and getValueFromParts picks the part at
 * that index. The constructors are private, so the constants below are the only fields.
 */
package si.quasara.bankart.protocol;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import si.quasara.bankart.EmvData;

public class Field<TYPE> {

    /**
     * Header fields have no order index, so getValueFromParts throws an AssertionError for them.
     */
    public static final Field<Integer> IDENTIFIER = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> TERMINAL_ID = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> SOURCE_ID = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> SEQUENTIAL_NUMBER = new Field<Integer>(new PaddedInteger(4));
    public static final Field<Integer> TRANSACTION_TYPE = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> TRANSACTION_NUMBER = new Field<Integer>(new PaddedInteger(6));
    public static final Field<Integer> TRANSACTION_FLAG = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> PRINTER_FLAG = new Field<Integer>(new PaddedInteger(1));
    public static final Field<Integer> CASHIER_ID = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> MINIMUM_INPUT_LENGTH = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> MAXIMUM_INPUT_LENGTH = new Field<Integer>(new PaddedInteger(2));
    public static final Field<Integer> MASK_INPUT_DATA = new Field<>(new PaddedInteger(1));
    public static final Field<Integer> LANGUAGE_ID = new Field<>(new PaddedInteger(2));
    public static final Field<Integer> TRANSACTION_TO_VOID_NUMBER = new Field<>(new PaddedInteger(6));
    public static final Field<String> AMOUNT_EXPONENT = new Field<String>(new StringConverter(2));
    public static final Field<Integer> BATCH_NUMBER = new Field<Integer>(new PaddedInteger(4));
    public static final Field<Date> TRANSACTION_DATE = new Field<>(new DateConverter());
    public static final Field<String> MESSAGE = new Field<String>(new StringConverter(25));

    /**
     * The second argument is the zero-based part index, so TRANSACTION_AMOUNT reads part 0 and
     * CURRENCY_CODE reads part 2; indexes 1, 3, 11 and 14 to 16 are not bound to any field here.
     */
    public static final Field<BigDecimal> TRANSACTION_AMOUNT = new Field<BigDecimal>(new BigDecimalConverter(12), 0);
    public static final Field<String> CURRENCY_CODE = new Field<String>(new StringConverter(3), 2);
    public static final Field<String> CARD_NUMBER = new Field<String>(new StringConverter(19), 4);
    public static final Field<Date> CARD_EXPIRATION_DATE = new Field<>(new DateConverter(), 5);
    public static final Field<String> AUTHORIZATION_CODE = new Field<String>(new StringConverter(6), 6);
    public static final Field<String> TID = new Field<String>(new StringConverter(8), 7);
    public static final Field<String> MID = new Field<String>(new StringConverter(15), 8);
    public static final Field<String> CARD_COMPANY_NAME = new Field<String>(new StringConverter(16), 9);
    public static final Field<String> DISPLAY_MESSAGE = new Field<String>(new StringConverter(25), 10);
    public static final Field<EmvData> EMV_DATA = new Field<EmvData>(new EmvDataConverter(500), 12);
    public static final Field<Integer> PRINT_SIGNATURE_LINE = new Field<>(new PaddedInteger(1), 13);
    public static final Field<String> FULL_RESPONSE_CODE = new Field<String>(new StringConverter(6), 17);

    private final FieldConverter<TYPE> converter;
    /**
     * Null for header fields; otherwise the index into the parts list.
     */
    private final Integer orderIndex;

    private Field(FieldConverter<TYPE> converter) {
        this(converter, null);
    }

    private Field(FieldConverter<TYPE> converter, Integer orderIndex) {
        this.converter = converter;
        this.orderIndex = orderIndex;
    }

    /**
     * Both directions delegate to the converter, so a field's encoding is set entirely by the
     * converter chosen in its constant.
     */
    public byte[] getBytes(TYPE value) {
        return converter.getBytes(value);
    }

    public TYPE getValue(byte[] bytes) {
        return converter.getValue(bytes);
    }

    /**
     * The field's width in a message header.
     */
    public int getLength() {
        return converter.getLength();
    }

    /**
     * The list must hold more than orderIndex entries, or List.get throws
     * IndexOutOfBoundsException; EMV_DATA, for example, needs at least 13 parts.
     */
    public TYPE getValueFromParts(List<byte[]> parts) {
        if (orderIndex == null) {
            throw new AssertionError("OrderIndex not set on " + this);
        }

        return converter.getValue(parts.get(orderIndex));
    }
}
