/*
 * Turns EmvData into a run of hex-encoded BER-TLV items and parses such text back into an EmvData.
 * The parser collects every tag into a map and keeps six of them. Only the application preferred
 * name is plain text, so it alone passes through toHex on writing and fromHex on reading.
 */
package si.quasara.bankart.protocol;

import java.util.HashMap;
import java.util.Map;

import si.quasara.bankart.CryptogramType;
import si.quasara.bankart.EmvData;

/**
 * EMV data as hexadecimal BER-TLV text: AID (tag 4F), application preferred name (9F12, text), TVR
 * (95), CVM results (9F34), application cryptogram (9F26) and cryptogram information data (9F27).
 * Empty text reads as null.
 */
public class EmvDataConverter implements FieldConverter<EmvData> {

    private final int length;

    public EmvDataConverter(int length) {
        this.length = length;
    }

    @Override
    public byte[] getBytes(EmvData value) {
        StringBuilder hex = new StringBuilder();
        // Tags are written in a fixed order, and appendTag skips null values. The parser does not
        // depend on this order.
        appendTag(hex, "4F", value.getAid());
        appendTag(hex, "9F12", toHex(value.getApn()));
        appendTag(hex, "95", value.getTvr());
        appendTag(hex, "9F34", value.getCvmr());
        appendTag(hex, "9F26", value.getApplicationCryptogram());
        // The null check guards the getValue call, since a missing cryptogram type would otherwise
        // throw a NullPointerException.
        if (value.getCryptogramInformationData() != null) {
            appendTag(hex, "9F27", value.getCryptogramInformationData().getValue());
        }
        return hex.toString().getBytes(Message.CHARSET);
    }

    @Override
    public EmvData getValue(byte[] bytes) {
        String hex = new String(bytes, Message.CHARSET).trim();
        if (hex.isEmpty()) {
            return null;
        }
        Map<String, String> tags = new HashMap<>();
        int i = 0;
        // A whole tag plus its length byte needs at least 4 hex characters. A shorter remainder at
        // the end is ignored.
        while (i + 4 <= hex.length()) {
            // A tag whose first byte ends in five set bits continues in the next byte.
            int tagLength = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            // Upper-casing lets lower-case hex still match the keys looked up below.
            String tag = hex.substring(i, i + tagLength).toUpperCase();
            // Only a single short-form length byte is read, and it counts bytes, so hex "07" gives
            // 14 characters of value.
            int valueLength = Integer.parseInt(hex.substring(i + tagLength, i + tagLength + 2), 16) * 2;
            int valueStart = i + tagLength + 2;
            // A later duplicate of a tag replaces the earlier one. A length running past the end
            // makes substring throw StringIndexOutOfBoundsException.
            tags.put(tag, hex.substring(valueStart, valueStart + valueLength));
            i = valueStart + valueLength;
        }
        // A tag absent from the text becomes null here. fromHex passes a null through.
        return new EmvData(tags.get("4F"), fromHex(tags.get("9F12")), tags.get("95"), tags.get("9F34"),
                tags.get("9F26"), CryptogramType.forCryptogramInformationData(tags.get("9F27")));
    }

    @Override
    public int getLength() {
        return length;
    }

    private static void appendTag(StringBuilder hex, String tag, String value) {
        if (value != null) {
            // The length written is the value's hex length halved. For example, a 16-character
            // cryptogram gets "08".
            hex.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
        }
    }

    private static String toHex(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        // Each byte is written as two upper-case hex digits.
        for (byte b : text.getBytes(Message.CHARSET)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // This is the reverse of toHex: each pair of hex digits becomes one byte before the
            // whole array is decoded as text.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, Message.CHARSET);
    }
}
