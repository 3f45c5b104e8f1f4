/*
 * Footer under a prepaid-card order line table showing the selected card's number and balance,
 * with Info and Select/Clear buttons. Button clicks call back into PrepaidCardPlugin; the plugin,
 * or whoever holds the selected card, must call updateCard to refresh the labels and switch the
 * select button between select and clear modes. In read-only mode the panel is built but hidden.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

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
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

public class PrepaidCardOrderLineTableFooterPanel extends JPanel {

    private MgLabel currentBalanceLabel;
    private MgLabel cardNumberLabel;
    private JPanel mainPanel;
    private MgButton selectButton;
    private MgButton infoButton;

    /**
     * Only used by the constructor to decide visibility.
     */
    private boolean readOnly;

    public PrepaidCardOrderLineTableFooterPanel(
    		final PrepaidCardPlugin prepaidCardPlugin,
    		boolean readOnly) {
    	super(new BorderLayout());
    	
        // setupUI must run first, because everything below uses the components it creates.
        setupUI();

        this.readOnly = readOnly;

        add(mainPanel);

        this.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));

        this.setBackground(Color.WHITE);
        this.setOpaque(true);
        // The BoxLayout replaces the BorderLayout given to super after mainPanel is added; the
        // later setOpaque(false) overrides the earlier true.
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setOpaque(false);

        // Start state matches updateCard(null): no card, empty labels, Info disabled.
        infoButton.setEnabled(false);

		cardNumberLabel.setText(null);
        currentBalanceLabel.setText(null);

        // Info only works with a card selected, since it is enabled just when updateCard gets a
        // non-null card.
        infoButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            	prepaidCardPlugin.showCardBalance();
            }
        });

        selectButton.setActionCommand("Select");
        // One button, two meanings: the action command set by updateCard decides between opening
        // the card selector and clearing the selection via setSelectedCard(null).
        selectButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Select".equals(e.getActionCommand())) {
                	prepaidCardPlugin.showCardSelector();
                }
                else if ("Clear".equals(e.getActionCommand())) {
                	prepaidCardPlugin.setSelectedCard(null);
                }
            }
        });

        // A read-only footer keeps its listeners but is never shown.
        this.setVisible(!readOnly);
    }

    /**
     * For a card, Info is enabled, the labels show its id and balance, and the button becomes
     * "Clear"; for null all of that is reset and it shows the select text.
     */
    public void updateCard(Card card) {
    	infoButton.setEnabled(card != null);
		cardNumberLabel.setText(card == null ? null : card.getCardId());
        currentBalanceLabel.setText(card == null ? null : 
        		I18n.i18n("PrepaidCardOrderLineTableFooterPanel.CurrentBalance.Text", "{0}", new Object[] { card.getBalance() }));
        selectButton.setActionCommand(card == null ? "Select" : "Clear");
        selectButton.setText(card == null ? 
        		I18n.i18n("PrepaidCardOrderLineTableFooterPanel.SelectButton.Text") : 
        		I18n.i18n("PrepaidCardOrderLineTableFooterPanel.ClearButton", "Clear"));
    }

    /**
     * Two-by-three grid with white background (ARGB -1): captions in column 0, card number and
     * balance in column 1, and a nested panel in column 2 spanning both rows, holding Info then
     * Select side by side, each spanning two rows.
     */
    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.setBackground(new Color(-1));
        final MgLabel label1 = new MgLabel();
        label1.setText("Card:");
        label1.setZz_i18n("BonusCardOrderLineTableFooterPanel.CardLabel");
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardNumberLabel = new MgLabel();
        cardNumberLabel.setText("Label");
        mainPanel.add(cardNumberLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Current balance:");
        label2.setZz_i18n("BonusCardOrderLineTableFooterPanel.CurrentBalanceLabel");
        mainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentBalanceLabel = new MgLabel();
        currentBalanceLabel.setText("Label");
        mainPanel.add(currentBalanceLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 5, -1));
        mainPanel.add(panel1, new GridConstraints(0, 2, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        selectButton = new MgButton();
        selectButton.setMargin(new Insets(0, 10, 0, 10));
        selectButton.setText("Select");
        selectButton.setZz_i18n("PrepaidCardOrderLineTableFooterPanel.SelectButton");
        panel1.add(selectButton, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        infoButton = new MgButton();
        infoButton.setMargin(new Insets(0, 10, 0, 10));
        infoButton.setText("Info");
        infoButton.setZz_i18n("PrepaidCardOrderLineTableFooterPanel.InfoButton");
        panel1.add(infoButton, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

	/**
	 * Gives the grid panel itself, not the outer footer panel that wraps it.
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
