/*
 * Generic exporter whose methods take and return item lists; updateStock also takes stock
 * quantities keyed by product id.
 */
package si.quasara.blagajna.externalservices;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface ExternalServiceExporter<T> {

	public List<T> export(List<T> data);

    public List<T> update(List<T> data);

    public List<T> updateStock(List<T> products, Map<Long, BigDecimal> stockByProductId);

}
