/*
 * Turns each product into one sheet row of eighteen cells, in the same order as COLUMNS, under the
 * title and header row that the base exporter asks for. Nested values are flattened into cells. A
 * missing group, price or stock calculation gives empty cells for every column that depends on it
 * instead of failing. The component list is folded into one text cell by toText.
 */
package si.quasara.importexport.excel;

import java.util.Arrays;
import java.util.List;

import si.quasara.importexport.excel.data.Product;
import si.quasara.importexport.excel.data.StockCalculation;
import si.quasara.importexport.excel.data.StockCalculation.StockComponent;

/**
 * Writes products to a sheet in the column layout that AbstractProductImporter reads. The
 * components of a product are written in one cell as "name=quantity; name=quantity".
 */
public class ProductExporter extends AbstractExporter<Product> {

    /**
     * Header texts in sheet order; convertToRow must add its cells in exactly this order, so a new
     * column needs a cell added at the same position there.
     */
    public static final List<String> COLUMNS = Arrays.asList("Naziv", "Opis", "Tekst na gumbu", "Barva",
            "Skupina", "Barva skupine", "Enota", "Prodaja", "Nabava", "Prodajna cena", "DDV (%)", "Popust (%)",
            "Vstopni DDV (%)", "Zaloga", "Sestavine", "Vrstni red", "Nabavna skupina", "Črtna koda");

    /**
     * Package-private, so other classes in this package can split a components cell on the same
     * characters.
     */
    static final String COMPONENT_SEPARATOR = ";";
    static final String QUANTITY_SEPARATOR = "=";

    @Override
    protected String getSheetTitle() {
        return "Artikli";
    }

    @Override
    protected void addHeaderRow(ExcelExporter exporter) {
        addHeaderRow(exporter, COLUMNS);
    }

    @Override
    protected Row convertToRow(Product product) {
        Row row = new Row();
        row.addCell(product.getName());
        row.addCell(product.getDescription());
        row.addCell(product.getButtonText());
        row.addCell(product.getColor());
        row.addCell(product.getGroup() == null ? null : product.getGroup().getName());
        row.addCell(product.getGroup() == null ? null : product.getGroup().getColor());
        row.addCell(product.getUnit());
        row.addCell(product.isSold());
        row.addCell(product.isPurchased());
        row.addCell(product.getPrice() == null ? null : product.getPrice().getBaseGross());
        // The price and its tax rate are checked separately, since a Price can be built with a
        // null rate.
        row.addCell(product.getPrice() == null || product.getPrice().getTaxRate() == null ? null : product.getPrice().getTaxRate().getPercentage());
        row.addCell(product.getPrice() == null ? null : product.getPrice().getDiscount());
        row.addCell(product.getInputTaxRate() == null ? null : product.getInputTaxRate().getPercentage());
        StockCalculation stockCalculation = product.getStockCalculation();
        row.addCell(stockCalculation == null ? null : stockCalculation.getMethod());
        // An empty component list gives null here, so the cell stays empty instead of holding an
        // empty string.
        row.addCell(stockCalculation == null ? null : toText(stockCalculation.getComponents()));
        row.addCell(product.getSortIndex());
        row.addCell(product.getProcurementGroup());
        row.addCell(product.getBarcode());
        return row;
    }

    /**
     * Joins the components as name=quantity pairs with a semicolon and a space between them; for
     * flour 0.500 and sugar 2 the result is "flour=0.5; sugar=2", because Quantity drops trailing
     * zeros. A null quantity leaves the part after "=" empty.
     */
    private static String toText(List<StockComponent> components) {
        StringBuilder sb = new StringBuilder();
        for (StockComponent component : components) {
            // The separator goes before every component except the first, so the text neither
            // starts nor ends with it.
            if (sb.length() > 0) {
                sb.append(COMPONENT_SEPARATOR).append(' ');
            }
            sb.append(component.getComponent().getName()).append(QUANTITY_SEPARATOR)
                    .append(component.getQuantity() == null ? "" : component.getQuantity().toString());
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
