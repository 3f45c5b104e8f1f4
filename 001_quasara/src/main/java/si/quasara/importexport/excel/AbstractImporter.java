/*
 * Turns the first sheet of an .xls stream into a list of items. convertRows opens the workbook and
 * walks the rows after the header. readRow turns each sheet row into a Row of plain Java values
 * through readCell, and the subclass's convertRow maps that Row to an item. Subclasses call the
 * typed getters inside convertRow; getBigDecimal parses text with the NumberFormat of getLocale. A
 * workbook that can't be read, or any row that fails, ends the whole import with an
 * ImportValidationException; row failures get the row number prefixed to the message.
 */
package si.quasara.importexport.excel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.data.Country;
import si.quasara.importexport.excel.data.GeographicAddress;

/**
 * Reads the first sheet of an .xls file, skipping its header row, and converts each non-empty row
 * into an item. Text cells holding numbers are read with the locale of the importer.
 */
public abstract class AbstractImporter<T> {

    /**
     * Checked after upper-casing with Locale.ROOT, so "da" and "Yes" also count as true; any other
     * non-empty text, such as "NE", reads as false.
     */
    private static final List<String> TRUE_TEXTS = Arrays.asList("DA", "YES", "TRUE", "1", "X");

    protected abstract Locale getLocale();

    /**
     * Called once per non-empty row after the header, in sheet order; both
     * ImportValidationException and any RuntimeException thrown here are wrapped by convertRows
     * with the row number.
     */
    protected abstract T convertRow(Row row) throws ImportValidationException;

    public List<T> convertRows(InputStream inputStream) throws ImportValidationException {
        HSSFSheet sheet;
        try {
            sheet = new HSSFWorkbook(inputStream).getSheetAt(0);
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions from the parser on a stream that is not a valid .xls become the
            // same checked exception as IO failures, so callers handle one type.
            throw new ImportValidationException("Datoteke ni mogoče prebrati kot Excel (.xls): " + e.getMessage(), e);
        }
        List<T> items = new ArrayList<>();
        // Starts one past the first physical row to skip the header; getLastRowNum is inclusive,
        // hence <=, and rows missing in between come back null from getRow.
        for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
            Row row = readRow(sheet.getRow(i));
            if (row == null) {
                continue;
            }
            try {
                items.add(convertRow(row));
            } catch (ImportValidationException | RuntimeException e) {
                // i is zero-based, so the first data row below a header at i = 0 is i = 1 and is
                // reported as "Vrstica 2", the number the spreadsheet shows.
                throw new ImportValidationException("Vrstica " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        return items;
    }

    /**
     * Null for a missing row or a row whose cells are all empty.
     */
    private static Row readRow(HSSFRow sheetRow) {
        if (sheetRow == null) {
            return null;
        }
        Row row = new Row();
        boolean empty = true;
        // getLastCellNum is one past the last cell index; a missing cell still adds a null, so
        // later cells keep their column index.
        for (int i = 0; i < sheetRow.getLastCellNum(); i++) {
            Object value = readCell(sheetRow.getCell(i));
            row.addCell(value);
            // The row counts as empty only if every cell read as null, which includes
            // whitespace-only text since readCell trims it away.
            empty &= value == null;
        }
        return empty ? null : row;
    }

    private static Object readCell(HSSFCell cell) {
        if (cell == null) {
            return null;
        }
        // For a formula cell the cached result type is used, so the value the spreadsheet last
        // computed is read and no formula is evaluated here.
        int type = cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case HSSFCell.CELL_TYPE_NUMERIC:
                // BigDecimal.valueOf uses the double's shortest decimal text, so 12.5 stays 12.5
                // instead of its full binary expansion.
                return HSSFDateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : BigDecimal.valueOf(cell.getNumericCellValue());
            case HSSFCell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue();
            case HSSFCell.CELL_TYPE_STRING:
                String text = cell.getStringCellValue().trim();
                return text.isEmpty() ? null : text;
            default:
                return null;
        }
    }

    protected String getString(Row row, int index) {
        Object value = row.getCell(index);
        if (value instanceof BigDecimal) {
            // Numbers read as text without a trailing fraction: a code typed as 123 gives "123",
            // not "123.0"; toPlainString turns 100, stripped to 1E+2, back into "100".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    protected BigDecimal getBigDecimal(Row row, int index) throws ImportValidationException {
        Object value = row.getCell(index);
        // Empty cells give null and numeric cells pass through unchanged; only text cells are
        // parsed below.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // The percent sign is dropped, so "20 %" reads as 20, not 0.20.
        String text = value.toString().replace("%", "").trim();
        ParsePosition position = new ParsePosition(0);
        Number number = NumberFormat.getInstance(getLocale()).parse(text, position);
        // NumberFormat stops at the first character it can't parse, so "12abc" would give 12;
        // requiring the whole text to be consumed rejects it, naming the one-based column.
        if (number == null || position.getIndex() != text.length()) {
            throw new ImportValidationException("v stolpcu " + (index + 1) + " ni število: " + value);
        }
        return new BigDecimal(number.toString());
    }

    protected Integer getInteger(Row row, int index) throws ImportValidationException {
        BigDecimal value = getBigDecimal(row, index);
        // intValue drops any fraction, so 2.9 becomes 2; an empty cell stays null.
        return value == null ? null : value.intValue();
    }

    protected boolean getBoolean(Row row, int index) {
        Object value = row.getCell(index);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A numeric 1 becomes "1" through getString and so reads true; an empty cell reads false,
        // never null.
        return value != null && TRUE_TEXTS.contains(getString(row, index).toUpperCase(Locale.ROOT));
    }

    protected Date getDate(Row row, int index) throws ImportValidationException {
        Object value = row.getCell(index);
        // Only date-formatted numeric cells arrive as Date; text such as "1.1.2000" is rejected,
        // not parsed.
        if (value != null && !(value instanceof Date)) {
            throw new ImportValidationException("v stolpcu " + (index + 1) + " ni datum: " + value);
        }
        return (Date) value;
    }

    /**
     * Reads the six address cells starting at index: two address lines, zip code, city,
     * municipality and country code.
     */
    protected GeographicAddress getGeographicAddress(Row row, int index) {
        // The address is built first and then swapped for the shared EMPTY instance when all six
        // cells are null, so callers can test for no address with ==.
        GeographicAddress address = new GeographicAddress(getString(row, index), getString(row, index + 1),
                getString(row, index + 2), getString(row, index + 3), getString(row, index + 4),
                Country.getCountryByCode(getString(row, index + 5)));
        boolean empty = true;
        for (int i = index; i < index + 6; i++) {
            empty &= row.getCell(i) == null;
        }
        return empty ? GeographicAddress.EMPTY : address;
    }
}
