/*
 * Builds one workbook in memory and keeps a cursor of the current row and column. addRow starts
 * the next row and resets the column to 0; addColumn and addCell each fill the next cell and
 * advance the column. addRow must come before the first cell, because row is null until then.
 * write auto-sizes the columns and saves the workbook to a file.
 */
package si.quasara.importexport.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import si.quasara.importexport.excel.data.Discount;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Percentage;
import si.quasara.importexport.excel.data.Quantity;

/**
 * Writes one sheet of an .xls workbook row by row: header cells with addColumn, value cells with
 * addCell. Numbers, dates and booleans keep their cell type; other values are written as text.
 */
public class ExcelExporter {

    private final HSSFWorkbook workbook = new HSSFWorkbook();
    private final HSSFSheet sheet;
    private final HSSFCellStyle headerStyle;
    private final HSSFCellStyle dateStyle;
    private HSSFRow row;
    /**
     * Starts at -1 so the first addRow creates row 0.
     */
    private int rowIndex = -1;
    private int columnIndex;

    public ExcelExporter(String sheetTitle, Locale locale) {
        sheet = workbook.createSheet(sheetTitle);
        HSSFFont boldFont = workbook.createFont();
        boldFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        headerStyle = workbook.createCellStyle();
        headerStyle.setFont(boldFont);
        dateStyle = workbook.createCellStyle();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // Excel cells need a pattern text, so a locale whose short date format is not a
        // SimpleDateFormat falls back to a fixed pattern.
        String pattern = dateFormat instanceof SimpleDateFormat ? ((SimpleDateFormat) dateFormat).toPattern() : "d.m.yyyy";
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat(pattern));
    }

    public void addRow() {
        row = sheet.createRow(++rowIndex);
        columnIndex = 0;
    }

    /**
     * Adds a header cell to the current row.
     */
    public void addColumn(String title) {
        HSSFCell cell = row.createCell(columnIndex++);
        cell.setCellValue(title);
        cell.setCellStyle(headerStyle);
    }

    public void addCell(Object value) {
        HSSFCell cell = row.createCell(columnIndex++);
        // The cell is still created for null, so the following values keep their column positions.
        if (value == null) {
            return;
        }
        // Number-like types are checked first, so Money, Quantity, Percentage and Discount become
        // number cells instead of their toString text.
        BigDecimal number = toNumber(value);
        if (number != null) {
            // Stored as a double, so digits beyond double precision are lost.
            cell.setCellValue(number.doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(dateStyle);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Enum) {
            // Enums are written by name() so an importer can read them back with valueOf.
            cell.setCellValue(((Enum) value).name());
        } else {
            cell.setCellValue(value.toString());
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // Other Number types go through their decimal text, so an Integer 30 becomes 30.
            return new BigDecimal(value.toString());
        } else if (value instanceof Money) {
            return ((Money) value).toBigDecimal();
        } else if (value instanceof Quantity) {
            return ((Quantity) value).toBigDecimal();
        } else if (value instanceof Percentage) {
            return ((Percentage) value).getValue();
        } else if (value instanceof Discount) {
            // A discount is written as its percentage value, which the importers read back with
            // getBigDecimal and wrap in a new Discount.
            return ((Discount) value).getPercentage().getValue();
        }
        return null;
    }

    public void write(File file) throws IOException {
        // columnIndex belongs to the last row, so only as many columns as that row has cells are
        // sized; nothing is sized if no row was added.
        for (int i = 0; row != null && i < columnIndex; i++) {
            sheet.autoSizeColumn(i);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
    }
}
