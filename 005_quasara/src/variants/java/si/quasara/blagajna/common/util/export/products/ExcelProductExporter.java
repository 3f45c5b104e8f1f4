/*
 * Builds product spreadsheets from the database: each non-deleted catalog product, plus each
 * non-deleted product type that no exported catalog product refers to, becomes one row with its
 * bill-of-material components. Rows are reordered so that any row named as a component is written
 * before the rows that list it, then split into numbered .xls files of up to MAX_ROWS_PER_FILE
 * rows each. The two sets are instance state filled during exportProducts and never cleared, so a
 * second call on the same instance reports every previously seen name as a duplicate.
 */
package si.quasara.blagajna.common.util.export.products;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.util.export.ExcelExporter;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.gui.ColorUtils;
import si.quasara.common.util.ObjectUtils;

public class ExcelProductExporter {
    private static final Logger LOG = Logger.getLogger(ExcelProductExporter.class);

    /**
     * Upper bound on data rows per output file; the header row is written on top of this in each
     * file.
     */
    private static final int MAX_ROWS_PER_FILE = 100;

    /**
     * Product types already covered by a catalog product row, so the second loop of exportProducts
     * does not emit them again.
     */
    private Set<ProductType> exportedProductTypes = new HashSet<>();
    /**
     * Names across both catalog products and product types; since component references are
     * resolved by name, a repeated name would make them ambiguous.
     */
    private Set<String> productNames = new HashSet<>();

    public List<File> exportProducts(Session session) throws IOException {
        List<Row> catalogProductRows = new LinkedList<>();
        for (CatalogProduct product : CatalogProductDAO.getInstance(session).findAll()) {
            // Catalog products go first so exportedProductTypes is complete before product types
            // are filtered against it.
            if (product.isDeleted(true)) continue;
            checkForDuplicateProductNames(product.getName());
            catalogProductRows.add(createProductRow(product));
            exportedProductTypes.add(product.getProductType());
        }
        List<Row> rows = new LinkedList<>();
        for (ProductType product : ProductTypeDAO.getInstance(session).findAll()) {
            if (product.isDeleted() || exportedProductTypes.contains(product)) continue;
            checkForDuplicateProductNames(product.getName());
            rows.add(createProductRow(product));
        }
        // Product type rows come first and catalog rows follow; the sort below may change this
        // order.
        rows.addAll(catalogProductRows);
        rows = getTopologicallySortedList(rows);
        return exportToMultipleExcelFiles(rows);
    }

    // Orders rows so that every component comes before the products that use it.
    private List<Row> getTopologicallySortedList(List<Row> rows) {
        // map looks a row up by name; inDegreeMap counts how many listings of a name appear among
        // all rows' components, and also holds component names that have no row of their own.
        Map<String, Row> map = new HashMap<>();
        Map<String, Integer> inDegreeMap = new HashMap<>();
        for (Row row : rows) {
            map.put(row.getName(), row);
            if (!inDegreeMap.containsKey(row.getName())) {
                inDegreeMap.put(row.getName(), 0);
            }
            for (Pair<String, BigDecimal> stockComponent : row.stockComponents) {
                String componentName = stockComponent.getFirst();
                inDegreeMap.put(componentName, 1 + ObjectUtils.coalesce(inDegreeMap.get(componentName), 0));
            }
        }

        // Seeded with names that no row lists as a component, i.e. top-level products; a component
        // name with a count of zero and no row of its own also lands here and triggers the
        // exception below.
        Queue<String> queue = new LinkedList<>();
        for (Map.Entry<String,Integer> entry : inDegreeMap.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<Row> sortedList = new ArrayList<>(rows.size());
        while (!queue.isEmpty()) {
            String name = queue.remove();
            Row row = map.get(name);
            if (row == null) {
                throw new RuntimeException("row is null for name: " + name);
            }
            sortedList.add(row);
            // Removing a processed row lowers the count of each of its components; a component
            // listed twice in one row was counted twice and is decremented twice.
            for (Pair<String, BigDecimal> stockComponent : row.stockComponents) {
                String componentName = stockComponent.getFirst();
                int newInDegree = inDegreeMap.get(componentName) - 1;
                inDegreeMap.put(componentName, newInDegree);
                if (newInDegree == 0) {
                    queue.add(componentName);
                }
            }
        }
        // The queue yields users before their components, so reversing puts components first.
        // Example: A uses B and B uses C gives counts A=0, B=1, C=1, order A, B, C, reversed to C,
        // B, A.
        Collections.reverse(sortedList);
        return sortedList;
    }

    private List<File> exportToMultipleExcelFiles(List<Row> rows) throws IOException {
        List<File> files = new ArrayList<>();
        int i = 0;
        // Example: 250 rows give three files numbered 1 to 3 holding rows 0-99, 100-199 and
        // 200-249; no rows give an empty list and no files. The relative names resolve against the
        // working directory.
        for (int rowCount = 0; rowCount < rows.size(); rowCount += MAX_ROWS_PER_FILE) {
            File file = new File("artikli_iz_advantika" + (++i) + ".xls");
            List<Row> partition = rows.subList(rowCount, Math.min(rows.size(), rowCount + MAX_ROWS_PER_FILE));
            exportToExcelFile(file, partition);
            files.add(file);
        }
        return files;
    }

    private void exportToExcelFile(File file, List<Row> rows) throws IOException {
        // A new exporter per file, so each file has its own sheet and header row.
        ExcelExporter exporter = new ExcelExporter();
        exporter.addSheet("Artikli");

        addHeaderRow(exporter);
        for (Row row : rows) {
            exporter.addRow();
            for (Object cell : row.getCells()) {
                exporter.addColumn(cell);
            }
        }
        exporter.write(file);
    }

    private Row createProductRow(ProductType productType) {
        // Product type rows have an empty group, button text and colour, and a null price; the tax
        // rate falls back to zero when no input tax type is set.
        Row row = new Row(
                productType.getName(),                                      // product name
                "",                                                         // empty catalog product group
                productType.getMetric() == null ? "" : productType.getMetric().getName(),
                productType.isPurchasing(),
                null, // product type has no price
                productType.getInputTaxType() == null ? BigDecimal.ZERO : productType.getInputTaxType().getPercentage(),
                productType.getInventoryKeepingMethod() != InventoryKeepingMethod.NO_INVENTORY,
                "",
                ""
        );
        addStockComponents(productType, row);
        return row;
    }

    private Row createProductRow(CatalogProduct product) {
        LOG.info("Creating row for: " + product.getName());
        ProductType productType = product.getProductType();
        // Any NullPointerException from the nested getters below is rethrown wrapped in a
        // RuntimeException.
        try {
            // The price is the gross amount of whichever price the collection's iterator returns
            // first, or zero when there are no prices or that price has no gross price.
            Row row = new Row(
                    product.getName(),
                    product.getParentCategory() == null ? "" : product.getParentCategory().getName(),
                    productType.getMetric() == null ? "" : productType.getMetric().getName(),
                    productType.isPurchasing(),
                    product.getPrices().isEmpty() || product.getPrices().iterator().next().getGrossPrice() == null ? BigDecimal.ZERO : product.getPrices().iterator().next().getGrossPrice().getAmount(),
                    product.getTaxType() == null ? BigDecimal.ZERO : product.getTaxType().getPercentage(),
                    productType.getInventoryKeepingMethod() != InventoryKeepingMethod.NO_INVENTORY,
                    product.getButtonText(),
                    product.getDisplayColor(true) == null ? "" : ColorUtils.toHtmlString(product.getDisplayColor(true))
            );
            addStockComponents(productType, row);
            return row;
        } catch (NullPointerException e) {
            throw new RuntimeException(e);
        }
    }

    private void addStockComponents(ProductType productType, Row row) {
        // Only inventory-tracked types get components, taken from the current bill-of-material
        // snapshot.
        if (productType.getInventoryKeepingMethod() != InventoryKeepingMethod.NO_INVENTORY) {
            BillOfMaterialSnapshot bom = productType.getCurrentBillOfMaterialSnapshot();
            for (BillOfMaterialLine bomLine : bom.getComponents()) {
                // The component is recorded by its product type name, which is what the sort
                // matches against row names.
                row.addStockComponent(bomLine.getProductType().getName(), bomLine.getQuantity());
            }
        }
    }

    private void checkForDuplicateProductNames(String productName) {
        // Set.add returns false when the name was already present, from either loop in
        // exportProducts.
        boolean added = productNames.add(productName);
        if (!added) {
            throw new UserException("Vsaj dva artikla imata enak naziv: " + productName);
        }
    }

    private void addHeaderRow(ExcelExporter exporter) {
        exporter.addRow();
        exporter.addColumn("Artikel");
        exporter.addColumn("Skupina");
        exporter.addColumn("Enota");
        exporter.addColumn("Nabava");
        exporter.addColumn("Cena");
        exporter.addColumn("DDV");
        exporter.addColumn("Zaloga");
        exporter.addColumn("Tipka");
        exporter.addColumn("Barva");
        // Ten component/quantity header pairs follow the nine fixed headers; getCells appends one
        // pair per component with no limit.
        for (int i = 1; i <= 10; i++) {
            exporter.addColumn("Komponenta " + i);
            exporter.addColumn("Količina " + i);
        }
    }

    private static class Row {
        private String name;
        private String group;
        private String unit;
        private boolean procurement;
        private BigDecimal price;
        private BigDecimal taxRate;
        private boolean inventory;
        private String buttonText;
        private String htmlColor;
        /**
         * Each pair holds a component name and its quantity, in the order the bill of material
         * returned them.
         */
        private List<Pair<String,BigDecimal>> stockComponents = new ArrayList<>();

        public Row(String name, String group, String unit, boolean procurement, BigDecimal price, BigDecimal taxRate, boolean inventory, String buttonText, String htmlColor) {
            this.name = name;
            this.group = group;
            this.unit = unit;
            this.procurement = procurement;
            this.price = price;
            this.taxRate = taxRate;
            this.inventory = inventory;
            this.buttonText = buttonText;
            this.htmlColor = htmlColor;
        }

        public void addStockComponent(String name, BigDecimal quantity) {
            stockComponents.add(new Pair<>(name, quantity));
        }

        /**
         * The cell order matches addHeaderRow; both boolean flags become "da" when true and an
         * empty string otherwise.
         */
        public List<Object> getCells() {
            List<Object> list = new ArrayList<>(Arrays.asList(
                    name,
                    group,
                    unit,
                    procurement ? "da" : "",
                    price,
                    taxRate,
                    inventory ? "da" : "",
                    buttonText,
                    htmlColor
            ));
            for (Pair<String, BigDecimal> pair : stockComponents) {
                list.add(pair.getFirst());
                list.add(pair.getSecond());
            }
            return list;
        }

        public String getName() {
            return name;
        }
    }
}
