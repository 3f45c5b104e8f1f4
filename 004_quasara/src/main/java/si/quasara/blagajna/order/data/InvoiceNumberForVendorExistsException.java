/*
 * Business error that carries, besides its message, the date of the received invoice that already
 * holds the number, and returns that date unchanged through its getter.
 */
package si.quasara.blagajna.order.data;

import java.util.Date;

import si.quasara.common.BusinessException;

public class InvoiceNumberForVendorExistsException extends BusinessException {

  private Date existingReceivedInvoiceDate;

  public InvoiceNumberForVendorExistsException(String message, Date existingReceivedInvoiceDate) {
    super(message);
    this.existingReceivedInvoiceDate = existingReceivedInvoiceDate;
  }

  public Date getExistingReceivedInvoiceDate() {
    return existingReceivedInvoiceDate;
  }
}
