/*
 * Builds a RequestTransactionResponse from one received frame in two stages. First, header fields
 * are read in order from a single MessageReader, whose position advances with each read. Then the
 * remainder is split at field separators into parts, and each field picks its own part. The header
 * reads must therefore happen in exactly this order before readParts.
 */
package si.quasara.bankart.protocol;

import java.util.List;

/**
 * Data: identifier, terminal id, source id, sequential number, transaction type, transaction
 * number, transaction flag, batch number and transaction date, then the parts read by the fields'
 * order indexes.
 */
public class RequestTransactionResponseDeserializer {

    /**
     * Padding the list to 18 parts lets an answer that stops early still yield an empty part, and
     * so a null or default, for each trailing field.
     */
    private static final int PART_COUNT = 18;

    public RequestTransactionResponse deserialize(byte[] message) {
        MessageReader reader = new MessageReader(message);
        RequestTransactionResponse response = new RequestTransactionResponse();
        // These three values are discarded but must still be read so the position reaches the
        // sequential number.
        reader.read(Field.IDENTIFIER);
        reader.read(Field.TERMINAL_ID);
        reader.read(Field.SOURCE_ID);
        response.setSequentialNumber(reader.read(Field.SEQUENTIAL_NUMBER));
        // forValue returns null for codes it does not know, so an unexpected type is not an error
        // here.
        response.setTransactionType(TransactionType.forValue(reader.read(Field.TRANSACTION_TYPE)));
        response.setTransactionNumber(reader.read(Field.TRANSACTION_NUMBER));
        response.setTransactionFlag(TransactionFlag.forValue(reader.read(Field.TRANSACTION_FLAG)));
        response.setBatchNumber(reader.read(Field.BATCH_NUMBER));
        response.setTransactionDate(reader.read(Field.TRANSACTION_DATE));

        // readParts starts at the first separator after the header, so any stray header text
        // before it is skipped.
        List<byte[]> parts = reader.readParts(PART_COUNT);
        response.setTransactionAmount(Field.TRANSACTION_AMOUNT.getValueFromParts(parts));
        response.setCurrencyCode(Field.CURRENCY_CODE.getValueFromParts(parts));
        response.setCardNumber(Field.CARD_NUMBER.getValueFromParts(parts));
        response.setCardExpirationDate(Field.CARD_EXPIRATION_DATE.getValueFromParts(parts));
        response.setAuthorizationCode(Field.AUTHORIZATION_CODE.getValueFromParts(parts));
        response.setTID(Field.TID.getValueFromParts(parts));
        response.setMID(Field.MID.getValueFromParts(parts));
        response.setCardCompanyName(Field.CARD_COMPANY_NAME.getValueFromParts(parts));
        response.setMessage(Field.DISPLAY_MESSAGE.getValueFromParts(parts));
        response.setEmvData(Field.EMV_DATA.getValueFromParts(parts));
        // Comparing with Integer.valueOf(1) copes with a null from an empty part, which gives
        // false.
        response.setPrintSignatureLine(Integer.valueOf(1).equals(Field.PRINT_SIGNATURE_LINE.getValueFromParts(parts)));
        response.setFullResponseCode(Field.FULL_RESPONSE_CODE.getValueFromParts(parts));
        return response;
    }
}
