/*
 * Packs a date, a serial number and a product id into a fixed bit layout, writes it as uppercase
 * hex and appends a two-digit checksum. generate builds a 52-bit binary string (8+4+5+5+6+16+8
 * bits), and toHex cuts it into 4-bit groups, giving 13 hex digits; generateChecksum adds two
 * more, so each code is 15 characters. Example: year field 16, month 3, day 5, hour 14, minute 7,
 * serial 1 and product 1 give 1032B87000101, then checksum CD.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class PalisadaCodeGenerator {

    public static final int MAX_SERIAL_NUMBER_VALUE = 65535;
    /**
     * Lazily created shared instance; getInstance creates it on the first call.
     */
    private static PalisadaCodeGenerator instance;

    public static PalisadaCodeGenerator getInstance() {
        if(instance == null){
            instance = new PalisadaCodeGenerator();
        }
        return instance;
    }

    public String generate(Long serialNumber, Date date, int productId){
        int shortYear = DateUtils.getYear(date)%100; //spreminjamo 2016 v 16, kar zasede 7 bitov
        int month = DateUtils.getMonth(date)+1;
        int day = DateUtils.getDayOfMonth(date);
        int hour = DateUtils.getHourOfDay(date);
        int minute = DateUtils.getMinute(date);
        // Modulo 65535 keeps the serial in 0..65534 so it fits the 16-bit field; for example,
        // serial 65536 becomes 1.
        int shortSerialNumber =  (int) (serialNumber % MAX_SERIAL_NUMBER_VALUE);

        String codeBinary = StringUtils.leftPad(Integer.toBinaryString(shortYear), 8, '0') +
                StringUtils.leftPad(Integer.toBinaryString(month), 4, '0') +
                StringUtils.leftPad(Integer.toBinaryString(day), 5, '0') +
                StringUtils.leftPad(Integer.toBinaryString(hour), 5, '0') +
                StringUtils.leftPad(Integer.toBinaryString(minute), 6, '0') +
                StringUtils.leftPad(Integer.toBinaryString(shortSerialNumber), 16, '0') +
                StringUtils.leftPad(Integer.toBinaryString(productId), 8, '0');
        // Uppercased before the checksum, so the checksum covers exactly the characters that are
        // returned.
        String hexValue = toHex(codeBinary).toUpperCase();
        hexValue += generateChecksum(hexValue);
        return hexValue;
    }

    private String toHex(String codeBinary) {
        StringBuilder sb = new StringBuilder();
        for (String nibble : splitToNibbles(codeBinary)) {
            sb.append(Integer.toHexString(Integer.parseInt(nibble, 2)));
        }
        return sb.toString();
    }

    protected String generateChecksum(String hexValue) {
        int checksum = 0;
        for (char character : hexValue.toCharArray()) {
            checksum ^= character;
        }
        // Hex digits and letters are all below 0x80, so their XOR is too. Setting bit 7 puts the
        // result in 0x80..0xFF, which always prints as exactly two hex digits.
        checksum |= 0x80;
        return Integer.toHexString(checksum).toUpperCase();
    }

    @NotNull
    private String[] splitToNibbles(String codeBinary) {
        // Splits after every fourth character, with \G marking the end of the previous match; 52
        // bits give thirteen whole nibbles.
        return codeBinary.split("(?<=\\G.{4})");
    }
}
