/*
 * Footer panel under the order-lines table that shows the attached card's number and its point
 * balance next to the points the current order needs. It has two buttons: one hands the click to
 * the plugin's handleUsePointsClick, and the other opens the plugin's card selector for the form's
 * order. The panel holds the card and the selected order line, and the plugin must push changes in
 * through setCard, cardUpdated and setSelectedOrderLine to keep the labels and the enabled state
 * current. The widget tree is built by $$$setupUI$$$, which has to run before the constructor
 * touches any widget.
 */
package si.quasara.blagajna.card.plugin.lassanacard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * GUI component shown in the footer of the order lines table of {@link TouchScreenSalesOrderForm}.
 */
public class LassanaCardOrderLineTableFooterPanel extends JPanel {

    private MgLabel currentBalanceLabel;
    private MgLabel cardNumberLabel;
    private JPanel mainPanel;
    private MgButton usePointsButton;
    private MgButton selectButton;

    /**
     * The card shown in the labels. Null means no card, which blanks both labels and disables the
     * points button.
     */
    private Card card;
    private LassanaCardPlugin cardPlugin;
    /**
     * The row currently selected in the table. Together with card, it decides whether the points
     * button is enabled.
     */
    private OrderLine selectedOrderLine;

    /**
     * touchScreenSalesOrderForm may be null only when readOnly is true. In that case the panel is
     * hidden, so the select button, which dereferences the form, is not shown.
     */
    public LassanaCardOrderLineTableFooterPanel(final LassanaCardPlugin cardPlugin, final TouchScreenSalesOrderForm touchScreenSalesOrderForm, boolean readOnly) {
        super(new BorderLayout());
        // Must come first, because it creates mainPanel and both buttons, which the following
        // lines use.
        $$$setupUI$$$();
        if (cardPlugin == null) {
            throw new NullPointerException("cardPlugin should not be null!");
        }
        if (!readOnly && touchScreenSalesOrderForm == null) {
            throw new NullPointerException("touchScreenSalesOrderForm should not be null!");
        }
        this.cardPlugin = cardPlugin;
        add(mainPanel);
        setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
        setBackground(Color.WHITE);
        setOpaque(true);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);

        usePointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cardPlugin.handleUsePointsClick();
            }
        });
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cardPlugin.showCardSelector(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession(), touchScreenSalesOrderForm.getOrder());
            }
        });
        // Starts with no selection. This disables the points button and replaces its designer text
        // with the localized redeem label.
        setSelectedOrderLine(null);
        setVisible(!readOnly);
    }

    public void setCard(Card card) {
        this.card = card;
        cardUpdated();
    }

    /**
     * The label toggles on the line's price in points. If there is no line or the line has none,
     * the button offers to redeem points; if the line is already bought with points, it offers to
     * restore them. Enablement needs a card, a line, and a line that is available for points.
     */
    public void setSelectedOrderLine(OrderLine selectedOrderLine) {
        this.selectedOrderLine = selectedOrderLine;
        usePointsButton.setEnabled(card != null && selectedOrderLine != null && selectedOrderLine.isAvailableForPoints());
        usePointsButton.setWidgetI18n(selectedOrderLine == null || selectedOrderLine.getPriceInPoints() == null ?
                I18n.widgetI18n("LassanaCardOrderLineTableFooterPanel.UsePointsButton.BuyForPoints", "Redeem \npoints", "Reedem card point and add fixed discount to selected order lines.")
                :
                I18n.widgetI18n("LassanaCardOrderLineTableFooterPanel.UsePointsButton.BuyForMoney", "Restore \npoint", "Remove fixed discount from selected order lines and restore points on card."));
    }

    public void cardUpdated() {
        // A null card sets both label texts to null instead of showing stale values.
        cardNumberLabel.setText(card == null ? null : card.getCardId());
        // The text is the balance followed by the plugin's points needed. For example, a balance
        // of 120 with 40 needed reads "120 points (- 40 points)".
        currentBalanceLabel.setText(card == null ? null :
                I18n.i18n("LassanaCardOrderLineTableFooterPanel.CurrentBalance.Text", "{0} points (- {1} points)",
                        new Object[]{card.getPointBalance(), cardPlugin.getPointsNeededForOrder()}));
        // Recomputed here because enablement also depends on the card, which may just have
        // changed.
        usePointsButton.setEnabled(card != null && selectedOrderLine != null && selectedOrderLine.isAvailableForPoints());
    }

    /**
     * Lays out a 2x3 grid. The captions sit in column 0 and the values in column 1, across two
     * rows. Column 2 holds a nested panel spanning both rows, in which the two buttons sit side by
     * side and each spans both rows.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.setBackground(new Color(-1));
        final MgLabel cardLabel = new MgLabel();
        cardLabel.setText("Card:");
        cardLabel.setZz_i18n("BonusCardOrderLineTableFooterPanel.CardLabel");
        mainPanel.add(cardLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardNumberLabel = new MgLabel();
        cardNumberLabel.setText("Label");
        mainPanel.add(cardNumberLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel currentBalanceLabel1 = new MgLabel();
        currentBalanceLabel1.setText("Current balance:");
        currentBalanceLabel1.setZz_i18n("BonusCardOrderLineTableFooterPanel.CurrentBalanceLabel");
        mainPanel.add(currentBalanceLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentBalanceLabel = new MgLabel();
        currentBalanceLabel.setText("Label");
        mainPanel.add(currentBalanceLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 5, -1));
        mainPanel.add(panel1, new GridConstraints(0, 2, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        usePointsButton = new MgButton();
        usePointsButton.setMargin(new Insets(0, 10, 0, 10));
        // This designer text never shows, because the constructor's setSelectedOrderLine(null)
        // replaces it with a localized label.
        usePointsButton.setText("Buy with points");
        panel1.add(usePointsButton, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectButton = new MgButton();
        selectButton.setMargin(new Insets(0, 10, 0, 10));
        selectButton.setText("Select");
        selectButton.setZz_i18n("BonusCardOrderLineTableFooterPanel.SelectButton");
        panel1.add(selectButton, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // Returns the designer's root panel, which the constructor adds to this component.
        return mainPanel;
    }
}
