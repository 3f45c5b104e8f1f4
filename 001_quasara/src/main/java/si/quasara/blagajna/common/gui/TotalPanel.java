/*
 * Shows a caption, an optional "amount to pay" text and a money total in one row. The caption and
 * amount sit on the left and right of a horizontal glue, and the total follows the amount. Each
 * label's setFont enlarges any font it is given by 1.5. The panel is transparent unless
 * forceOpaque is set, which then lets its white background paint.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.gui.JMoneyLabel;

public class TotalPanel extends JPanel {

    private JMoneyLabel totalLabel;
    private JLabel amountToPayLabel;
    private JLabel label;
    private boolean forceOpaque;
    
    public TotalPanel() {
        this(I18n.i18n("TotalPanel.Total", "Total:"));
    }
    
    public TotalPanel(String labelText) {
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setOpaque(false);
        setBackground(Color.WHITE);

        label = new JLabel(labelText) {

            public void setFont(Font font) {
                // Every font set on this label, including the look-and-feel default, ends up 1.5
                // times larger.
                super.setFont(font.deriveFont(font.getSize2D() * 1.5f));
            }
        };
        add(label);
        add(Box.createHorizontalGlue());

        amountToPayLabel = new JLabel() {

            public void setFont(Font font) {
                super.setFont(font.deriveFont(font.getSize2D() * 1.5f));
            }
        };
        add(amountToPayLabel);

        totalLabel = new JMoneyLabel() {

            public void setFont(Font font) {
                super.setFont(font.deriveFont(font.getSize2D() * 1.5f));
            }
        };
        add(totalLabel);
        
        // The panel starts with no amount-to-pay text and a zero total.
        setAmountToPay(null);
        setTotal(new Money(new BigDecimal(0), new Currency("CUR")));
    }

    public void setFontSizeRatio(float ratio) {
        Font font = label.getFont();
        // The size is divided by 2.25 (1.5 × 1.5) and then scaled again by 1.5 in setFont, so the
        // net size is the current size × ratio / 1.5. For example, a base 12 shown at 18 with a
        // ratio of 2 gives 18 / 2.25 × 2 = 16, and setFont turns that into 24. The result depends
        // on the current size, so repeated calls compound, and the amount-to-pay label is not
        // resized.
        label.setFont(font.deriveFont(font.getSize2D() / 2.25f * ratio));
        font = totalLabel.getFont();
        totalLabel.setFont(font.deriveFont(font.getSize2D() / 2.25f * ratio));
    }

    @Override
    public boolean isOpaque() {
        // forceOpaque overrides the setOpaque(false) from the constructor, without changing the
        // stored opaque flag.
        return forceOpaque || super.isOpaque();
    }

    public String getLabelText() {
        return label.getText();
    }

    public void setLabelText(String labelText) {
        label.setText(labelText);
    }

    public void setTotal(Money total) {
        totalLabel.setMoney(total);
    }

    public void setAmountToPay(Money amountToPay) {
        if (amountToPay == null) {
            amountToPayLabel.setText("");
        } else {
            // A trailing space separates the amount text from the total label that follows it.
            amountToPayLabel.setText(I18n.i18n("TotalPanel.AmountToPay", "(Amount to pay {0})", new Object[] { amountToPay.toLocalizedString() }) + " ");
        }
    }

    public void setForceOpaque(boolean forceOpaque) {
        this.forceOpaque = forceOpaque;
    }

    public Money getTotal() {
        return totalLabel.getMoney();
    }
    
    public void setRightPaddingEnabled(boolean enabled) {
    }

}
