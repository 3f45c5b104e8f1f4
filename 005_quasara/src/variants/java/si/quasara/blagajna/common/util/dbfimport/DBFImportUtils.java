package si.quasara.blagajna.common.util.dbfimport;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;

import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.util.DateUtils;

public class DBFImportUtils {

  protected static BigDecimal DBFNumericToBigDecimal(Object numericField) {
    // Built from the number's decimal string form, so 0.1 stays 0.1. Input that is not a Number
    // throws ClassCastException.
    return new BigDecimal(((Number) numericField).toString());
  }

  protected static Date getDateFromDateAndTimeStringInDBF(Date date, String time) {
    Calendar workLogCalendar = DateUtils.getCalendar(date);
    workLogCalendar.setLenient(false);

    // Dot and space are accepted as separators, so "7.30" and "7 30" both add 7 hours and 30
    // minutes to date. A string without a minutes part throws.
    time = time.replace('.', ':').replace(' ', ':');
    String[] splitedTimeToHoursAndMinutes = time.split(":");

    workLogCalendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(splitedTimeToHoursAndMinutes[0]));
    workLogCalendar.add(Calendar.MINUTE, Integer.parseInt(splitedTimeToHoursAndMinutes[1]));

    return workLogCalendar.getTime();
  }

  protected static String removeVolumeFromProductName(String name) {
    // Drops a trailing volume, so "Milk 1,5L" gives "Milk". A dot or comma is required; "Milk 1L"
    // is returned unchanged.
    Pattern productWithDescribedVolumePattern = Pattern.compile("(.*)\\s[0-9]*(\\.|,)[0-9]*[A-Z]{0,3}$");
    Matcher matchProductWithVolume = productWithDescribedVolumePattern.matcher(name);
    if (matchProductWithVolume.matches()) {
      return matchProductWithVolume.group(1);
    }

    return name;
  }

  protected static List<DBFRecord> getRecordsList(File file) throws DBFException {
    return getRecordsList(file, true);
  }

  /**
   * This method opens .dbf file and reads its records to a list
   *
   * @param file            - The .dbf file (full) name to read as {@link File} object
   * @param includeDeleted- include records marked as deleted
   * @return List of {@link DBFRecord} objects
   * @throws DBFException while trying to read .dbf file
   */
  protected static List<DBFRecord> getRecordsList(File file, boolean includeDeleted) throws DBFException {
    List<DBFRecord> list = new ArrayList<DBFRecord>();

    try {
      DBFReader dbfReaderForFile = new DBFReader(file.getAbsolutePath());
      try {
        while (dbfReaderForFile.hasNextRecord()) {
          DBFRecord record = dbfReaderForFile.nextRecord();
          if (includeDeleted) {
            list.add(record);
          } else {
            if (!record.isDeleted()) {
              list.add(record);
            }
          }
        }
      } finally {
        // Closed before any rethrow, so the reader is released on every path.
        dbfReaderForFile.close();
      }
    } catch (DBFException e) {
      // Rethrown with the file path so the failing file can be identified.
      throw new DBFException(e.getMessage() + " in file: " + file.getAbsolutePath(), e);
    }

    return list;
  }

  /**
   * This method creates map from DBFRecords.
   * Index attributes must be passed as strings array
   *
   * @param records     - list of {@link DBFRecord}
   * @param indexFields- field names as string array to create index HashMap
   * @return HashMap - records from list, mapped to index hash map
   */
  protected static Map<List<Object>, List<DBFRecord>> getIndexMap(List<DBFRecord> records, String[] indexFields) {
    // List keys compare by content. Records with equal values in every index field share one
    // entry, in read order.
    Map<List<Object>, List<DBFRecord>> map = new HashMap<List<Object>, List<DBFRecord>>();

    for (DBFRecord record : records) {
      List<Object> newKey = new ArrayList<Object>(indexFields.length);
      for (String keyParts : indexFields) {
        newKey.add(record.getAttribute(keyParts));
      }

      if (map.containsKey(newKey)) {
        map.get(newKey).add(record);
      } else {
        List<DBFRecord> innerList = new ArrayList<DBFRecord>();
        innerList.add(record);
        map.put(newKey, innerList);
      }
    }

    return map;
  }

  protected static String getBarcodeFromString(String string) {
    // Null is checked before isEmpty. "0" counts as no barcode.
    if (string == null || string.equals("0") || string.isEmpty()) {
      return "";
    }

    string = string.trim();

    // After trimming, only 6 to 30 digits pass; anything else gives "".
    if (string.matches("[0-9]{6,30}")) {
      //String cannot contain any other characters but numerals
      return string;
    }

    return "";
  }

  protected static String getProductCodeFromRecord(DBFProductTables table, DBFRecord record) {
    switch (table) {
      case CBA:
        // The table prefix keeps codes from different tables apart.
        return "CBA " + record.getAttribute("SIFRA_ART");
      case CBB:
        return "CBB " + record.getAttribute("SIFRA_NAD");
      case BPA:
        return "BPA " + record.getAttribute("SIF_ART_P") + ":" + record.getAttribute("SIF_MERICE");
      default:
        // Reached only if a new DBFProductTables constant has no case here.
        throw new IllegalStateException("DBFImport.getProductCodeFromRecord() called with invalid attribute");
    }
  }

  protected static void associateCollectionWithSession(Session session, Map<String, ? extends Object> map) {
    // Each value is attached to the session; the keys themselves are ignored.
    for (String key : map.keySet()) {
      session.update(map.get(key));
    }
  }
}
