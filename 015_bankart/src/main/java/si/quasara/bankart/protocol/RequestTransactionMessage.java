/*
 * Builds the data of a transaction request: a run of fixed-width header fields followed by
 * positional fields delimited by ASCII FS bytes. Optional values are left out, but their
 * separators are always written, so each later field keeps its position when separators are
 * counted. The class also carries a check-status flag that Communication reads to decide how a
 * HOLD reply is handled.
 */
package si.quasara.bankart.protocol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import si.quasara.bankart.ByteBufferUtils;

public class RequestTransactionMessage extends RequestMessage {

    /*
        Terminal ID (2 byte BCD – leading zero)
        00 – Fixed value
    */
    private static final int TERMINAL_ID = 0;
    /*
        Source ID number (2 byte BCD – leading zero)
        00 – Fixed value
    */
    private static final int SOURCE_ID = 0;
    /*
        Cashier ID (2 byte BCD – leading zero)
        00 – Fixed value
    */
    private static final int CASHIER_ID = 0;
    /*
        Amount exponent (2 byte string)
        ‘+0’
    */
    private static final String AMOUNT_EXPONENT = "+0";
    /*
        Currency code ISO 4217 (3 byte string)
        Use 978 – indicates that amount is in EUR (whole euros).
     */
    private static final String AMOUNT_ISO_CURRENCY = "978";

    /**
     * Written into the four-wide SEQUENTIAL_NUMBER header field.
     */
    private int sequenceNumber;
    private TransactionType transactionType;
    private PrinterFlag printerFlag;
    /**
     * Null for an ordinary transaction; when set, it is appended to the header right after the
     * cashier ID.
     */
    private Integer transactionToVoidNumber;
    private BigDecimal transactionAmount;

    /**
     * Defaults to false and is not part of the encoded data; it must be set before a Communication
     * is built for this request, because Communication reads it only once.
     */
    private boolean isCheckStatusMessage = false;

    public RequestTransactionMessage(int sequenceNumber, TransactionType transactionType, PrinterFlag printerFlag, BigDecimal transactionAmount) {
        this(sequenceNumber, transactionType, printerFlag, null, transactionAmount);
    }

    public RequestTransactionMessage(int sequenceNumber, TransactionType transactionType, PrinterFlag printerFlag, Integer transactionToVoidNumber,
                                     BigDecimal transactionAmount) {
        super(MessageIdentifier.TRANSACTION);
        this.sequenceNumber = sequenceNumber;
        this.transactionType = transactionType;
        this.printerFlag = printerFlag;
        this.transactionToVoidNumber = transactionToVoidNumber;
        this.transactionAmount = transactionAmount;
    }

    @Override
    public byte[] getData() {
        // Filled in a buffer of MAX_DATA_LENGTH bytes and trimmed on return, so the result holds
        // only what was written.
        ByteBuffer bbuf = ByteBuffer.allocate(MAX_DATA_LENGTH);
        // Header fields go back to back with no separators: identifier, terminal, source,
        // sequence, type, printer flag and cashier.
        bbuf.put(Field.IDENTIFIER.getBytes(getIdentifier().getValue()));
        bbuf.put(Field.TERMINAL_ID.getBytes(TERMINAL_ID));
        bbuf.put(Field.SOURCE_ID.getBytes(SOURCE_ID));
        bbuf.put(Field.SEQUENTIAL_NUMBER.getBytes(sequenceNumber));
        bbuf.put(Field.TRANSACTION_TYPE.getBytes(transactionType.getValue()));
        bbuf.put(Field.PRINTER_FLAG.getBytes(printerFlag.getValue()));
        bbuf.put(Field.CASHIER_ID.getBytes(CASHIER_ID));
        if (transactionToVoidNumber != null) {
            bbuf.put(Field.TRANSACTION_TO_VOID_NUMBER.getBytes(transactionToVoidNumber));
        }

        // The first separator ends the header; the amount follows as positional field 0.
        bbuf.put(FIELD_SEPARATOR);
        if (transactionAmount != null) {
            bbuf.put(Field.TRANSACTION_AMOUNT.getBytes(transactionAmount));
        }

        // The next field, whose allowed values are listed below, is always left empty, so two
        // separators follow the amount.
        bbuf.put(FIELD_SEPARATOR);
        /*
            has value from 0-6
            0 – default, all payment methods
            1 – only credit cards
            2 – only CMR cards
            3 – only debit cards
            4 – only custom cards
            5 – credit and debit cards
            6 - only Z2000 card
        */
        bbuf.put(FIELD_SEPARATOR);

        // Exponent and currency are written only together with an amount. With a null amount the
        // data still holds every separator, but no amount, exponent or currency.
        if (transactionAmount != null) {
            bbuf.put(Field.AMOUNT_EXPONENT.getBytes(AMOUNT_EXPONENT));
        }

        bbuf.put(FIELD_SEPARATOR);
        if (transactionAmount != null) {
            bbuf.put(Field.CURRENCY_CODE.getBytes(AMOUNT_ISO_CURRENCY));
        }
        // These seventeen separators leave every later positional field empty. With the four
        // written before them, the data holds 21 separators in all.
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);
        bbuf.put(FIELD_SEPARATOR);

        return ByteBufferUtils.trim(bbuf);
    }

    public boolean isCheckStatusMessage() {
        return isCheckStatusMessage;
    }

    public void setCheckStatusMessage(boolean checkStatusMessage) {
        isCheckStatusMessage = checkStatusMessage;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public PrinterFlag getPrinterFlag() {
        return printerFlag;
    }

    /**
     * True only for VOID_TRANSACTION; the void number is not checked here.
     */
    public boolean isVoid() {
        return transactionType == TransactionType.VOID_TRANSACTION;
    }
}
