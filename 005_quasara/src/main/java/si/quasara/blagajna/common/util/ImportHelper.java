/*
 * Loads every metric, tax type and product type group once through the given session and caches
 * them in maps keyed by normalized values. Each getOrCreate method looks up the cache and, on a
 * miss, builds the entity, saves it with the same session and caches it, so later calls during one
 * import reuse it instead of creating duplicates.
 */
package si.quasara.blagajna.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;

public class ImportHelper {

    private final Session session;
    
    /**
     * Keys are lowercased names, matching the lowercased input in getOrCreateMetric, so lookups
     * ignore case.
     */
    private Map<String, Metric> metricsMap;
    private Map<BigDecimal, TaxType> taxTypesMap;
    private Map<String, ProductTypeGroup> productTypeGroupMap;

    public ImportHelper(Session session) {
        this.session = session;

        metricsMap = getMetricsMap();
        taxTypesMap = getTaxTypesMap();
        productTypeGroupMap = getProductTypeGroupMap();
    }

    public Metric getOrCreateMetric(String metricKey) {
        metricKey = normalizeMetricKey(metricKey);
        Metric metric = metricsMap.get(metricKey);

        if (metric == null) {
            metric = new Metric(metricKey, metricKey, "");
            metric.save(session);
            
            metricsMap.put(metricKey, metric);
        }

        return metric;
    }

    private String normalizeMetricKey(String metricKey) {
        metricKey = metricKey.toLowerCase();

        // The key must not be null; an empty key becomes "x", so every blank metric maps to one
        // shared metric.
        if (metricKey.isEmpty()) {
            metricKey = "x";
        }
        return metricKey;
    }

    private HashMap<String, Metric> getMetricsMap() {
        HashMap<String, Metric> metricsMap = new HashMap<String, Metric>();
        MetricDAO metricDAO = MetricDAO.getInstance(session);
        for (Metric m : metricDAO.findAll()) {
            metricsMap.put(m.getName().toLowerCase(), m);
        }
        return metricsMap;
    }

    public TaxType getOrCreateTaxType(String percentage) {
        // Accepts a comma decimal separator, e.g. "9,5" becomes 9.5; text that is not a number
        // throws NumberFormatException.
        return getOrCreateTaxType(new BigDecimal(percentage.replace(',', '.')));
    }
    
    public TaxType getOrCreateTaxType(BigDecimal percentage) {
        // BigDecimal equality depends on scale, so stripping zeros makes 22, 22.0 and 22.00 all
        // the key 22.
        BigDecimal normalizedPercentage = percentage.stripTrailingZeros();
        TaxType taxType = taxTypesMap.get(normalizedPercentage);
        
        if (taxType == null) {
            // toPlainString avoids exponent text, e.g. 20 strips to 2E+1 but prints "20"; the
            // unnormalized percentage is what gets stored.
            taxType = new TaxType(TaxTypeGroup.VAT, normalizedPercentage.toPlainString(), normalizedPercentage.toPlainString(), "", percentage, true, true);
            taxType.save(session);
            
            taxTypesMap.put(normalizedPercentage, taxType);
        }
        
        return taxType;
    }

    public ProductTypeGroup getOrCreateProductTypeGroup(String name) {
        // Blank or whitespace-only names give null, so callers must handle a missing group.
        if (name.trim().isEmpty()) {
            return null;
        }
        
        // Only the emptiness check trims, so " Drinks" and "Drinks" are different keys, while
        // "Drinks" and "DRINKS" share one group.
        String normalizedName = name.toLowerCase();

        ProductTypeGroup group = productTypeGroupMap.get(normalizedName);

        if (group == null) {
            group = new ProductTypeGroup("", name, "");
            group.save(session);

            productTypeGroupMap.put(normalizedName, group);
        }

        return group;
    }
    private HashMap<BigDecimal, TaxType> getTaxTypesMap() {
        HashMap<BigDecimal, TaxType> taxTypesMap = new HashMap<BigDecimal, TaxType>();
        
        TaxTypeDAO dao = TaxTypeDAO.getInstance(session);
        for (TaxType taxType : dao.findAll()) {
            // Same normalization as in getOrCreateTaxType, so stored and requested percentages
            // compare equal.
            taxTypesMap.put(taxType.getPercentage().stripTrailingZeros(), taxType);
        }

        return taxTypesMap;
    }

    private HashMap<String, ProductTypeGroup> getProductTypeGroupMap() {
        HashMap<String, ProductTypeGroup> map = new HashMap<String, ProductTypeGroup>();

        ProductTypeGroupDAO dao = ProductTypeGroupDAO.getInstance(session);
        for (ProductTypeGroup group : dao.findAll()) {
            map.put(group.getName().toLowerCase(), group);
        }
        
        return map;
    }
    
}
