package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.product.dao.TaxTypeDAO;

/**
 * Poišče TaxType po odstotku ali po id-ju.
 */
public class TaxTypeMapper {

    /**
     * These maps are static and shared by all instances. Each construction clears them and
     * reloads all entries.
     */
    private static Map<BigDecimal, TaxType> percentageTaxTypeMap = new HashMap<>();
    private static Map<Long, TaxType> idTaxTypeMap = new HashMap<>();

    public TaxTypeMapper(Session session) {
        initTaxTypeMap(session);
    }

    private void initTaxTypeMap(Session session) {
        TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(session);
        Collection<TaxType> taxTypes = taxTypeDAO.findAll();
        percentageTaxTypeMap.clear();
        idTaxTypeMap.clear();
        for (TaxType taxType : taxTypes) {
            // When two types share a percentage, the one returned later by findAll wins.
            percentageTaxTypeMap.put(taxType.getPercentage(), taxType);
            idTaxTypeMap.put(taxType.getId(), taxType);
        }
    }
    
    public TaxType get(BigDecimal percentage) {
        // HashMap uses BigDecimal.equals, so scale matters: 20 and 20.00 are different keys.
        return percentageTaxTypeMap.get(percentage);
    }

    /**
     *  
     * @param id shranjen ID TaxTypeja
     * @return pripadajočega taxType
     */
    public TaxType get(Long id) {
        return idTaxTypeMap.get(id);
    }

    public boolean containsTax(BigDecimal taxPercentage){
        return percentageTaxTypeMap.containsKey(taxPercentage);
    }
}
