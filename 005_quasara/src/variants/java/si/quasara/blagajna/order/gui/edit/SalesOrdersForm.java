/*
 * Lists sales orders in a table paired with an edit form and adds sales-order rules for deleting.
 * The column set comes from a static builder that depends on the default party and on organization
 * unit settings. The builder also stores the overdue-days column in a static field, which the
 * constructor reads straight after the super call. A listener later checks that column's
 * visibility to switch the filter's debt-days subquery on or off. Deleting warns about orders with
 * card events, explains links to CRM cases when a constraint blocks the delete, and recalculates
 * inventory in the same session after each entity is deleted.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.table.TableColumnModel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.gui.table.HidingTableColumnModelListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class SalesOrdersForm
    extends JTableAndEditForm<SalesOrderForm, SalesOrderSummary>
    implements BigForm
{
    /**
     * Set on every call of getTableColumnProviders, so it holds the column built by the most
     * recent call. It is null unless the default party is Quasara and a filter was present. Each
     * form copies it right after construction, and its visibility listener looks that copy up in
     * the table.
     */
    private static AbstractTableColumnProvider oldestPaymentOverdueDaysColumn;

    public SalesOrdersForm()
    {
        // A fresh SalesOrderFilterForm makes the filter non-null, so for the Quasara party the
        // overdue-days column is built and its subquery toggle works.
        this(new SalesOrderFilterForm());
    }

    public SalesOrdersForm(JFilter filter)
    {
        // Passing null providers selects the default column set from getTableColumnProviders, and
        // all four actions are enabled.
        this(filter, null, true, true, true, true);
    }

    public SalesOrdersForm(JFilter filter, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enabbleDeleteAction)
    {
        this(filter, null, enableAddAction, enableCloneAction, enableEditAction, enabbleDeleteAction);
    }

    public SalesOrdersForm(JFilter filter, List<? extends TableColumnProvider> columnProviders, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enabbleDeleteAction)
    {
        // The static builder runs inside this super call only when no providers are passed, and
        // that is what fills the static field read on the next line.
        super(
            I18n.i18n("SalesOrdersForm.FormTitle", "Sales Orders"),
            new JSuperTable(columnProviders != null ? columnProviders : getTableColumnProviders(filter != null)), filter,
            enableAddAction, enableCloneAction, enableEditAction, enabbleDeleteAction
        );
        // Copied into a final local so the listener keeps this form's column even after a later
        // form overwrites the static field. When providers were passed in, this holds whatever the
        // last builder call left, possibly null.
        final AbstractTableColumnProvider ownOverdueDaysColumn = oldestPaymentOverdueDaysColumn;

        getSuperTable().setRowDecorator(
            new TableRowDecorator()
            {
                @Override
                public Color getRowTextColor(int rowIndex, Object rowData)
                {
                    SalesOrderSummary data = (SalesOrderSummary) rowData;
                    // Cancelled orders get the cancelled row color, and returning null keeps the
                    // default text color; every row needs a non-null status, or equals throws.
                    return data.getStatus().equals(OrderStatus.CANCELLED) ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
                }
            }
        );

        // Listen if oldestPaymentOverdueDays column is hidden or not. If not hidden then the
        // filter must include the debt days subquery.

        TableColumnModel columnModel = getSuperTable().getTable().getColumnModel();
        // Only a hiding column model reports visibility changes, so with any other model the
        // debt-days subquery is never switched here.
        if (columnModel instanceof HidingTableColumnModel)
        {
            HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) columnModel;
            hidingTableColumnModel.addHidingTableColumnModelListener(
                new HidingTableColumnModelListener()
                {
                    // Changes to the column set need no action; only visibility drives the
                    // subquery.
                    @Override
                    public void columnsChanged()
                    {

                    }

                    @Override
                    public void columnVisibilityChanged()
                    {
                        // These are the same conditions under which the overdue column is created,
                        // so for any other party or filter type the subquery setting is left as it
                        // is.
                        if (Party.defaultParty().isQuasara() && filter != null && filter instanceof SalesOrderFilterForm)
                        {
                            SalesOrderFilterForm salesOrderFilter = (SalesOrderFilterForm) getFilter();
                            // Keeps the subquery on exactly while the overdue column is visible:
                            // showing the column turns it on, and hiding it turns it off again.
                            salesOrderFilter.setDebtDaysSubQueryEnabled(getSuperTable().isColumnVisible(ownOverdueDaysColumn));
                        }
                    }
                }
            );
        }
    }

    @Override
    protected SalesOrderForm createEditForm()
    {
        return new SalesOrderForm();
    }

    @Override
    protected boolean confirmDeletion(boolean isHardDelete)
    {
        // Gathers the ids of every selected summary so that one query checks them all together.
        List<Long> ids = new ArrayList<>();
        for (SalesOrderSummary selectedSummary : getSelectedDataObjects())
            ids.add(selectedSummary.getId());

        List<DocumentNumber> documentNumbers;
        Session session = HibernateUtils.createSession();
        try
        {
            // The inner join keeps only orders that have at least one card event, and DISTINCT
            // with GROUP BY returns each order number once.
            Query q = session.createQuery("SELECT DISTINCT so.number FROM SalesOrder so JOIN so.cardEvents ce WHERE so.id IN (:ids) GROUP BY number");
            q.setParameterList("ids", ids);
            documentNumbers = q.list();
        }
        finally
        {
            // Closed in finally so the session is released even when the query throws.
            session.close();
        }

        int size = documentNumbers.size();
        // If any selected order has card events, the card-balance warning replaces the standard
        // confirmation; if none do, the parent's dialog is shown.
        if (size > 0)
        {
            // The ellipsis is added only when more than three numbers matched: five numbers give
            // the built text plus "...", and two give the text alone.
            String documentsText = StringUtils.build(documentNumbers, ", ", 3) + (size > 3 ? "..." : "");
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                this,
                I18n.i18n("SalesOrderForm.ConfirmDeletionOfOrdersWithCardEventsMessage", "Some orders ({0}) have related card events. Deleting them will change card balance.\nDelete anyway?", documentsText),
                I18n.i18n("SalesOrderForm.ConfirmDeletionOfOrdersWithCardEventsTitle", "Orders have related card events"),
                MgOptionPane.OptionType.YES_NO_OPTION
            );
            // Only an explicit YES allows the delete, and isHardDelete plays no part in this
            // branch.
            return answer == MgOptionPaneAnswer.YES;
        }
        else
        {
            return super.confirmDeletion(isHardDelete);
        }
    }

    @Override
    protected String getAdditionalConstraintViolationDescription(Entity entity, String dependantTable, ConstraintViolationException ex)
    {
        // Extra text is produced only for sales orders blocked by the case link table; every other
        // case falls through to the empty string.
        if (entity instanceof SalesOrder)
        {
            if (dependantTable.equalsIgnoreCase("case_sales_orders"))
            {
                Session session = HibernateUtils.createSession();

                try
                {
                    // Finds the open intervals of CRM cases that contain this order.
                    Query query = session.createQuery("SELECT c.openDateTimeInterval FROM Case c JOIN c.salesOrders so WHERE so = :order");
                    query.setParameter("order", entity);
                    List<DateTimeInterval> list = query.list();

                    // With several linked cases only the first one returned is described; with
                    // none, the method falls through and returns the empty string.
                    if (!list.isEmpty())
                    {
                        DateTimeInterval interval = list.get(0);
                        // The message gets one more space and then the case's start time,
                        // formatted as a short date-time with seconds.
                        return I18n.i18n("SalesOrderForm.AdditionalConstraintLimitationMessage.Cases", "Related in CRM case with start time ") +
                               " " + I18n.i18n(interval.getFromDate(), DateFormatKey.SHORT_DATETIMESECONDS);
                    }
                }
                finally
                {
                    session.close();
                }
            }
        }

        // An empty string means there is no additional description to show.
        return "";
    }

    @Override
    protected boolean performEntityDelete(Entity entity, boolean isHardDelete, Session session)
    {
        // Inventory is recalculated in the same session whether or not the parent reports success,
        // and the parent's result is returned unchanged.
        boolean retval = super.performEntityDelete(entity, isHardDelete, session);
        InventoryUtils.recalculateInventory(session);
        return retval;
    }

////////// STATIC METHODS ///////////////////////////////////////

    protected static List<? extends TableColumnProvider> getTableColumnProviders(boolean hasFilter)
    {
        // Created only for the Quasara party when a filter exists. It starts hidden, so the
        // debt-days subquery stays off until a user shows the column.
        oldestPaymentOverdueDaysColumn =
            Party.defaultParty().isQuasara() && hasFilter
                ? new PropertyPathTableColumnProvider(
                    I18n.i18n("SalesOrdersForm.OldestPaymentOverdueDaysColumn", "Oldest payment overdue (days)"), Integer.class, "oldestPaymentOverdueDays"
                ).makeInvisibleByDefault()
                : null;

        // Any of these left null stays in the returned list as a null entry.
        TableColumnProvider initiatorColumn = null;
        TableColumnProvider initiatorToColumn = null;
        TableColumnProvider installationDateColumn = null;
        TableColumnProvider salesCodeColumn = null;
        // These three customer columns exist only for the Quasara party, and all of them start
        // hidden.
        if (Party.defaultParty().isQuasara())
        {
            initiatorColumn = new PropertyPathTableColumnProvider(
                I18n.i18n("Parties.Parties.Initiator", "Initiator") + " (MG)", String.class, "quasaraCustomerInitiator"
            ).makeInvisibleByDefault();
            initiatorToColumn = new PropertyPathTableColumnProvider(
                I18n.i18n("Parties.Parties.InitiatorTo", "Initiator to"), Date.class, "quasaraCustomerInitiatorTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))
            ).makeInvisibleByDefault();
            installationDateColumn = new PropertyPathTableColumnProvider(
                I18n.i18n("Parties.Parties.InstallationDate", "Installation date"), Date.class, "quasaraCustomerInstallationDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))
            ).makeInvisibleByDefault();
        }

        // Show sales code column only if sales code is set visible in the settings.
        if (OrganizationUnitSettings.getInstance().isSalesCodeVisible())
            salesCodeColumn = new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.SalesCodeNameColumn", "Sales code"), String.class, "salesCodeName", false);

        // Arrays.asList gives a fixed-size list, so a caller that adds columns, as
        // SelectableLinesSuperTable does, must copy it first. Depending on party and settings, up
        // to six entries can be null: vendor, the three Quasara columns, overdue days and sales
        // code.
        return
            Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.NumberColumn", "Number"), DocumentNumber.class, "number"),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TypeColumn", "Type"), NewSalesOrderType.class, "newType"),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.StatusColumn", "Status"), OrderStatus.class, "status"),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DateCreatedColumn", "Date/time Created"), Date.class, "createdTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)), false),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DateReceivedColumn", "Date Received"), Date.class, "dateReceived", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PaymentReceiverColumn", "Payment Receiver"), String.class, "paymentReceiverName", false),
                getVendorTableColumnProvider(),
                new PropertyPathTableColumnProvider(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("SalesOrdersForm.WaiterColumn", "Waiter") : I18n.i18n("SalesOrdersForm.SalesAgentColumn", "Sales Agent"), String.class, "salesAgentName", false),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.OrderInitiatorColumn", "Order Initiator"), String.class, "orderInitiatorName", false),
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

    private static PropertyPathTableColumnProvider getVendorTableColumnProvider()
    {
        // The vendor column is built only when the default party has more than one organization
        // unit; otherwise its slot in the list is null.
        return Party.defaultParty().hasMultipleOrganizationUnits() ?
            new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.VendorColumn", "Vendor"), String.class, "vendorName", false) : null;
    }
}
