/*
 * Shows sales order summaries in a table paired with a sales order edit form, and adds row actions
 * and deletion checks specific to orders. Every constructor ends in the fullest one. That
 * constructor uses the given column providers, or builds them with getTableColumnProviders,
 * colours cancelled rows, and adds a set-discount action plus an offset-timestamps action for
 * hardcoded users. getTableColumnProviders also sets the static overdue-days column, which the
 * constructor then captures for a visibility listener that switches the filter's debt-days
 * subquery on and off. Deleting orders passes through confirmDeletion, which queries the selected
 * ids for card events and room-transfer payments, then through performDelete, which refuses orders
 * in a locked period, and finally through performEntityDelete, which recalculates inventory in the
 * same session.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.table.TableColumnModel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.util.OffsetTimestampsOnDocumentsForm;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Deletable;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.gui.table.HidingTableColumnModelListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

/**
 * Rows are SalesOrderSummary objects, and createEditForm supplies the SalesOrderForm used to edit
 * them.
 */
public class SalesOrdersForm extends JTableAndEditForm<SalesOrderForm, SalesOrderSummary> implements BigForm
{
  /**
   * Shared by every instance and reassigned by each call to getTableColumnProviders. It stays null
   * unless the default party is Quasara and a filter was given.
   */
  private static AbstractTableColumnProvider oldestPaymentOverdueDaysColumn;

  /**
   * The filter passed here is never null, so getTableColumnProviders receives hasFilter true and
   * may add the overdue-days column.
   */
  public SalesOrdersForm()
  {
    this(new SalesOrderFilterForm());
  }

  public SalesOrdersForm(JFilter filter)
  {
    // Null column providers make the main constructor fall back to getTableColumnProviders, and
    // all four standard actions stay enabled.
    this(filter,
        null,
        true,
        true,
        true,
        true);
  }

  public SalesOrdersForm(JFilter filter, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enabbleDeleteAction)
  {
    // Same as the filter-only constructor, but the caller chooses which of the add, clone, edit
    // and delete actions are enabled.
    this(filter,
        null,
        enableAddAction,
        enableCloneAction,
        enableEditAction,
        enabbleDeleteAction);
  }

  public SalesOrdersForm(JFilter filter, List<? extends TableColumnProvider> columnProviders, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enabbleDeleteAction)
  {
    // getTableColumnProviders runs while the superclass arguments are evaluated, so the static
    // overdue-days field is set before the constructor body reads it. A null filter passes
    // hasFilter false, and then that column is not created.
    super(I18n.i18n("SalesOrdersForm.FormTitle", "Sales Orders"),
        new JSuperTable(columnProviders != null ? columnProviders : getTableColumnProviders(filter!=null)),
        filter,
        enableAddAction,
        enableCloneAction,
        enableEditAction,
        enabbleDeleteAction);

    getSuperTable().setRowDecorator(new TableRowDecorator()
    {
      @Override
      public Color getRowTextColor(int rowIndex, Object _rowData) {
        SalesOrderSummary rowData = (SalesOrderSummary)_rowData;
        // Rows with any status other than cancelled return null, which keeps the table's normal
        // text colour.
        return rowData.getStatus().equals(OrderStatus.CANCELLED) ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
      }
    });

    // The offset-timestamps action is added only when the current user is hardcoded. Every user
    // gets the set-discount action below.
    if (User.currentUser().isHardcoded()) {
      SuperTableAction offsetTimestampsAction = new SuperTableAction(ActionGroup.EDIT,
          I18n.actionI18n("SalesOrdersForm.OffsetTimestamps", "&Offset timestamps", "control O",
              "Chane timestamps on selected orders."),
          true, false, true)
      {
        @Override
        public void performAction(ActionEvent e) {
          offsetTimestamps();
        }
      };
      getSuperTable().addRowAction(offsetTimestampsAction);
    }

    SuperTableAction setDiscountAction = new SuperTableAction(ActionGroup.EDIT,
        I18n.actionI18n("SalesOrdersForm.SetDiscountButton", "Set discount", "", "Set discount"),
        true,
        false,
        true) {
      @Override
      public void performAction(ActionEvent e) {
        setDiscount();
      }
    };

    getSuperTable().addRowAction(setDiscountAction);


    // The static field is copied into a final local so the listener keeps this form's column even
    // if another form later reassigns the field. If column providers were passed in,
    // getTableColumnProviders did not run here, and the value is whatever an earlier call left, or
    // null.
    final AbstractTableColumnProvider overdueDaysColumn = oldestPaymentOverdueDaysColumn;
    TableColumnModel columnModel = getSuperTable().getTable().getColumnModel();

    // The listener is attached only when the table's column model is a HidingTableColumnModel.
    // With any other model, the debt-days subquery flag is never changed from this form.
    if (columnModel instanceof HidingTableColumnModel) {
      HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) columnModel;
      hidingTableColumnModel.addHidingTableColumnModelListener(new HidingTableColumnModelListener()
      {
        public void columnVisibilityChanged() {
          // The debt-days subquery is switched on only while the overdue-days column is visible.
          // This uses the same Quasara-and-filter condition under which that column is created.
          if (Party.defaultParty().isQuasara() && filter != null && filter instanceof  SalesOrderFilterForm) {
            SalesOrderFilterForm salesOrderFilter = (SalesOrderFilterForm) getFilter();
            salesOrderFilter.setDebtDaysSubQueryEnabled(getSuperTable().isColumnVisible(overdueDaysColumn));
          }
        }

        // Changes to the columns other than visibility leave the debt-days subquery flag
        // untouched.
        public void columnsChanged() {

        }
      });
    }
  }

  /**
   * Opens a dialog over the currently selected summaries. Any action event fired by the form
   * closes the dialog, whatever its command, and this method does nothing further afterwards.
   */
  private void offsetTimestamps() {
    OffsetTimestampsOnDocumentsForm form = new OffsetTimestampsOnDocumentsForm(getSelectedDataObjects());
    final MgDialog dialog = new MgDialog(this, I18n.i18n("SalesOrdersForm.OffsetTimestamps", "Offset timestamps"), form);
    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
    // Disposing on every event means both confirming and cancelling close the dialog.
    form.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });
    dialog.setVisible(true);
  }

  /**
   * Unlike offsetTimestamps, this method acts on the answer. Only an "OK" command saves each
   * selected row and shows a success message, while any other command just closes the dialog.
   */
  private void setDiscount() {
    SetDiscountForm form = new SetDiscountForm(getSelectedDataObjects());
    final MgDialog dialog = new MgDialog(this, I18n.i18n("SalesOrdersForm.SetDiscount", "Set discount"), form);
    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
    form.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();

        if ("OK".equals(e.getActionCommand())) {
          // The selection is read again after the dialog closes, and each summary is saved through
          // performUpdate one at a time.
          for (SalesOrderSummary orderSummary : getSelectedDataObjects())
            performUpdate(orderSummary);

          MgOptionPane.showMessageDialog(SalesOrdersForm.this, I18n.i18n("SetDiscountForm.SuccessMessage", "New discount set."));
        }
      }
    });
    // The dialog's size and position are not stored, and pack sizes it to fit the discount form
    // each time it opens.
    dialog.setSizeAndPositionSaveable(false);
    dialog.pack();
    dialog.setVisible(true);
  }


  @Override
  protected SalesOrderForm createEditForm()
  {
    return new SalesOrderForm();
  }

  @Override
  protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
    // An order whose creation timestamp falls in a locked period raises a UserException naming the
    // order number, so the superclass delete never runs for it.
    if (DataLockingUtils.isLocked(((SalesOrder)deletable).getCreatedTimestamp()))
      throw new UserException(I18n.i18n("Order.DeletingNotAllowed", "Order {0} is inside locked period. Deleting is not allowed.", ((SalesOrder)deletable).getNumber()));

    return super.performDelete(deletable, isHardDelete);
  }

  @Override
  protected boolean confirmDeletion(boolean isHardDelete) {
    // The ids of the selected rows feed the IN clauses of both queries below.
    List<Long> ids = new ArrayList<Long>();

    for (SalesOrderSummary selectedSummary : getSelectedDataObjects())
      ids.add(selectedSummary.getId());

    // Each query opens its own short session, and the finally block closes it even if the query
    // throws.
    Session session = HibernateUtils.createSession();
    List<DocumentNumber> documentNumbers;

    try {
      // This returns the distinct numbers of those selected orders that have at least one card
      // event.
      Query q = session.createQuery("SELECT DISTINCT so.number FROM SalesOrder so JOIN so.cardEvents ce WHERE so.id IN (:ids) GROUP BY number");
      q.setParameterList("ids", ids);
      documentNumbers = q.list();
    }
    finally {
      session.close();
    }

    // The count is kept because the final return depends on it. With five matches the text lists
    // three numbers followed by "...", while with exactly three no ellipsis is added.
    int size = documentNumbers.size();
    if (size>0) {
      String documentsText = StringUtils.build(documentNumbers, ", ", 3) + (size>3?"...":"");
      MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
          this,
          I18n.i18n("SalesOrderForm.ConfirmDeletionOfOrdersWithCardEventsMessage", "Some orders ({0}) have related card events. Deleting them will change card balance.\nDelete anyway?", documentsText),
          I18n.i18n("SalesOrderForm.ConfirmDeletionOfOrdersWithCardEventsTitle", "Orders have related card events"),
          MgOptionPane.OptionType.YES_NO_OPTION);

      // A no answer ends here. A yes still runs the room-transfer check but skips the generic
      // confirmation, so the user is not asked twice.
      if (answer != MgOptionPaneAnswer.YES)
        return false;
    }

    // Reached when no selected order has card events or the user agreed to delete them.
    session = HibernateUtils.createSession();

    try {
      // Any selected order with a payment whose method type is ROOM_TRANSFER blocks the whole
      // deletion, even after the user agreed to delete orders with card events.
      Query q = session.createQuery("SELECT DISTINCT so.number FROM SalesOrder so " +
          "JOIN so.payments p " +
          "JOIN p.paymentMethod pm " +
          "WHERE so.id IN (:ids) " +
          "AND pm.type = :paymentType " +
          "GROUP BY number");

      q.setParameterList("ids", ids);
      q.setParameter("paymentType", PaymentMethodType.ROOM_TRANSFER);
      documentNumbers = q.list();
    }
    finally {
      session.close();
    }

    if (documentNumbers.size()>0) {
      String documentsText = StringUtils.build(documentNumbers, ", ", 3) + (documentNumbers.size()>3?"...":"");

      // The confirm dialog only shows an OK button here, so it serves as a warning and its answer
      // is ignored.
      MgOptionPane.showConfirmDialog(
          this,
          I18n.i18n("SalesOrderForm.DeleteNotPossibleMessage", "Some orders ({0}) have room transfer payment type. Deleting them is not possible!", documentsText),
          I18n.i18n("SalesOrderForm.DeleteNotPossibleMessageTitle", "Order delete is not possible"),
          MgOptionPane.OptionType.OK_OPTION,
          MgOptionPane.MessageType.WARNING_MESSAGE);
      return false;
    }


    // For example, if two orders had card events and the user answered yes, size is 2 and the
    // method returns true without asking again. If size is 0, the superclass confirmation decides.
    return size>0 || super.confirmDeletion(isHardDelete);
  }

  @Override
  protected String getAdditionalConstraintViolationDescription(Entity entity, String dependantTable, ConstraintViolationException ex)
  {
    // Extra detail is given only when a SalesOrder is blocked by the case_sales_orders table,
    // compared without regard to case.
    if (entity instanceof SalesOrder && dependantTable.equalsIgnoreCase("case_sales_orders"))
    {
      Session session = HibernateUtils.createSession();

      try
      {
        // This looks up the open interval of each case linked to this order. Only the first result
        // is used for the message.
        org.hibernate.Query query = session.createQuery("SELECT c.openDateTimeInterval FROM Case c JOIN c.salesOrders so WHERE so = :order");
        query.setParameter("order", entity);
        List<DateTimeInterval> list = query.list();

        if (!list.isEmpty())
        {
          DateTimeInterval interval = list.get(0);
          // The message joins the localized prefix, a space and the interval's start date
          // formatted with seconds.
          return I18n.i18n("SalesOrderForm.AdditionalConstraintLimitationMessage.Cases", "Related in CRM case with start time ") + " " + I18n.i18n(interval.getFromDate(), DateFormatKey.SHORT_DATETIMESECONDS);
        }
      }
      finally
      {
        session.close();
      }
    }

    // The empty string is returned for other entities or tables, and also when no linked case is
    // found.
    return "";
  }

  @Override
  protected boolean performEntityDelete(Entity entity, boolean isHardDelete, Session session) {
    // Inventory is recalculated in the same session right after the superclass delete, whatever
    // that delete returned, and the delete's own result is passed back.
    boolean retval = super.performEntityDelete(entity, isHardDelete, session);
    InventoryUtils.recalculateInventory(session);
    return retval;
  }

  /**
   * Builds the column providers in display order. Optional columns that are not created stay null
   * and are still placed in their slots in the returned list.
   */
  protected static List<? extends TableColumnProvider> getTableColumnProviders(boolean hasFilter)
  {
    // Also updates the shared static field the visibility listener reads. The column exists only
    // for the Quasara party with a filter and starts hidden.
    oldestPaymentOverdueDaysColumn = Party.defaultParty().isQuasara() && hasFilter ? new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.OldestPaymentOverdueDaysColumn", "Oldest payment overdue (days)"), Integer.class, "oldestPaymentOverdueDays").makeInvisibleByDefault() : null;

    // Optional columns
    TableColumnProvider initiatorColumn = null;
    TableColumnProvider initiatorToColumn = null;
    TableColumnProvider installationDateColumn = null;
    TableColumnProvider salesCodeColumn = null;

    // These customer-initiator and installation columns exist only when the default party is
    // Quasara, and all start hidden.
    if (Party.defaultParty().isQuasara()) {

        // The localized initiator label gets a fixed " (MG)" suffix.
        initiatorColumn = new PropertyPathTableColumnProvider(I18n.i18n("Parties.Parties.Initiator", "Initiator") + " (MG)",
            String.class,
            "quasaraCustomerInitiator").makeInvisibleByDefault();

        initiatorToColumn = new PropertyPathTableColumnProvider(I18n.i18n("Parties.Parties.InitiatorTo", "Initiator to"),
            Date.class,
            "quasaraCustomerInitiatorTo",
            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))).makeInvisibleByDefault();

        installationDateColumn = new PropertyPathTableColumnProvider(I18n.i18n("Parties.Parties.InstallationDate", "Installation date"),
            Date.class,
            "quasaraCustomerInstallationDate",
            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))).makeInvisibleByDefault();
    }

    // The sales code column is added only when the organization unit setting makes sales codes
    // visible. Otherwise its slot stays null.
    if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
        salesCodeColumn = new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.SalesCodeNameColumn", "Sales code"), String.class, "salesCodeName", false);
    }

    // The net, gross, discount and paid total columns are marked summable. The positions of the
    // null-able entries set where those columns appear when present.
    return Arrays.asList(
        // SalesOrderSummary
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.NumberColumn", "Number"), DocumentNumber.class, "number"),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TypeColumn", "Type"), NewSalesOrderType.class, "newType"),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.StatusColumn", "Status"), OrderStatus.class, "status"),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DateCreatedColumn", "Date/time Created"), Date.class, "createdTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)), false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PaymentReceiverColumn", "Payment Receiver"), String.class, "paymentReceiverName", false),
        getVendorTableColumnProvider(),
        new PropertyPathTableColumnProvider(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("SalesOrdersForm.WaiterColumn", "Waiter") : I18n.i18n("SalesOrdersForm.SalesAgentColumn", "Sales Agent"), String.class, "salesAgentName", false),
        new PropertyPathTableColumnProvider(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS) ? I18n.i18n("SalesOrdersForm.DeliveryDispatcherColumn", "Delivery dispatcher") : I18n.i18n("SalesOrdersForm.OrderInitiatorColumn", "Order Initiator"), String.class, "orderInitiatorName", false),

        initiatorColumn,
        initiatorToColumn,
        installationDateColumn,
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.LastPaymentDateColumn", "Last payment date"), Date.class, "lastPaymentDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PurchaserColumn", "Purchaser"), String.class, "purchaserName"),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PurchaserDescriptionColumn", "Purchaser description"), String.class, "purchaserDescription").makeInvisibleByDefault(),
        oldestPaymentOverdueDaysColumn,
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DeliveryReceiverColumn", "Delivery Receiver"), String.class, "deliveryReceiverName", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.CommentColumn", "Comment"), String.class, "comment"),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.GroupOrderColumn", "Group order"), DocumentNumber.class, "groupOrderNumber", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DispatchDocumentNumberColumn", "Dispatch document number"), DocumentNumber.class, "dispatchDocumentNumber", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.InvoiceNumberColumn", "Invoice number"), DocumentNumber.class, "invoiceNumber", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.CancelledInvoiceNumbersColumn", "Cancelled Invoice Number(s)"), String.class, "otherInvoiceNumbers", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PayDueDateColumn", "Payment due date"), Date.class, "paymentDueDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.ServicePointsColumn", "Service points"), String.class, "servicePoints", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.CustomerOrderReferenceColumn", "Customer Order Reference"), String.class, "customerPurchaseOrderReference", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.CancelEventDescriptionColumn", "Cancel reason"), String.class, "cancelReason", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DescriptionColumn", "Invoice comment"), String.class, "Description", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TotalNetAmountColumn", "Net Total"), Money.class, "netTotal").makeSummable(),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TotalAmountColumn", "Gross Total"), Money.class, "grossTotal").makeSummable(),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DiscountColumn", "Discount"), Discount.class, "discount").makeSummable(),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PaidTotalAmountColumn", "Paid total amount"), Money.class, "paidTotalAmount").makeSummable(),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PaymentMethodsColumn", "Payment methods"), String.class, "paymentMethods", false),
        new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.WorkStationNameColumn", "Workstation"), String.class, "workstationName", false),

        salesCodeColumn

    );
  }

  private static PropertyPathTableColumnProvider getVendorTableColumnProvider() {
    // The vendor column is created only when the default party has multiple organization units.
    // Otherwise a null fills its slot in the column list.
    return Party.defaultParty().hasMultipleOrganizationUnits() ? new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.VendorColumn", "Vendor"), String.class, "vendorName", false) : null;
  }
}
