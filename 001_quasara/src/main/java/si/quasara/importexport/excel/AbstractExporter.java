package si.quasara.importexport.excel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import si.quasara.importexport.excel.data.GeographicAddress;

/**
 * Writes a list of items to one sheet of an .xls file: the header row, then one row per item.
 */
public abstract class AbstractExporter<T> {

    private final Locale locale;

    protected AbstractExporter() {
        this(Locale.getDefault());
    }

    /**
     * The locale sets the format of the date cells.
     */
    protected AbstractExporter(Locale locale) {
        this.locale = locale;
    }

    protected abstract String getSheetTitle();

    protected abstract void addHeaderRow(ExcelExporter exporter);

    protected abstract Row convertToRow(T item);

    public void exportToExcelFile(File file, List<T> items) throws IOException {
        ExcelExporter exporter = new ExcelExporter(getSheetTitle(), locale);
        addHeaderRow(exporter);
        for (T item : items) {
            exporter.addRow();
            for (Object cell : convertToRow(item).getCells()) {
                exporter.addCell(cell);
            }
        }
        exporter.write(file);
    }

    /**
     * Adds a header row with the given column titles.
     */
    protected static void addHeaderRow(ExcelExporter exporter, List<String> columns) {
        exporter.addRow();
        for (String column : columns) {
            exporter.addColumn(column);
        }
    }

    /**
     * Adds the six address cells that the importers read: two address lines, zip code, city,
     * municipality and country code.
     */
    protected static void addGeographicAddress(Row row, GeographicAddress address) {
        boolean present = address != null;
        row.addCell(present ? address.getAddressLine1() : null);
        row.addCell(present ? address.getAddressLine2() : null);
        row.addCell(present ? address.getZipCode() : null);
        row.addCell(present ? address.getCity() : null);
        row.addCell(present ? address.getMunicipality() : null);
        row.addCell(present ? address.getCountry() : null);
    }
}
