/*
 * Shows the chosen bonus card's number and point balance in a footer strip, with a button that
 * toggles whether the selected order line is paid in points and a button that opens the card
 * selector. The card and the selected order line are set from outside through setCard and
 * setSelectedOrderLine. Each of those recomputes the points button's enabled state from both
 * values together, so the two calls may come in any order. The sub-components are built by the
 * instance initializer before the constructor body runs, and both buttons forward their clicks to
 * the BonusCardPlugin passed in.
 */
package si.quasara.blagajna.card.plugin.bonuscard;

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
 * The card and order line start as null, so the points button stays disabled until both are
 * supplied and the line allows points.
 */
public class BonusCardOrderLineTableFooterPanel extends JPanel {

    private MgLabel currentBalanceLabel;
    private MgLabel cardNumberLabel;
    private JPanel mainPanel;
    private MgButton usePointsButton;
    private MgButton selectButton;
    private Card card;
    private OrderLine selectedOrderLine;
    private BonusCardPlugin cardPlugin;

    /**
     * When readOnly is true the ordering form may be null, because the panel is hidden and its
     * select button cannot be pressed.
     */
    public BonusCardOrderLineTableFooterPanel(final BonusCardPlugin cardPlugin,
            final TouchScreenSalesOrderForm touchScreenSalesOrderForm, boolean readOnly) {
        super(new BorderLayout());
        if (cardPlugin == null) {
            throw new NullPointerException("cardPlugin should not be null!");
        }
        if (!readOnly && touchScreenSalesOrderForm == null) {
            throw new NullPointerException("touchScreenSalesOrderForm should not be null!");
        }
        this.cardPlugin = cardPlugin;
        // mainPanel is already built here, because the instance initializer runs right after the
        // super call and before this line.
        add(mainPanel);
        setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
        setBackground(Color.WHITE);
        setOpaque(true);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
        usePointsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cardPlugin.handleUsePointsClick();
            }
        });
        selectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the form, session and order of the ordering form captured at construction,
                // so it relies on that form being non-null, which only the non-read-only case
                // guarantees.
                cardPlugin.showCardSelector(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession(),
                        touchScreenSalesOrderForm.getOrder());
            }
        });
        // Puts the points button in its starting state: disabled, with the buy-with-points text,
        // since no line is selected yet.
        setSelectedOrderLine(null);
        setVisible(!readOnly);
    }

    public void setCard(Card card) {
        this.card = card;
        cardUpdated();
    }

    /**
     * Expects to be called again whenever the table selection changes, since the button state is
     * computed only at call time.
     */
    public void setSelectedOrderLine(OrderLine selectedOrderLine) {
        this.selectedOrderLine = selectedOrderLine;
        usePointsButton.setEnabled(card != null && selectedOrderLine != null &&
                selectedOrderLine.isAvailableForPoints());
        // A line that already has a points price gets the buy-with-money text, which turns the
        // same button into an undo: clicking it again goes back to money.
        usePointsButton.setWidgetI18n(selectedOrderLine != null && selectedOrderLine.getPriceInPoints() != null ?
                I18n.widgetI18n("BonusCardOrderLineTableFooterPanel.UsePointsButton.BuyForMoney",
                        "Buy with\nmoney", "Changes this item back so it will be paid for with money instead of " +
                                "points.") :
                I18n.widgetI18n("BonusCardOrderLineTableFooterPanel.UsePointsButton.BuyForPoints",
                        "Buy with\npoints", "Allows you to buy the current item with points instead of money."));
    }

    /**
     * Until setCard or this method is first called, both labels keep their placeholder text. With
     * no card, both labels are cleared to null. Otherwise the balance text puts the card's point
     * balance in {0} and the plugin's reserved points in {1}.
     */
    public void cardUpdated() {
        cardNumberLabel.setText(card == null ? null : card.getCardId());
        currentBalanceLabel.setText(card == null ? null :
                I18n.i18n("BonusCardOrderLineTableFooterPanel.CurrentBalance.Text",
                        "{0} points (- {1} points)", card.getPointBalance(), cardPlugin.getReservedPoints()));
        // Applies the same per-line rule as setSelectedOrderLine.
        usePointsButton.setEnabled(card != null && selectedOrderLine != null &&
                selectedOrderLine.isAvailableForPoints());
    }

    { if (this.$$$getRootComponent$$$() == null) {
            // The null check makes the set-up run only once, even if the initializer is reached
            // more than once.
            $$$setupUI$$$();
        }
    }
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by three columns: rows 0 and 1 hold the card and balance label pairs, and
        // column 2 holds the button panel spanning both rows.
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.setBackground(new Color(-1));
        MgLabel cardLabel = new MgLabel();
        cardLabel.setText("Card:");
        cardLabel.setZz_i18n("BonusCardOrderLineTableFooterPanel.CardLabel");
        mainPanel.add(cardLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardNumberLabel = new MgLabel();
        cardNumberLabel.setText("Label");
        mainPanel.add(cardNumberLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel balanceLabel = new MgLabel();
        balanceLabel.setText("Current balance:");
        balanceLabel.setZz_i18n("BonusCardOrderLineTableFooterPanel.CurrentBalanceLabel");
        mainPanel.add(balanceLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentBalanceLabel = new MgLabel();
        currentBalanceLabel.setText("Label");
        mainPanel.add(currentBalanceLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        JPanel buttonPanel = new JPanel();
        // The horizontal gap of 5 separates the two buttons, and each spans both rows so it fills
        // the footer's full height.
        buttonPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 5, -1));
        mainPanel.add(buttonPanel, new GridConstraints(0, 2, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        usePointsButton = new MgButton();
        usePointsButton.setMargin(new Insets(0, 10, 0, 10));
        usePointsButton.setText("Buy with points");
        buttonPanel.add(usePointsButton, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectButton = new MgButton();
        selectButton.setMargin(new Insets(0, 10, 0, 10));
        selectButton.setText("Select");
        selectButton.setZz_i18n("BonusCardOrderLineTableFooterPanel.SelectButton");
        buttonPanel.add(selectButton, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
