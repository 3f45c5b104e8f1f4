/*
 * Shows an order's lines on a touchscreen form as two tables, the main order lines and the
 * recurring-charge lines, stacked as two cards of one CardLayout so that only one is visible at a
 * time. updateForm pushes a SalesDocument into both tables. updateData pulls the edited lines, the
 * discount and the recurring-charge lines back into a SalesOrder. The show methods switch the
 * visible card and keep currentTable pointing at it; the buttons that switch between tables exist
 * only when the workstation enables recurring charges. Enabling, price refresh and price
 * conversion act on the main table alone.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.JPanel;

import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.RecurringCharge;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.data.PartialDate;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.util.ObjectUtils;

@SuppressWarnings("serial")
public class OrderInfoAndLinesPanel extends JPanel
{
   private OrderLinesTable        orderLinesTable;
   private OrderLinesTable        recurringChargeLinesTable;
   private JPanel                 buttonsPanel;
   /**
    * The card names "OrderLinesTable" and "RecurringChargeLinesTable" must match the strings used
    * by the show methods, because CardLayout.show silently does nothing for an unknown name.
    */
   private CardLayout             tableCardLayout = new CardLayout();
   private JPanel                 tablePanel      = new JPanel(tableCardLayout);
   /**
    * Always the table on the visible card; every card switch must update it as well.
    */
   private OrderLinesTable        currentTable;
   /**
    * Both switch buttons stay null when recurring charges are disabled on the workstation, so
    * callers of their getters must expect null.
    */
   private MgButton               showRecurringOrderButton;
   private MgButton               showMainOrderButton;

   public void showMainOrderLines()
   {
      // Card and currentTable change together; otherwise getCurrentTable would report a table that
      // is not shown.
      tableCardLayout.show(tablePanel, "OrderLinesTable");
      currentTable = orderLinesTable;
   }
   
   public OrderInfoAndLinesPanel(JStackPanel stackPanel, CardPlugin cardPlugin, boolean readOnly)
   {
      super(new BorderLayout(0, 2));
      add(tablePanel, BorderLayout.CENTER);

      orderLinesTable = new OrderLinesTable(cardPlugin, stackPanel, readOnly);
      // Only the main table is wired to this panel; the recurring table gets no forwarding
      // listener.
      orderLinesTable.addActionListener(new ForwardingActionListener(this));
      tablePanel.add(orderLinesTable, "OrderLinesTable");

      // The recurring table gets a DummyCardPlugin instead of the caller's plugin.
      recurringChargeLinesTable =
            new OrderLinesTable(new CardPluginFactory.DummyCardPlugin(), stackPanel, readOnly);
      tablePanel.add(recurringChargeLinesTable, "RecurringChargeLinesTable");
      
      // Starts on the main card, which matches currentTable as set below.
      tableCardLayout.show(tablePanel, "OrderLinesTable");

      // Empty five-column grid at the bottom; callers fill it through getButtonsPanel.
      buttonsPanel =
            new JPanel(new GridLayout(0, 5));
      add(buttonsPanel, BorderLayout.SOUTH);
      
      currentTable = orderLinesTable;
      
      if (Workstation.currentWorkstation().isRecurringChargesEnabled())
      {
         showRecurringOrderButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.SwitchToRecurringChargeOrderButton", "Show\nrecurring"));
         showRecurringOrderButton.setMargin(new Insets(0, 5, 0, 5));
         showRecurringOrderButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               showRecurringOrderLines();
            }
         });
         // Each switch button sits in the header of the table it leaves, so the visible card
         // always offers the way to the other one.
         orderLinesTable.getHeaderPanel().addButton(showRecurringOrderButton);
         
         showMainOrderButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.SwitchToOrderButton", "Back to\norder"));
         showMainOrderButton.setMargin(new Insets(0, 5, 0, 5));
         showMainOrderButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               showMainOrderLines();
            }
         });
         recurringChargeLinesTable.getHeaderPanel().addButton(showMainOrderButton);
      }
   }

   public void showRecurringOrderLines()
   {
      tableCardLayout.show(tablePanel, "RecurringChargeLinesTable");
      currentTable = recurringChargeLinesTable;
   }

   public OrderLinesTable getLinesTable()
   {
      return orderLinesTable;
   }

   public OrderLinesTable getRecurringChargeLinesTable()
   {
      return recurringChargeLinesTable;
   }

   public MgButton getShowRecurringOrderButton()
   {
      return showRecurringOrderButton;
   }

   public MgButton getShowMainOrderButton()
   {
      return showMainOrderButton;
   }

   public void updateForm(SalesDocument document)
   {
      orderLinesTable.setDocument(document);
      
      if (document == null)
         recurringChargeLinesTable.updateForm(Collections.<OrderLine>emptyList());
      else
      {
         Order order = document.getOrder();
         if (order instanceof SalesOrder)
         {
            SalesOrder salesOrder = (SalesOrder)order;
            // A sales order without a recurring charge gets a fresh empty list; a non-sales order
            // or a null document gets an empty list, so old recurring lines never linger.
            recurringChargeLinesTable.updateForm(salesOrder.getRecurringCharge() == null ? new ArrayList<OrderLine>() : salesOrder.getRecurringCharge().getOrderLines());
         }
         else
            recurringChargeLinesTable.updateForm(Collections.<OrderLine>emptyList());
      }
   }

   public void updateData(SalesOrder order)
   {
      orderLinesTable.updateData(order);
      // The discount is taken after the lines have been written back to the order.
      order.updateDiscount(orderLinesTable.getOrderDiscount());
      
      RecurringCharge recurringCharge = order.getRecurringCharge();
      
      // Recurring lines are processed if the order already has a charge, even when the workstation
      // setting is off, or if the setting is on.
      if (recurringCharge != null || Workstation.currentWorkstation().isRecurringChargesEnabled())
      {
         // no recurring charge yet: create one dated at the last moment of today
         if (recurringCharge == null)
         {
            PartialDate cal = new PartialDate();
            cal.set(Calendar.MILLISECOND, 999);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            recurringCharge = new RecurringCharge(cal);
         }
   
         // The table writes into the charge's own line list. A newly created charge is attached
         // only if that list ends up non-empty, so an order with no recurring lines gets no
         // charge. An existing charge already belongs to the order and stays on it even when
         // emptied.
         recurringChargeLinesTable.updateData(recurringCharge.getOrderLines());
         if (!recurringCharge.getOrderLines().isEmpty())
            order.setRecurringCharge(recurringCharge);
      }
   }

   public JPanel getButtonsPanel()
   {
      return buttonsPanel;
   }

   /**
    * Only the main table follows the enabled state; the recurring table is left unchanged.
    */
   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);

      getLinesTable().setEnabled(enabled);
   }

   public void setShowingLastIssuedDocument(boolean showingLastIssuedDocument)
   {
      orderLinesTable.getHeaderPanel().setShowingLastIssuedDocument(showingLastIssuedDocument);
      // While the last issued document is shown, the panel is disabled for editing.
      setEnabled(!showingLastIssuedDocument);
   }

   public OrderLinesTable getCurrentTable()
   {
      return currentTable;
   }

   public void refreshOrderLinePrices(
         PartySummary oldPurchaser,
         PartySummary newPurchaser,
         Set<ServicePoint> oldServicePoints,
         Set<ServicePoint> newServicePoints)
   {
      orderLinesTable.refreshOrderLinePrices(oldPurchaser, newPurchaser, oldServicePoints, newServicePoints);
   }

   /* Convert all unit prices to purchase prices. */
   public void convertToPurchasePrices()
   {
      Date now = new Date();
      // One timestamp serves every line, so all prices are read for the same instant; a product
      // type with no unit value at that time gets zero.
      for (OrderLine orderLine : orderLinesTable.getOrderLines())
      {
         Money unitValue = orderLine.getProductType().getUnitValue(now);
         orderLine.setNetUnitPrice(ObjectUtils.coalesce(unitValue, Money.ZERO));
      }
   }

   public void addActionListener(ActionListener actionListener)
   {
      listenerList.add(ActionListener.class, actionListener);
   }
}
