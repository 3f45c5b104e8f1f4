/*
 * Persists an advance payment issued against a sales order. It keeps a copy of the order's lines
 * taken at creation, the amount paid, and per-rate AdvanceTaxLines derived from those lines. When
 * the payment is only partial, the tax lines are capped to the paid amount. Accepted payments are
 * linked to the document through addPaymentWhenNeeded, until their total reaches the amount paid.
 * The number is assigned at save time, and the document also serves as an entry in the order's
 * history.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.printabledocument.PrintableAdvancePayment;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.Sum;

@AdditionalSql(
    "CREATE UNIQUE INDEX advance_payment_document_number_unique_idx ON advance_payment_documents (number);")
@Entity
public class AdvancePaymentDocument extends NoEventOrderDocument implements MgOnSaveInterceptorListener,
    PrintableAdvancePayment, OrderHistoryEntry {
  
  /**
   * Filled once in the constructor from the order's lines, so lines added to the order afterwards
   * do not appear here.
   */
  @ManyToMany
  @JoinTable(name = "advance_payment_document_order_lines",
      joinColumns = @JoinColumn(name = "advance_payment_document_id"),
      inverseJoinColumns = @JoinColumn(name = "orderline_id"))
  @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
  protected List<OrderLine> orderLines = new ArrayList<OrderLine>();

  @Basic
  protected boolean showOrderLines;

  @Embedded
  @AttributeOverrides({
      @AttributeOverride(name = "amount",
          column = @Column(name = "money_paid_amount", scale = 8, precision = 19)),
      @AttributeOverride(name = "currency",
          column = @Column(name = "money_paid_currency_code", length = 3)) })
  protected Money moneyPaid;

  /**
   * The tax lines are owned by this document; with delete-orphan, lines dropped from the set (as
   * recreateAdvanceTaxLines does) are deleted.
   */
  @OneToMany(cascade = CascadeType.ALL)
  @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
  @JoinColumn(name = "advance_payment_receipt_id")
  private Set<AdvanceTaxLine> advanceTaxLines = new HashSet<AdvanceTaxLine>();

  /**
   * Inverse side: the link is stored by each AcceptedPayment's advancePaymentDocument field.
   */
  @OneToMany(mappedBy = "advancePaymentDocument", fetch = FetchType.LAZY)
  private Set<AcceptedPayment> acceptedPayments = new HashSet<AcceptedPayment>();

  /**
   * For hibernate.
  */
  protected AdvancePaymentDocument() {
  }

  public AdvancePaymentDocument(SalesOrder order) {
    super(order);
    // A null order is tolerated here and simply leaves the line list empty.
    if (order != null) {
      orderLines.addAll(order.getOrderLines());
    }
  }

  @Override
  public String getDocumentTitle() {
    I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
    return i18n.i18n("AdvancePaymentDocument.AdvancePaymentDocument", "ADVANCE PAYMENT");
  }

  public Set<AcceptedPayment> getAcceptedPayments() {
    return getOneToManyBiDirAwareSet(acceptedPayments,"acceptedPayments","advancePaymentDocument");
  }

  private Money getPaymentsTotal() {
    // Reads the field directly and returns null when no payments are linked; addPaymentWhenNeeded
    // tests for that null.
    Money total = null;
    for (AcceptedPayment payment : acceptedPayments) {
      total = payment.getMoneyPaidInOrderCurrency().add(total);
    }
    return total;
  }

  public void addPaymentWhenNeeded(Payment payment) {
    // A payment qualifies only if its timestamp is no later than the end of the document's day,
    // and either no payments are linked yet or the linked total is still below moneyPaid. For
    // example, with 100 paid and 60 linked, a new payment is linked; with 100 linked, it is not.
    // The check uses the total before this payment is added.
    if ((DateUtils.getEndOfTheDay(getDocumentTimestamp()).compareTo(payment.getTimestamp()) >= 0)) {
      if (getPaymentsTotal() == null || getMoneyPaid().compareTo(getPaymentsTotal()) > 0) {
        payment.setAdvancePaymentDocument(this);
      }
    }
  }

  @Override
  public void cancel(String reason) {
    // Accepted payments are detached before the base cancellation runs.
    getAcceptedPayments().clear();
    super.cancel(reason);
  }

  public Set<AdvanceTaxLine> getAdvanceTaxLines() {
    return advanceTaxLines;
  }

  public Money getTaxAmount() {
    // Sums gross minus net over every tax line.
    Sum<Money> total = new Sum<Money>();
    for (AdvanceTaxLine taxLine : getAdvanceTaxLines()) {
      total.add(taxLine.getTaxTotal());
    }
    return total.getValue();
  }

  @Override
  public void delete(Session session) {
    // The document is removed from its order before the base deletion.
    getOrder().removeAdvancePaymentDocument(this);
    super.delete(session);
  }

  @Override
  public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
    // Assigns the next advance payment number into the "number" entry of the state array, the same
    // way the dispatch document does.
    return DocumentNumbering.ADVANCE_PAYMENT_DOCUMENT_NUMBERING.assignDocumentNumber(getSession(),
            state, propertyNames, "number", getNumber(), getDocumentTimestamp());
  }

  @Override
  public Money getMoneyPaid() {
    return moneyPaid;
  }

  public void setMoneyPaid(Money moneyPaid) {
    this.moneyPaid = moneyPaid;
  }

  @Override
  public boolean isShowOrderLines() {
    return showOrderLines;
  }

  public void setShowOrderLines(boolean showOrderLines) {
    this.showOrderLines = showOrderLines;
  }

  @Override
  public List<OrderLine> getOrderLines() {
    return orderLines;
  }

  @Override
  public DocumentType getDocumentType() {
    return DocumentType.ADVANCE_PAYMENT;
  }

  @Override
  public Collection<TaxLine> getTaxLines() {
    List<TaxLine> l = new ArrayList<TaxLine>();
    for (AdvanceTaxLine e : getAdvanceTaxLines()) {
      // Each TaxLine is built from the tax type and the gross amount paid under it; the stored net
      // amount is not passed on.
      TaxLine taxLine = new TaxLine(e.getTaxType(), e.getGrossMoneyPaid());
      l.add(taxLine);
    }
    return l;
  }

  public boolean isOrderMustBeOpen() {
    return true;
  }

  public void recreateAdvanceTaxLines() {
    Collection<TaxLine> taxLines = createTaxLines();
    // The old lines are cleared and then rebuilt from freshly computed tax lines, each new line
    // snapshotting its type's current percentage.
    getAdvanceTaxLines().clear();

    for (TaxLine taxLine : taxLines) {
      getAdvanceTaxLines().add(new AdvanceTaxLine(taxLine.getType(), taxLine.getGrossTotal(),
              taxLine.getNetTotal()));
    }
  }

  private Collection<TaxLine> createTaxLines() {
    Collection<TaxLine> taxLines = OrderLine.getTaxLines(orderLines);
    // The tax lines are capped only when the paid amount differs from the order's gross total with
    // both discounts.
    if (!getOrder().getGrossTotalWithBothDiscounts().equalTo(moneyPaid)) {
      modifyTaxLinesForPartialPayment(taxLines, moneyPaid);
    }
    return taxLines;
  }

  /**
   * Caps the gross totals of the tax lines, in iteration order, so that they add up to the partial
   * payment; lines left once the payment is used up are removed.
  */
  public static void modifyTaxLinesForPartialPayment(Collection<TaxLine> taxLines,
      Money partialPayment) {
    // Walks the lines in iteration order. For example, with lines of 60, 50 and 30 and a payment
    // of 80, the first keeps 60 (20 remains), the second is cut to 20 (0 remains), and the third
    // is removed. A payment of zero removes every line, and a payment above the lines' sum leaves
    // them unchanged. The collection's iterator must support remove.
    Money remainingAmount = partialPayment;
    Iterator<TaxLine> iterator = taxLines.iterator();
    while (iterator.hasNext()) {
      TaxLine taxLine = iterator.next();
      if (remainingAmount.isZero()) {
        iterator.remove();
        continue;
      }

      if (taxLine.getGrossTotal().greaterThan(remainingAmount)) {
        taxLine.setGrossTotal(remainingAmount);
        remainingAmount = new Money(BigDecimal.ZERO, remainingAmount.getCurrency());
      } else {
        remainingAmount = remainingAmount.subtract(taxLine.getGrossTotal());
      }
    }
  }

  @Override
  public AdvancePaymentDocument getAdvancePaymentDocument() {
    return this;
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
  public PrintableDocument loadInSession(Session session) {
    return HibernateUtils.loadInSession(session, this);
  }

  @Override
  public Document getDocument() {
    return this;
  }

  @Override
  public Date getHistoryEntryTimestamp() {
    return getEventTimestamp();
  }

  @Override
  public String getHumanReadableHistoryEntryType() {
    // The history label shows the document number, with a cancelled marker appended when the
    // document is cancelled.
    String extra = String.valueOf(getNumber());
    if (isCancelled()) {
      extra += " " + I18n.i18n("AdvancePaymentEvent.Status.Cancelled", "[Cancelled]");
    }
    return I18n.i18n("AdvancePaymentEvent.NameForDocument", "Advance payment issued: {0}", extra);
  }

}
