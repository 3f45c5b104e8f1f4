/*
 * Imports components as purchasable product types, one per CSV row. Each row is turned into a
 * ProductType with a unit of measure and a tax type, and the tax type and unit are each reused
 * from a map, then from the database, and created only if both miss. Every product type is
 * recorded under its source id so that McBillsOfMaterialCsvImporter can resolve component ids
 * through getProductType after this file has been imported.
 */
package si.quasara.blagajna.common.util.mcimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.util.StringUtils;

public class McComponentsCsvImporter extends CsvImporter {

    private static final Logger LOG = Logger.getLogger(McComponentsCsvImporter.class);

    /**
     * Filled by importRow and read by getProductType, keyed by the id from the first CSV column.
     */
    private Map<Long, ProductType> mcIdToProductMap = new HashMap<>();
    private Map<String, TaxType> procentToTaxTypeMap = new HashMap<>();
    private Map<String, Metric> enotaToMetricMap = new HashMap<>();

    public McComponentsCsvImporter(String csvFile, Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    @Override
    protected void importRow(Session session, String[] row) {
        Long mcId = Long.parseLong(row[0]);
        // The name is lowercased first so that toTitleCase works from a uniform case, for example
        // an all-caps name becomes title case.
        String naziv = StringUtils.toTitleCase(row[1].toLowerCase());
        // The unit code is lowercased, so "KG" and "kg" resolve to the same Metric.
        String enota = row[2].toLowerCase();
        String embalaza = row[3];
        String flag = row[4];
        String procent = row[5];

        Metric metric = getOrCreateMetric(session, enota);
        TaxType taxType = getTaxType(session, procent);

        // Components are bought and counted in inventory but not sold, which the flags set below
        // reflect.
        ProductType productType = new ProductType(ProductTypeType.PRODUCT, "", naziv, "", metric, null, taxType);
        // Inventory is kept by product type, so stock of a component is tracked on the type
        // itself.
        productType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
        productType.setSelling(false);
        productType.setPurchasing(true);
        productType.setIncludedInInventoryRevision(true);
        productType.setVisibleInPOSStatistics(true);
        productType.save(session);
        mcIdToProductMap.put(mcId, productType);
    }

    /**
     * Resolves the tax type for a percentage string. It tries the map first, then the DAO lookup
     * by numeric value, and otherwise creates and saves a VAT tax type whose code and name are the
     * raw string, for example "22".
     */
    private TaxType getTaxType(Session session, String procent) {
        TaxType taxType = procentToTaxTypeMap.get(procent);
        if (taxType == null) {
            TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(session);
            // new BigDecimal throws NumberFormatException if the percentage cell is not a number.
            BigDecimal percentage = new BigDecimal(procent);
            taxType = taxTypeDAO.findByPercentage(percentage);
            if (taxType == null) {
                taxType = new TaxType(
                        TaxTypeGroup.VAT,
                        procent,
                        procent,
                        "",
                        percentage,
                        true,
                        true
                );
                taxType.save(session);
                procentToTaxTypeMap.put(procent, taxType);
            }
        }
        return taxType;
    }

    /**
     * Resolves a unit by its lowercased code in the same map, then DAO, then create order, and a
     * created Metric uses the code as both its code and its name.
     */
    private Metric getOrCreateMetric(Session session, String enota) {
        Metric metric = enotaToMetricMap.get(enota);
        if (metric == null) {
            MetricDAO metricDao = MetricDAO.getInstance(session);
            metric = metricDao.findByCode(enota);
            if (metric == null) {
                metric = new Metric(enota, enota, "", true, false);
                metric.save(session);
                enotaToMetricMap.put(enota, metric);
            }
        }
        return metric;
    }

    /**
     * Returns null for an id that no imported row carried.
     */
    public ProductType getProductType(Long mcIdSestavine) {
        return mcIdToProductMap.get(mcIdSestavine);
    }
}
