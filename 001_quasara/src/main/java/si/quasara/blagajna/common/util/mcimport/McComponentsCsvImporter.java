/*
 * Imports purchasable components from a CSV file, one saved ProductType per row, through importRow
 * as called by CsvImporter. Each row resolves or creates its metric and tax type, using
 * per-instance maps that remember the entities created here. The type is purchased, not sold, and
 * inventoried on itself. It is stored under the row's numeric id so a later import can find
 * components through getProductType.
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
     * CSV id to the saved product type; a repeated id replaces the earlier entry.
     */
    private Map<Long, ProductType> mcIdToProductMap = new HashMap<>();
    private Map<String, TaxType> procentToTaxTypeMap = new HashMap<>();
    private Map<String, Metric> enotaToMetricMap = new HashMap<>();

    public McComponentsCsvImporter(final String csvFile, final Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    @Override
    protected void importRow(final Session session, String[] row) {

        // CSV columns: 0 id, 1 name, 2 unit, 3 packaging, 4 flag, 5 tax percentage

        Long mcId = Long.parseLong(row[0]);
        // The name is lowercased before title-casing, so an all-caps source name does not stay in
        // capitals.
        String naziv = StringUtils.toTitleCase(row[1].toLowerCase());
        // Lowercased so the cache key and the code lookup use the same form for every row.
        String enota = row[2].toLowerCase();
        String embalaza = row[3];
        String flag = row[4];
        String procent = row[5];

        Metric metric = getOrCreateMetric(session, enota);
        TaxType taxType = getTaxType(session, procent);

        ProductType productType = new ProductType(ProductTypeType.PRODUCT, "",
                naziv, "", metric, null, taxType);
        // Stock is kept on the product type itself.
        productType.createAndAddMainBillOfMaterial(
                InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
        productType.setSelling(false);
        productType.setPurchasing(true);
        productType.setIncludedInInventoryRevision(true);
        productType.setVisibleInPOSInventory(true);

        productType.save(session);

        mcIdToProductMap.put(mcId, productType);
    }

    /**
     * Checks the cache, then the DAO by numeric percentage; if none exists, creates and saves a
     * VAT tax type using the raw string as both name fields and caches it. new BigDecimal throws
     * NumberFormatException for text that is not a plain decimal.
     */
    private TaxType getTaxType(Session session, String procent) {
        TaxType taxType = procentToTaxTypeMap.get(procent);
        if (taxType == null) {
            TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(session);
            BigDecimal percentage = new BigDecimal(procent);
            taxType = taxTypeDAO.findByPercentage(percentage);
            if (taxType == null) {
                taxType = new TaxType(TaxTypeGroup.VAT, procent, procent, "", percentage, true, true);
                taxType.save(session);
                procentToTaxTypeMap.put(procent, taxType);
            }
        }
        return taxType;
    }

    /**
     * Same pattern as getTaxType, looking metrics up by code and creating one with the unit text
     * as code and name.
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
     * Returns null for an id this instance did not import.
     */
    public ProductType getProductType (Long mcIdSestavine) {
        return mcIdToProductMap.get(mcIdSestavine);
    }
}
