/*
 * Base for export data sources. It holds the Hibernate session, a TaxTypeMapper built from that
 * same session, and the restrictions map that callers fill before listing data.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;

public abstract class ExportDataSource {

	private Session session;

	Map<ExportDataSourceRestriction, Set> restrictions = new HashMap<ExportDataSourceRestriction, Set>();
	
	private TaxTypeMapper taxTypeMapper; 

	public ExportDataSource(Session session) {
		this.session = session;
		this.taxTypeMapper = new TaxTypeMapper(session);
	}
	
	public Session getSession() {
		return session;
	}
	
	public void addRestriction(ExportDataSourceRestriction field, Set value) {
		// A null or empty set is ignored, so an empty set is stored only by the single-argument
		// form, which marks a restriction without values.
		if (value == null || value.isEmpty())
			return;
		restrictions.put(field, value);
	}
	
	public void addRestriction(ExportDataSourceRestriction field) {
		restrictions.put(field, Collections.EMPTY_SET);
	}
	
	public TaxTypeMapper getTaxTypeMapper() {
		return taxTypeMapper;
	}
	
	@SuppressWarnings("unchecked")
	public Map<Long, PaymentMethod> getIdToPaymentMethodMap() {
		Map<Long, PaymentMethod> idTPaymentMethodMap = new HashMap<Long, PaymentMethod>();
		
		// Runs a fresh findAll on every call; a later entry with the same id replaces an earlier
		// one.
		for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(getSession()).findAll()) {
			idTPaymentMethodMap.put(paymentMethod.getId(), paymentMethod);
		}
		
		return idTPaymentMethodMap ;
	}
}
