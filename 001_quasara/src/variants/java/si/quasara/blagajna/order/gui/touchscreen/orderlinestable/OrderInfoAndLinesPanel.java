/*
 * Hosts one OrderLinesTable as the only card of a CardLayout in the center, with an initially
 * empty five-column buttons panel at the bottom that callers fill through getButtonsPanel. Table
 * action events are passed to a ForwardingActionListener built around this panel, which has its
 * own listener list and fireActionPerformed. Order data enters the table through updateForm and is
 * written back by updateData. updateData also copies the table's discount onto the order.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Set;

import javax.swing.JPanel;

import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.util.ObjectUtils;

/*
    Main panel for displaying the sales order. It contains the order lines table and a panel for buttons with
    actions over the order and order lines.
 */
public class OrderInfoAndLinesPanel extends JPanel {

    /**
     * orderLinesTable and currentTable are only ever assigned the same table, so getLinesTable and
     * getCurrentTable return the same object.
     */
    private OrderLinesTable orderLinesTable;

    private CardLayout tableCardLayout;
    private JPanel tablePanel;

    private JPanel buttonsPanel;

    //This variable tells us which table is currently shown.
    private OrderLinesTable currentTable;

    /**
     * Switches to the table card and resets currentTable together, keeping the field in step with
     * the card that is shown.
     */
    public void showMainOrderLines() {
        tableCardLayout.show(tablePanel, "OrderLinesTable");
        currentTable = orderLinesTable;
    }

    public OrderInfoAndLinesPanel(JStackPanel stackPanel, CardPlugin cardPlugin, boolean readOnly) {
        // The 2-pixel vertical gap separates the table from the buttons panel below it.
        super(new BorderLayout(0, 2));

        tableCardLayout = new CardLayout();
        tablePanel = new JPanel(tableCardLayout);
        add(tablePanel, BorderLayout.CENTER);

        orderLinesTable = new OrderLinesTable(cardPlugin, stackPanel, readOnly);

        // Registered right after creation, so events fired by the table from then on also reach
        // this panel's forwarding listener.
        orderLinesTable.addActionListener(new ForwardingActionListener(this));

        tablePanel.add(orderLinesTable, "OrderLinesTable");
        tableCardLayout.show(tablePanel, "OrderLinesTable");

        // Zero rows with five columns: rows grow as callers add buttons, so 7 buttons occupy 2
        // rows.
        buttonsPanel = new JPanel(new GridLayout(0, 5));
        add(buttonsPanel, BorderLayout.SOUTH);

        currentTable = orderLinesTable;
    }

    public OrderLinesTable getLinesTable() {
        return orderLinesTable;
    }

    public void updateForm(SalesDocument document) {
        orderLinesTable.setDocument(document);
    }

    /**
     * The table writes its lines into the order first, then the order's discount is updated from
     * the table's order discount.
     */
    public void updateData(SalesOrder order) {
        orderLinesTable.updateData(order);
        order.updateDiscount(orderLinesTable.getOrderDiscount());
    }

    public JPanel getButtonsPanel() {
        return buttonsPanel;
    }

    //Enables or disables the panel together with its order lines table.
    @Override
    public void setEnabled(boolean enabled) {
        // Propagates the flag to the lines table, because disabling a container does not disable
        // its children in Swing.
        super.setEnabled(enabled);
        getLinesTable().setEnabled(enabled);
    }

    public void setShowingLastIssuedDocument(boolean showingLastIssuedDocument) {
        // The header is told which state it is in, and the panel is then disabled whenever the
        // last issued document is shown.
        orderLinesTable.getHeaderPanel().setShowingLastIssuedDocument(showingLastIssuedDocument);
        setEnabled(!showingLastIssuedDocument); //The order is disabled while the last issued document is shown.
    }

    public OrderLinesTable getCurrentTable() {
        return currentTable;
    }

    public void refreshOrderLinePrices(PartySummary oldPurchaser, PartySummary newPurchaser,
                                       Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        orderLinesTable.refreshOrderLinePrices(oldPurchaser, newPurchaser, oldServicePoints, newServicePoints);
    }

    /**
     * Replaces each line's net unit price with its product type's unit value. A single Date is
     * taken once, so every line is priced at the same moment, and a null unit value becomes
     * Money.ZERO.
     */
    public void convertToPurchasePrices() {
        Date now = new Date();
        for(OrderLine orderLine : orderLinesTable.getOrderLines()) {
            Money unitValue = orderLine.getProductType().getUnitValue(now);
            orderLine.setNetUnitPrice((Money) ObjectUtils.coalesce(unitValue, Money.ZERO));
        }
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Delivers one event, with this panel as the source, to each registered listener in turn on
     * the calling thread.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

}
