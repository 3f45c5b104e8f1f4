/*
 * Persists a quotation issued for a sales order, with an extra unique index on its number. onSave
 * fills a missing number from the quotation numbering sequence and a missing reference generated
 * from that number. setNumber also regenerates the reference, so the reference follows the number.
 * Order lines are read from the owning order, and the quotation acts as its own printable document
 * and as an order history entry.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;

import org.hibernate.Session;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.BankTransferReferenceGeneratorFactory;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableQuotation;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;

@Entity
@AdditionalSql("CREATE UNIQUE INDEX quotation_number_unique_idx ON quotations (number);")
public class Quotation extends NoEventOrderDocument
    implements MgOnSaveInterceptorListener, PrintableQuotation, OrderHistoryEntry
{

  /**
   * Primitive int, so an unset value is 0.
   */
  @Basic
  private int daysValid;

  @Basic
  private String reference;

  protected Quotation() { }

  public Quotation(SalesOrder order) {
    super(order);
  }

  public int getDaysValid() {
    return daysValid;
  }

  public void setDaysValid(final int daysValid) {
    this.daysValid = daysValid;
  }

  @Override
  public String getDocumentTitle() {
    I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
    return i18n.i18n("Quotation.DocumentTitle", "QUOTATION");
  }


  @Override
  public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
    boolean modified = false;
    DocumentNumber number = getNumber();

    if (number == null) {
      number =
          DocumentNumbering.QUOTATION_NUMBERING.getNextNumber(getSession(), getDocumentTimestamp());
      HibernateUtils.setPropertyInInterceptor(state, propertyNames, "number", number);
      modified = true;
    }

    if (getReference() == null) {
      PaymentReference reference = BankTransferReferenceGeneratorFactory.getGenerator()
          .generate(number, 1);
      HibernateUtils.setPropertyInInterceptor(state, propertyNames, "reference",
          reference.toString());
      modified = true;
    }

    return modified;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public void setPaymentReference(PaymentReference paymentReference) {
    // A null reference clears the stored string.
    setReference(paymentReference == null ? null : paymentReference.toString());
  }

  @Override
  public void setNumber(DocumentNumber number) {
    // Every call overwrites any reference set earlier with one generated from the new number.
    super.setNumber(number);
    setPaymentReference(BankTransferReferenceGeneratorFactory.getGenerator().generate(number, 1));
  }

  @Override
  public List<OrderLine> getOrderLines() {
    // Read-only view of the order's own lines; edits must go through the order.
    return Collections.unmodifiableList(getOrder().getOrderLines());
  }

  @Override
  public boolean isPrintableOnPos() {
    return false;
  }

  @Override
  public boolean arePricesOptional() {
    return false;
  }

  @Override
  public PrintableDocument loadInSession(final Session session) {
    return HibernateUtils.loadInSession(session, this);
  }

  @Override
  public Document getDocument() {
    return this;
  }

  @Override
  public Quotation getQuotation() {
    return this;
  }

  @Override
  public DocumentType getDocumentType() {
    return DocumentType.QUOTATION;
  }

  @Override
  public Date getHistoryEntryTimestamp() {
    return getEventTimestamp();
  }

  @Override
  public String getHumanReadableHistoryEntryType() {
    // The label is the translated event name followed by the document number.
    return I18n.i18n("QuotationEvent.Name","Quotation Event") + ": " + getNumber();
  }

}
