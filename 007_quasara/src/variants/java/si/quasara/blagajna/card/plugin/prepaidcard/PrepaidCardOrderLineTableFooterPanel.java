/*
 * Shows the card selected on a sales form, with its number and balance, plus an Info button and a
 * button that either selects a card or clears the selection. The select button's action command
 * carries that state: updateCard sets it to Select with no card and Clear with one, and the click
 * handler dispatches on it to the plugin. Info opens the plugin's balance view and is enabled only
 * while a card is set.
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
    private boolean readOnly;

    public PrepaidCardOrderLineTableFooterPanel(final PrepaidCardPlugin prepaidCardPlugin, boolean readOnly) {
        super(new BorderLayout());
        this.readOnly = readOnly;
        // Must run first because it creates the labels, buttons and mainPanel that the following
        // lines use.
        $$$setupUI$$$();
        add(mainPanel);
        setBorder(BorderFactory.createLineBorder(Color.WHITE,5));
        setBackground(Color.WHITE);
        setOpaque(true);
        setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
        setOpaque(false);
        // The panel starts in the no-card state: Info disabled and both value labels emptied of
        // their placeholder text.
        infoButton.setEnabled(false);
        cardNumberLabel.setText(null);
        currentBalanceLabel.setText(null);
        infoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prepaidCardPlugin.showCardBalance();
            }
        });
        // Set to Select here so the first click opens the card selector; updateCard switches it
        // afterwards.
        selectButton.setActionCommand("Select");
        selectButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Dispatches on the command updateCard last set: Select opens the selector, Clear
                // passes null to the plugin to drop the card from the sales form.
                if ("Select".equals(e.getActionCommand())) {
                    prepaidCardPlugin.showCardSelector();
                } else if ("Clear".equals(e.getActionCommand())) {
                    prepaidCardPlugin.setSelectedCardToSalesForm(null);
                }
            }
        });
        // A read-only panel is hidden entirely but is still fully built and wired.
        setVisible(!readOnly);
    }

    /**
     * With null it returns the panel to the no-card state; with a card it shows the id and balance
     * and turns the button into Clear.
     */
    public void updateCard(Card card) {
        infoButton.setEnabled(card != null);
        cardNumberLabel.setText(card == null ? null : card.getCardId());
        // The balance goes through a localized pattern whose fallback is just {0}, so without a
        // translation only the balance value is shown.
        currentBalanceLabel.setText(card == null ? null : I18n.i18n("PrepaidCardOrderLineTableFooterPanel.CurrentBalance.Text", "{0}", new Object[]{card.getBalance()}));
        selectButton.setActionCommand(card == null ? "Select" : "Clear");
        // The i18n key switches together with the action command so the caption matches what a
        // click will do.
        selectButton.setZz_i18n(card == null ? "PrepaidCardOrderLineTableFooterPanel.SelectButton" : "PrepaidCardOrderLineTableFooterPanel.ClearButton");
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows and three columns: captions in column 0, values in column 1, and a button panel
        // in column 2 spanning both rows.
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.setBackground(new Color(-1));
        final MgLabel cardCaptionLabel = new MgLabel();
        cardCaptionLabel.setText("Card:");
        cardCaptionLabel.setZz_i18n("BonusCardOrderLineTableFooterPanel.CardLabel");
        mainPanel.add(cardCaptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cardNumberLabel = new MgLabel();
        cardNumberLabel.setText("Label");
        mainPanel.add(cardNumberLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel balanceCaptionLabel = new MgLabel();
        balanceCaptionLabel.setText("Current balance:");
        balanceCaptionLabel.setZz_i18n("BonusCardOrderLineTableFooterPanel.CurrentBalanceLabel");
        mainPanel.add(balanceCaptionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentBalanceLabel = new MgLabel();
        currentBalanceLabel.setText("Label");
        mainPanel.add(currentBalanceLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 5, -1));
        // The nested panel puts Info in its first column and the select button in its second, each
        // spanning both rows and filling vertically so the buttons are as tall as the two label
        // rows.
        mainPanel.add(panel1, new GridConstraints(0, 2, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
