/*
 * Static helpers that turn DBF table rows into import data: reading a file's records, grouping
 * them by key columns, and converting field values such as numbers, times, barcodes, product names
 * and product codes. getRecords loads the rows, and the other methods work on the loaded DBFRecord
 * objects and their attribute values.
 */
package si.quasara.blagajna.common.util.dbfimport;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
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

    /**
     * Built from the number's decimal string form, so 0.1 stays 0.1.
     */
    protected static BigDecimal DBFNumericToBigDecimal(Object numericField) {
        // The argument must be a Number, or the cast throws ClassCastException.
        return new BigDecimal(((Number) numericField).toString());
    }

    /**
     * The hours and minutes are added to whatever time the date already holds, so a date at
     * midnight plus "7.30" or "7 30" gives 07:30 that day. A time without a separator throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    protected static Date getDateFromDateAndTimeStringInDBF(Date date, String time) {
        Calendar workLogCalendar = DateUtils.getCalendar(date);
        workLogCalendar.setLenient(false);
        //Replace . or space with :
        time = time.replace('.', ':').replace(' ', ':');
        String[] splitedTimeToHoursAndMinutes = time.split(":");
        workLogCalendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(splitedTimeToHoursAndMinutes[0]));
        workLogCalendar.add(Calendar.MINUTE, Integer.parseInt(splitedTimeToHoursAndMinutes[1]));
        return workLogCalendar.getTime();
    }

    protected static String removeVolumeFromProductName(String name) {
        // The trailing volume needs a '.' or ',' and at most three capital letters, so "MLEKO
        // 1,5L" becomes "MLEKO", while "SOK 1L" has no separator and comes back unchanged.
        Pattern productWithDescribedVolumePattern = Pattern.compile("(.*)\\s[0-9]*(\\.|,)[0-9]*[A-Z]{0,3}$");
        Matcher matchProductWithVolume = productWithDescribedVolumePattern.matcher(name);
        if (matchProductWithVolume.matches()) {
            return matchProductWithVolume.group(1);
        } else {
            return name;
        }
    }

    public static List<DBFRecord> getRecords(File file) throws DBFException {
        return getRecords(file, true);
    }

    public static List<DBFRecord> getRecords(File file, boolean includeDeleted) throws DBFException {
        return getRecords(file, includeDeleted, Charset.defaultCharset().name());
    }

    /**
     * With includeDeleted false, rows flagged deleted are skipped. The reader is closed even on
     * failure, and any DBFException is rethrown with the file's absolute path added to the
     * message.
     */
    public static List<DBFRecord> getRecords(File file, boolean includeDeleted, String charset) throws DBFException {
        List<DBFRecord> list = new ArrayList<DBFRecord>();
        try {
            DBFReader dbfReaderForFile = new DBFReader(file, charset);
            try {
                while (dbfReaderForFile.hasNextRecord()) {
                    DBFRecord record = dbfReaderForFile.nextRecord();
                    if (includeDeleted) {
                        list.add(record);
                    } else if (!record.isDeleted()) {
                        list.add(record);
                    }
                }
            } finally {
                dbfReaderForFile.close();
            }
            return list;
        } catch (DBFException e) {
            throw new DBFException(e.getMessage() + " in file: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Rows are grouped by the list of their values for the index columns, in index order, so index
     * {"A","B"} puts a row with A=1, B=2 under key [1, 2]; each group keeps the input order.
     */
    protected static Map<List<Object>, List<DBFRecord>> getIndexMap(List<DBFRecord> records, String[] index) {
        Map<List<Object>, List<DBFRecord>> map = new HashMap<List<Object>, List<DBFRecord>>();
        for (DBFRecord record : records) {
            List<Object> newKey = new ArrayList<Object>(index.length);
            for (String keyParts : index) {
                newKey.add(record.getAttribute(keyParts));
            }
            if (map.containsKey(newKey)) {
                map.get(newKey).add(record);
            } else {
                List<DBFRecord> innerList =new ArrayList<DBFRecord>();
                innerList.add(record);
                map.put(newKey,innerList);
            }
        }
        return map;
    }

    /**
     * Null, empty and "0" give an empty string; otherwise the trimmed value is kept only if it has
     * 6 to 30 digits, so " 3830001234567 " comes back trimmed and "12345" becomes empty.
     */
    protected static String getBarcodeFromString(String string) {
        if (string == null || string.equals("0") || string.isEmpty()) {
            return "";
        }
        string = string.trim();
        if (string.matches("[0-9]{6,30}")){
            return string;
        }
        return "";
    }

    /**
     * The code is the table name, a space and the key attribute; BPA joins two attributes with
     * ':', as in "BPA 123:2". Any other table throws IllegalStateException.
     */
    protected static String getProductCodeFromRecord(DBFProductTables table,DBFRecord record ){
        switch (table){
            case CBA:
                return "CBA "+record.getAttribute("SIFRA_ART");
            case CBB:
                return "CBB "+record.getAttribute("SIFRA_NAD");
            case BPA:
                return "BPA "+record.getAttribute("SIF_ART_P")+":"+record.getAttribute("SIF_MERICE");
            default:
                throw new IllegalStateException("DBFImport.getProductCodeFromRecord() called with invalid attribute");
        }
    }

    /**
     * Only the map's values are passed to session.update; the keys are ignored.
     */
    protected static void associateCollectionWithSession(Session session , Map<String,? extends Object> associate ){
      for (String key : associate.keySet() ){
          session.update(associate.get(key));
      }
    }
}
