package si.quasara.common.gui;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;

/**
 * A right-aligned label that shows an amount of money, or nothing for null.
 */
public class JMoneyLabel extends JLabel {

    private Money money;
    private int columns;

    public JMoneyLabel() {
        this(null);
    }

    public JMoneyLabel(Money money) {
        setHorizontalAlignment(SwingConstants.RIGHT);
        setMoney(money);
    }

    public Money getMoney() {
        return money;
    }

    public void setMoney(Money money) {
        this.money = money;
        setText(money == null ? "" : I18n.i18n(money));
    }

    /**
     * The label is at least as wide as this many digits.
     */
    public void setColumns(int columns) {
        this.columns = columns;
        revalidate();
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        java.awt.Dimension size = super.getPreferredSize();
        if (columns > 0) {
            int width = columns * getFontMetrics(getFont()).charWidth('0') + getInsets().left + getInsets().right;
            size.width = Math.max(size.width, width);
        }
        return size;
    }
}
