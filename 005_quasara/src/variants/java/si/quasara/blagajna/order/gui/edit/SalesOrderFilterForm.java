/*
 * Specializes the order filter for sales orders. The constructor relabels the date interval as
 * date entered with time, fills the sales order type combo and shows the purchaser field.
 * HQL-building hooks add sales columns and joins to the base query and widen document-number
 * search to invoices, quotations, dispatch, advance payment and consignment documents. After rows
 * load, invoice numbers (and, for an isQuasara default party, initiator data) are attached to
 * summaries keyed by order id, queried in id chunks. debtDaysSubQueryEnabled switches one select
 * column between a real subquery and a placeholder.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.util.HqlUtils;

public class SalesOrderFilterForm extends OrderFilterForm {

  private boolean debtDaysSubQueryEnabled;

  public SalesOrderFilterForm() {
    super();
    intervalLabel.setWidgetI18n(I18n.widgetI18n("OrderFilterForm.DateEnteredLabel", "Date entered:"));
    dateIntervalChooser.setTimeEnabled(true);

    List<NewSalesOrderType> types = new ArrayList<>(Arrays.asList(NewSalesOrderType.getAvailableTypesBasedOnSettings()));
    // A null first entry gives the combo an empty choice ahead of the configured types.
    types.add(0, null);
    getSalesOrderTypeComboBox().setModel(new DefaultComboBoxModel<>(types.toArray()));
    getSalesOrderTypeComboBox().setVisible(true);
    getPurchaserField().setVisible(true);
  }

  @Override
  protected Class<? extends Order> getOrderClass() {
    return SalesOrder.class;
  }

  @Override
  protected void readAdditionalData(Session session, Map<Long, OrderSummary> summaryMap) {
    super.readAdditionalData(session, summaryMap);

    if (Party.defaultParty().isQuasara()) {
      readQuasaraCustomerInitiators(session, summaryMap);
    }
  }

  private void readQuasaraCustomerInitiators(Session session, Map<Long, OrderSummary> summaryMap) {
    // Ids are processed in chunks so each IN clause stays bounded, with one query per chunk. The
    // LEFT JOINs keep customers without an initiator, yielding a null name.
    for (HqlUtils.IdChunk idChunk: HqlUtils.splitIntoChunks(summaryMap.keySet())) {
      Query query = session.createQuery(
          "SELECT " +
              "so.id, " +
              "p.name, " +
              "mc.initiatorTo, " +
              "mc.installationDate " +
              "FROM SalesOrder so, QuasaraCustomer mc " +
              "LEFT JOIN mc.initiator i " +
              "LEFT JOIN i.party p " +
              "WHERE " +
              "mc.party.id = so.deliveryReceiverParty.id AND " +
              "mc.deleted = false AND " +
              "so.id IN " + HqlUtils.buildInClause(idChunk));

      // Rows whose id is missing from the map are ignored; if several non-deleted customer records
      // match one order, the last row's values remain.
      for (Object[] row: query.list()) {
        SalesOrderSummary orderSummary = (SalesOrderSummary) summaryMap.get(row[0]);
        if (orderSummary != null) {
          orderSummary.setQuasaraCustomerInitiator((String) row[1]);
          orderSummary.setQuasaraCustomerInitiatorTo((Date) row[2]);
          orderSummary.setQuasaraCustomerInstallationDate((Date) row[3]);
        }
      }
    }
  }

  @Override
  protected void readDocumentNumbers(Session session, Map<Long, OrderSummary> summaryMap) {
    // Does not call the superclass, so only invoice numbers are attached to sales summaries.
    readInvoiceNumbers(session, summaryMap);
  }

  private void readInvoiceNumbers(Session session, Map<Long, OrderSummary> summaryMap) {
    for (HqlUtils.IdChunk idChunk: HqlUtils.splitIntoChunks(summaryMap.keySet())) {
      // Sorting by cancelled puts non-cancelled invoices first, so an active invoice becomes the
      // main number and the rest go to the other numbers. Example: a cancelled and an active
      // invoice on one order give the active one as main.
      Query query = session.createQuery("SELECT o.id, i.number, i.cancelled " +
          "FROM Invoice i JOIN i.order o " +
          "WHERE o.id IN " + HqlUtils.buildInClause(idChunk) + " " +
          "ORDER BY i.cancelled");

      for (Object[] row: query.list()) {
        SalesOrderSummary orderSummary = (SalesOrderSummary) summaryMap.get(row[0]);
        if (orderSummary != null) {
          DocumentNumber number = (DocumentNumber) row[1];
          number.setCancelled((Boolean) row[2]);
          if (orderSummary.getInvoiceNumber() == null) {
            orderSummary.setInvoiceNumber(number);
          } else {
            orderSummary.addOtherInvoiceNumber(number);
          }
        }
      }
    }
  }

  @Override
  protected String organizationUnitFieldName() {
    return "o.vendorParty";
  }

  @Override
  protected String orderTypeFieldName() {
    return "o.salesOrderType";
  }

  @Override
  protected String createSelectStatement() {
    // The superclass select is left open: these columns are appended after a leading comma and the
    // constructor expression is closed with ")". The sp and go aliases come from
    // createServicePointJoin and createGroupOrderJoin, so those joins must stay in the query.
    return new StringBuilder(super.createSelectStatement())
        .append(", o.discount, ")
        .append("o.dateReceived, ")
        .append("o.customerPurchaseOrderReference, ")
        .append("(SELECT MAX(dd.number) FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE dd.cancelled = false AND de.order = o), ")
        .append("go.number, ")
        .append("(SELECT concat_func(sp.name, aggr_concat(asp.name)) FROM ServicePoint asp WHERE asp.id IN ELEMENTS(o.additionalServicePoints)), ")
        .append("(SELECT aggr_concat_distinct(pm.name) FROM Payment p JOIN p.paymentMethod pm WHERE p.order = o), ")
        .append("(SELECT MIN(iv.paymentDueDate) FROM Invoice iv WHERE iv.order = o), ")
        .append("o.dispatchFromConsigneesInventory, ")
        .append("p.description, ")
        .append(createDebtDaysSubQuery()).append(", ")
        .append("(SELECT MAX(p.timestamp) FROM Payment p WHERE p.order = o), ")
        .append("o.workstation.name, o.salesChannel.name")
        .append(")").toString();
  }

  @Override
  protected String createAdditionalJoins() {
    // Supplies the sp alias used by the service point column in the select.
    return super.createAdditionalJoins() + createServicePointJoin();
  }

  public static String createServicePointJoin() {
    return " LEFT JOIN o.servicePoint sp ";
  }

  private String createDebtDaysSubQuery() {
    if (debtDaysSubQueryEnabled) {
      // Gives the earliest due date among the purchaser's invoices whose paid amount is below the
      // gross total.
      return "(SELECT MIN(i.paymentDueDate) FROM Invoice i WHERE i.paidTotalAmount < i.grossTotal AND i.order.purchaserParty = p)";
    } else {
      // keeps the column in place when the subquery is disabled
      return "now()";
    }
  }

  @Override
  protected List<String> createDocumentNumbersSearchConditions() {
    return Arrays.asList(
        "o IN (SELECT i.order FROM Invoice i WHERE i.number LIKE :searchString)",
        "o IN (SELECT q.order FROM Quotation q WHERE q.number LIKE :searchString)",
        "o IN (SELECT de2.order FROM DispatchDocument dd2 JOIN dd2.dispatchEvent de2 WHERE dd2.number LIKE :searchString)",
        "o IN (SELECT apd.order FROM AdvancePaymentDocument apd WHERE apd.number LIKE :searchString)",
        "o IN (SELECT conse.order FROM ConsignmentEvent conse WHERE conse.number LIKE :searchString)");
  }

  @Override
  protected List<String> createSearchStringConditions() {
    List<String> list = super.createSearchStringConditions();
    // Adds the customer purchase-order reference to the fields matched by the free-text search.
    list.add(createSearchCondition("o.customerPurchaseOrderReference"));
    return list;
  }

  @Override
  protected String createGroupOrderJoin() {
    return "LEFT JOIN o.groupOrder go\n";
  }

  /**
   * The flag is read while the select statement is built, so it must be set before the query is
   * created to take effect.
   */
  public boolean isDebtDaysSubQueryEnabled() {
    return debtDaysSubQueryEnabled;
  }

  public void setDebtDaysSubQueryEnabled(boolean debtDaysSubQueryEnabled) {
    this.debtDaysSubQueryEnabled = debtDaysSubQueryEnabled;
  }

}
