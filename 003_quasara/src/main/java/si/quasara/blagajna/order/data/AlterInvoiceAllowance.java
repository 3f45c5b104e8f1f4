package si.quasara.blagajna.order.data;

/**
 * Decides whether an issued invoice may still be changed.
 */
public interface AlterInvoiceAllowance {

	boolean isAlterAllowed(Invoice invoice);
}
