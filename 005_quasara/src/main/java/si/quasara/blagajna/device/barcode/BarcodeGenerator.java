package si.quasara.blagajna.device.barcode;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

public class BarcodeGenerator {
  /**
   * Return the next available barcode from the local range. If the local range
   * has been used up, exception is thrown.
   * 
   * @param session the session used to look up the last used barcode
   * @return the next available barcode
   */
  public static String generateBarcode(Session session) {
    GlobalSettings globalSettings = GlobalSettings.getInstance();
    String prefix = globalSettings.getBarcodePrefix();
    if(prefix == null || prefix.length() == 0) {
      throw new BusinessException(I18n.i18n("BarcodeGenerator.NullBarcodePrefix",
          "Barcode prefix is null, set it in global settings"));
    }

    String lastUsedBarcode = ProductTypeDAO.getInstance(session).findLastUsedBarcodeByPrefix(
        prefix);
    // With no barcode yet under this prefix, start from the prefix padded with zeros to 13
    // characters, so the first generated code ends in ...0001. For example, prefix "383" gives
    // "3830000000000", which becomes 383000000001 below.
    if(lastUsedBarcode == null) {
      // Get first 13 characters
      lastUsedBarcode = prefix + "0000000000000";
      lastUsedBarcode = lastUsedBarcode.substring(0, 13);
    }
    long tmp;
    try {
      // The last character is treated as the checksum and dropped, leaving the 12 data digits.
      // Leading zeros are lost in parsing and restored by the "%012d" format below.
      tmp = Long.parseLong(lastUsedBarcode.substring(0, lastUsedBarcode.length() - 1));
    }
    catch(NumberFormatException e) {
      throw new InternalError("Barcode not a number!");
    }
    tmp += 1;

    String newBarcode = String.format("%012d", tmp);
    // The range is used up once the increment carries into the prefix. For example, with prefix
    // "383", 383999999999 + 1 = 384000000000 no longer starts with "383".
    if(StringUtils.compare(newBarcode.substring(0, prefix.length()), prefix) != 0) {
      throw new BusinessException(I18n.i18n("BarcodeGenerator.NoFreeBarcodes",
          "There are no more free barcodes with the prefix {0}", prefix));
    }

    return generateEAN13Checksum(newBarcode);
  }

  /**
   * A null argument passes this length check, but generateEANChecksum then rejects it with
   * IllegalArgumentException.
   */
  public static String generateEAN13Checksum(String barcode) {
    if(barcode != null && barcode.length() != 12) {
      throw new IllegalArgumentException("EAN-13 barcode without checksum needs to be 12 digits long!");
    }
    return generateEANChecksum(barcode);

  }

  public static String generateEAN8Checksum(String barcode) {
    if(barcode != null && barcode.length() != 7) {
      throw new IllegalArgumentException("EAN-8 barcode without checksum needs to be 7 digits long!");
    }

    return generateEANChecksum(barcode);
  }

  /**
   * Generate EAN checksum, return barcode with checksum appended.
   * 
   * @param barcode the barcode digits without checksum
   * @return the barcode with checksum appended
   */
  public static String generateEANChecksum(String barcode) {
    // Digits are weighted 3, 1, 3, ... starting from the rightmost digit. For example, "1234567"
    // gives 21+6+15+4+9+2+3 = 60, so the result is "12345670".
    if(barcode == null || barcode.isEmpty()) {
      throw new IllegalArgumentException("Barcode cannot be empty!");
    }
    // The limit keeps the digits within the range of a long.
    if(barcode.length() > 17) {
      throw new IllegalArgumentException("EAN barcodes without checksum cannot be longer than 17 digits!");
    }
    long tmp = 0;
    try {
      tmp = Long.parseLong(barcode);
    }
    catch(NumberFormatException e) {
      throw new IllegalArgumentException("Cannot parse the barcode as an integer!");
    }

    int sum = 0;
    int count = 1;
    // Leading zeros are lost by the parse, but they would add 0 to the sum anyway.
    while(tmp > 0) {
      long digit = tmp % 10;
      if(count % 2 == 1) {
        digit *= 3;
      }
      sum += digit;
      tmp /= 10;
      count++;
    }

    // The outer % 10 turns a sum that is already a multiple of 10 into checksum 0 rather than 10.
    int checksum = (10 - (sum % 10)) % 10;
    return barcode + checksum;
  }

  /**
   * @param barcode the EAN-13 barcode including checksum
   * @return whether the barcode's checksum is correct
   */
  public static boolean isBarcodeCorrect(String barcode) {
    if(barcode == null) {
      throw new IllegalArgumentException("Barcode cannot be null!");
    }
    // The barcode must be exactly 13 characters, or generateEAN13Checksum throws. An empty string
    // fails in substring before that.
    String correctBarcode = generateEAN13Checksum(barcode.substring(0, barcode.length() - 1));
    return barcode.equals(correctBarcode);
  }
}
