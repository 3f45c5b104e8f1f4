/*
 * Links imported components to imported products as bill-of-material lines. Each row gives a
 * product id, a component id and a quantity. Both ids are resolved through the maps that the
 * product and component importers filled, so those two files must be imported first. One bill of
 * material is kept per product type in a map, so several rows for the same product add lines to a
 * single bill rather than creating new ones.
 */
package si.quasara.blagajna.common.util.mcimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DateInterval;

public class McBillsOfMaterialCsvImporter extends CsvImporter {

    private Map<ProductType, BillOfMaterial> productTypeToBillOfMaterialMap = new HashMap<>();

    private McComponentsCsvImporter componentsCsvImporter;
    private McProductCsvImporter productCsvImporter;

    public McBillsOfMaterialCsvImporter(String csvFile, Charset filesCharset, McComponentsCsvImporter componentsCsvImporter, McProductCsvImporter productCsvImporter) {
        super(csvFile, filesCharset);
        this.componentsCsvImporter = componentsCsvImporter;
        this.productCsvImporter = productCsvImporter;
    }

    @Override
    protected void importRow(Session session, String[] row) {
        // Long.parseLong and new BigDecimal throw NumberFormatException on blank or non-numeric
        // cells.
        Long mcIdArtikla = Long.parseLong(row[0]);
        Long mcIdSestavine = Long.parseLong(row[1]);
        BigDecimal kolicina = new BigDecimal(row[2]);

        ProductType sestavinaProductType = componentsCsvImporter.getProductType(mcIdSestavine);
        ProductType artikelProductType = productCsvImporter.getProductType(mcIdArtikla);

        BillOfMaterial billOfMaterial = getOrCreateBillOfMaterial(artikelProductType);
        // A null here means the product id was not seen by the product importer, and the row is
        // then skipped without saving.
        if (billOfMaterial != null) {
            billOfMaterial.addLine(sestavinaProductType, kolicina);
            // The bill is saved after every added line, so it is saved once for each row that
            // refers to it.
            billOfMaterial.save(session);
        }
    }

    /**
     * Looks up the bill for a product type in the map and creates one only on the first request. A
     * new bill gets a default DateInterval and NO_INVENTORY, is put in the map and is attached to
     * the product type before it is returned. The method returns null for a null product type.
     */
    private BillOfMaterial getOrCreateBillOfMaterial(ProductType productType) {
        if (productType == null) return null;
        BillOfMaterial billOfMaterial = productTypeToBillOfMaterialMap.get(productType);
        if (billOfMaterial == null) {
            billOfMaterial = new BillOfMaterial(productType, new DateInterval(), InventoryKeepingMethod.NO_INVENTORY);


            productTypeToBillOfMaterialMap.put(productType, billOfMaterial);

            productType.addBillOfMaterial(billOfMaterial);
        }
        return billOfMaterial;
    }
}
