/*
 * Builds the touchscreen grid of buttons that act on the selected order line: quantity, plus and
 * minus, discount, price, comment, split, remove, user, timer stop and courses. It passes their
 * clicks on through a ForwardingActionListener bound to this panel. The overridden add wires every
 * MgButton in the same way, including any buttons that callers add later. enableOrDisableButtons
 * must be called on each selection change; it sets each button from the selected line's
 * editability, the time-product state and the user's privileges. fireActionPerformed delivers
 * events, with this panel as their source, to the listeners registered through addActionListener.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.edit.OrderLineForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TimeProductsHandler;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

@SuppressWarnings("serial")
public class OrderLineButtonsPanel extends JPanel
{
   /**
    * Every button is created in the constructor even when it is never added, so
    * enableOrDisableButtons can set them all without null checks.
    */
   private MgButton qtyButton;
   private MgButton increaseQtyButton;
   private MgButton decreaseQtyButton;
   private MgButton removeButton;
   private MgButton discountButton;
   private MgButton priceButton;
   private MgButton commentButton;
   private MgButton splitOrderLineButton;
   private MgButton serviceAgentButton;
   private MgButton stopTimeProductButton;
   private MgLabel closeLabel;
   
   public OrderLineButtonsPanel()
   {
      // Four columns with 3-pixel gaps, and as many rows as the buttons need; for example, 11
      // buttons give 3 rows.
      super(new GridLayout(0, 4, 3, 3));
      // Transparent, so the parent's background shows through the gaps.
      setOpaque(false); 

      qtyButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.QuantityButton",
            "Change\nquantity",
            "Opens a window where you can change the quantity of the " + "product on the selected order line."),
            "EnterQuantity");
      qtyButton.setAccelerator(KeyboardShortcuts.ENTER_QUANTITY);
      increaseQtyButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.IncreaseQuantityButton", "+",
                  "Increases the quantity by 1."), "IncreaseQuantity");
      // The plus key with no modifiers; the minus button has no accelerator.
      increaseQtyButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));
      decreaseQtyButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.DecreaseQuantityButton", "-",
                  "Decreases the quantity by 1."), "DecreaseQuantity");
      removeButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.RemoveButton", "Remove\nline",
                  "Removes the line from the order."), "Remove");
      splitOrderLineButton =
            new MgButton(
                  I18n.widgetI18n(
                        "TouchScreenSalesOrderForm.SplitOrderLineButton",
                        "Split\nline",
                        "Splits the line into separate lines, each having a quantity of 1.\n(Example: if the selected line reads \"3 Coffee\", it will be split into three lines of \"1 Coffee\".)"),
                  "SplitOrderLine");

      discountButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountButton", "Enter\ndiscount",
                  "Opens a window, where you can enter or change the discount" + " for the selected line."), "EnterDiscount");
      discountButton.setAccelerator(KeyboardShortcuts.DISCOUNT);
      priceButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.SetPriceButton", "Enter\nprice",
                  "Opens a window, where you can change the price of the selected order line."),
                  Privilege.SET_UNITPRICE_ON_ORDER_LINE, "EnterPrice");
      
      commentButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.CommentButton", "Add comment\nto line",
                  "Opens a window, where you can enter or change the comment " + "on the selected order line."),
                  "EnterComment");
      commentButton.setAccelerator(KeyboardShortcuts.ORDERLINE_COMMENT);
      // Hidden unless the workstation uses descriptions or comments on order lines; it is still
      // added to the grid and still enabled or disabled.
      commentButton.setVisible(Workstation.currentWorkstation().isUseDescriptionOnOrderlineInSales()||Workstation.currentWorkstation().isUseCommentOnOrderlineInSales());
      
      serviceAgentButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.UserButton", "Select\nuser",
                  "Opens a window, where you can select or change user " + "(owner) for the selected line."),
                  "SelectServiceAgent");

      stopTimeProductButton =
            new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.FinishTimeProductButton", "Stop time",
                  "Stops the timer on time product"),
                  "FinishTimeProduct");

      // some of these are added/removed based upon runtime circumstances
      add(discountButton);
      add(commentButton);
      add(splitOrderLineButton);
      add(removeButton);
      add(qtyButton);
      add(increaseQtyButton);
      add(decreaseQtyButton);
      add(priceButton);
      // The stop-time button is added only when manual stopping is allowed, and the user button
      // only when the service agent field is shown.
      if (TimeProductsHandler.getInstance().canManuallyStopTimeProduct())
         add(stopTimeProductButton);
      if (OrderLineForm.isServiceAgentFieldVisible())
      {
         add(serviceAgentButton);
      }
      if (RestaurantUtils.isUsingCourses())
      {
         // One button per configured course, labelled with the course and given the string
         // "Course." plus its zero-based index; for example, the third course gets "Course.2".
         int i = 0;
         for (String course : GlobalSettings.getInstance().getCourses())
            add(new MgButton(course, "Course." + (i++)));
      }
   }

   /**
    * Each MgButton gets the forwarding listener, a narrow margin and no focus, so tapping it does
    * not take keyboard focus. Other components are added unchanged.
    */
   @Override
   public Component add(Component comp)
   {
      if (comp instanceof MgButton)
      {
         MgButton button = (MgButton)comp;

         button.addActionListener(new ForwardingActionListener(this));
         button.setMargin(new Insets(0, 1, 0, 1));
         button.setFocusable(false);
      }
      return super.add(comp);
   }

   public void enableOrDisableButtons(OrderLine selectedOrderLine)
   {
      // Shared flag: a line is selected and that line is editable.
      boolean enabled = selectedOrderLine != null && selectedOrderLine.isEditable();
      qtyButton.setEnabled(enabled);
      // Increasing works on any selected line, even one that is not editable.
      increaseQtyButton.setEnabled(selectedOrderLine != null);
      // Decreasing a non-editable line needs the negative-quantity privilege. For example, a
      // non-editable line and a user without that privilege leave + enabled and - disabled.
      decreaseQtyButton.setEnabled(selectedOrderLine != null && (selectedOrderLine.isEditable() || User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE)));
      commentButton.setEnabled(enabled);
      splitOrderLineButton.setEnabled(enabled);
      // The only button that stays enabled when nothing is selected.
      discountButton.setEnabled(selectedOrderLine == null || selectedOrderLine.isEditable());
      removeButton.setEnabled(enabled);
      priceButton.setEnabled(enabled);
      serviceAgentButton.setEnabled(enabled);
      TimeProductsHandler timeProductsHandler = TimeProductsHandler.getInstance();
      // Needs all of the following: a selected line, manual stopping allowed, a time product, and
      // a timer that has not already been handled.
      stopTimeProductButton.setEnabled(selectedOrderLine != null
            && timeProductsHandler.canManuallyStopTimeProduct()
            && timeProductsHandler.isTimeProduct(selectedOrderLine.getCatalogProduct())
            && !selectedOrderLine.isTimeHandled());
   }
   
   public MgButton getIncreaseQtyButton()
   {
      return increaseQtyButton;
   }

   public MgButton getDecreaseQtyButton()
   {
      return decreaseQtyButton;
   }
   
   public void addActionListener(ActionListener actionListener)
   {
      listenerList.add(ActionListener.class, actionListener);
   }

   public void removeActionListener(ActionListener actionListener)
   {
      listenerList.remove(ActionListener.class, actionListener);
   }

   /**
    * Builds one event with this panel as source and the given command, then delivers it to each
    * registered listener in the order getListeners returns them.
    */
   protected void fireActionPerformed(String actionCommand)
   {
      ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
      for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
      {
         actionListener.actionPerformed(actionEvent);
      }
   }
}
