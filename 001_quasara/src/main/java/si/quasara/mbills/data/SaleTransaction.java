package si.quasara.mbills.data;

/**
 * A sale that the customer pays by scanning the payment token's QR code.
 */
public class SaleTransaction extends AbstractSaleTransaction {
}
