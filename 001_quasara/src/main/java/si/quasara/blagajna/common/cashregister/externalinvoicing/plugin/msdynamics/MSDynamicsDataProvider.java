package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.harveynorman.dto.Document;

/**
 * An interface to be implemented by data provider plugin class.
 */
public interface MSDynamicsDataProvider {

	/**
	 * Returns a document holding required data from the {@link Invoice} object.
	 * Does document data mapping.
	 * 
	 * @param invoice the Invoice
	 * @return a Document with required mapped fields
	 */
	Document getDocument(Invoice invoice);
}
