/*
 * Contract for turning a document number and an optional extra integer into a payment reference.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.gui.DocumentNumber;

public interface BankTransferReferenceGenerator {
	PaymentReference generate(DocumentNumber documentNumber, Integer idSuffix);
}
