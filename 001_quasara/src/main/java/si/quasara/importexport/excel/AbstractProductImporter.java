/*
 * Imports products in two passes. super.convertRows calls convertRow per row, which builds each
 * Product, shares one ProductGroup per group name through the groups map, and stores the raw
 * component text of column 14 in componentTexts. After every row is read, convertRows indexes
 * products by name and resolves each stored text with addComponents, so a component may sit in a
 * later row than the product using it. Both maps are instance state, cleared at the start of each
 * import so groups and texts from an earlier file are not reused.
 */
package si.quasara.importexport.excel;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.converters.TaxRateExcelCellConverter;
import si.quasara.importexport.excel.converters.UnitExcelCellConverter;
import si.quasara.importexport.excel.data.Color;
import si.quasara.importexport.excel.data.Discount;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Price;
import si.quasara.importexport.excel.data.Product;
import si.quasara.importexport.excel.data.ProductGroup;
import si.quasara.importexport.excel.data.Quantity;
import si.quasara.importexport.excel.data.StockCalculation;
import si.quasara.importexport.excel.data.StockCalculationMethod;
import si.quasara.importexport.excel.data.Unit;

/**
 * Reads products from a sheet in the column layout of ProductExporter. Products of one group
 * share one ProductGroup. Components are looked up by name among all rows once every row is read.
 */
public abstract class AbstractProductImporter extends AbstractImporter<Product> {

    /**
     * A group's color comes from column 5 of the first row naming it; color cells on later rows of
     * the same group are ignored.
     */
    private final Map<String, ProductGroup> groups = new HashMap<>();
    /**
     * Linked so components are resolved, and their errors raised, in row order.
     */
    private final Map<Product, String> componentTexts = new LinkedHashMap<>();

    @Override
    public List<Product> convertRows(InputStream inputStream) throws ImportValidationException {
        groups.clear();
        componentTexts.clear();
        List<Product> products = super.convertRows(inputStream);
        // With duplicate names the later row wins, so component references to that name link to
        // the last such product.
        Map<String, Product> productsByName = new HashMap<>();
        for (Product product : products) {
            productsByName.put(product.getName(), product);
        }
        for (Map.Entry<Product, String> entry : componentTexts.entrySet()) {
            addComponents(entry.getKey(), entry.getValue(), productsByName);
        }
        return products;
    }

    @Override
    protected Product convertRow(Row row) throws ImportValidationException {
        String name = getString(row, 0);
        if (name == null) {
            throw new ImportValidationException("manjka naziv artikla");
        }
        Product product = new Product(name);
        product.setDescription(getString(row, 1));
        // The button text falls back to the product name when column 2 is empty.
        product.setButtonText(getString(row, 2) == null ? name : getString(row, 2));
        product.setColor(toColor(getString(row, 3)));
        String groupName = getString(row, 4);
        if (groupName != null) {
            ProductGroup group = groups.get(groupName);
            if (group == null) {
                group = new ProductGroup(groupName);
                group.setColor(toColor(getString(row, 5)));
                groups.put(groupName, group);
            }
            product.setGroup(group);
        }
        Unit unit = new UnitExcelCellConverter(getLocale()).convertUnit(getString(row, 6));
        // When the converter returns null the unit defaults to KOS.
        product.setUnit(unit == null ? Unit.KOS : unit);
        product.setSold(getBoolean(row, 7));
        product.setPurchased(getBoolean(row, 8));
        TaxRateExcelCellConverter taxRateConverter = new TaxRateExcelCellConverter(getLocale());
        BigDecimal grossPrice = getBigDecimal(row, 9);
        // Tax rate (column 10) and discount (column 11) are read only when column 9 holds a gross
        // price; otherwise both columns are ignored.
        if (grossPrice != null) {
            Price price = new Price(new Money(grossPrice), taxRateConverter.convertTaxRate(getString(row, 10)));
            BigDecimal discount = getBigDecimal(row, 11);
            price.setDiscount(discount == null ? null : new Discount(discount));
            product.setPrice(price);
        }
        product.setInputTaxRate(taxRateConverter.convertTaxRate(getString(row, 12)));
        String method = getString(row, 13);
        if (method != null) {
            try {
                // The text must match an enum constant name exactly, as ExcelExporter writes enums
                // by name(), for example "CALCULATED_ON_COMPONENTS".
                product.setStockCalculation(new StockCalculation(StockCalculationMethod.valueOf(method)));
            } catch (IllegalArgumentException e) {
                throw new ImportValidationException("neznan način vodenja zaloge: " + method, e);
            }
        }
        // Only stored here and resolved after all rows are read, since the component may not have
        // been read yet.
        if (getString(row, 14) != null) {
            componentTexts.put(product, getString(row, 14));
        }
        product.setSortIndex(getInteger(row, 15));
        product.setProcurementGroup(getString(row, 16));
        product.setBarcode(getString(row, 17));
        return product;
    }

    private void addComponents(Product product, String text, Map<String, Product> productsByName) throws ImportValidationException {
        // A product with components but no method in column 13 defaults to
        // CALCULATED_ON_COMPONENTS; an explicit method from the sheet is kept.
        if (product.getStockCalculation() == null) {
            product.setStockCalculation(new StockCalculation(StockCalculationMethod.CALCULATED_ON_COMPONENTS));
        }
        // String.split treats the separator as a regular expression; blank parts, such as one
        // after a trailing separator, are skipped.
        for (String part : text.split(ProductExporter.COMPONENT_SEPARATOR)) {
            if (part.trim().isEmpty()) {
                continue;
            }
            // Limit 2 splits only at the first quantity separator; a part without one gets a null
            // quantity.
            String[] nameAndQuantity = part.split(ProductExporter.QUANTITY_SEPARATOR, 2);
            Product component = productsByName.get(nameAndQuantity[0].trim());
            if (component == null) {
                // Errors raised in this second pass carry no row number, because convertRows runs
                // addComponents after the row loop of the base class.
                throw new ImportValidationException("artikel " + product.getName() + " ima neznano sestavino " + nameAndQuantity[0].trim());
            }
            Quantity quantity = null;
            if (nameAndQuantity.length > 1 && !nameAndQuantity[1].trim().isEmpty()) {
                try {
                    // A decimal comma is accepted, so "0,5" becomes 0.5.
                    quantity = new Quantity(new BigDecimal(nameAndQuantity[1].trim().replace(',', '.')));
                } catch (NumberFormatException e) {
                    throw new ImportValidationException("količina sestavine ni število: " + part, e);
                }
            }
            product.getStockCalculation().addComponent(component, quantity);
        }
    }

    private static Color toColor(String htmlColor) {
        return htmlColor == null ? null : new Color(htmlColor);
    }
}
