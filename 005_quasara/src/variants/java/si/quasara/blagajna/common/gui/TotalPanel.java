/*
 * Horizontal panel showing a caption on the left and a money amount pushed to the right by glue.
 * Both labels render any font they are given at 1.5 times its size. The panel starts transparent
 * with a zero total and can be forced to report itself opaque, so that its white background is
 * painted.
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
  private JLabel label;
  private boolean forceOpaque;

  public TotalPanel() {
    this(I18n.i18n("TotalPanel.Total", "Total:"));
  }

  public TotalPanel(String label) {
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    setOpaque(false);
    setBackground(Color.WHITE);
    this.label = new JLabel(label) {
      @Override
      public void setFont(Font font) {
        super.setFont(font.deriveFont (font.getSize2D() * 1.5f));
      }
    };
    add(this.label);
    add(Box.createHorizontalGlue());
    totalLabel = new JMoneyLabel() {
      @Override
      public void setFont(Font font) {
        super.setFont(font.deriveFont (font.getSize2D() * 1.5f));
      }
    };
    add(totalLabel);
    setTotal(new Money(new BigDecimal(0), new Currency("CUR")));
  }

  // Can be used to make font smaller or larger for various applications
  public void setFontSizeRatio(float ratio) {
    Font font = label.getFont();
    // Dividing by 2.25 (1.5 squared) cancels both the enlargement already applied and the one
    // setFont adds again. So an 18-point label set to ratio 1 ends at 12 points, and ratio 1.5
    // gives 18. The result depends on the current size, so repeated calls compound.
    label.setFont(font.deriveFont(font.getSize2D() / 2.25f * ratio));
    font = totalLabel.getFont();
    totalLabel.setFont(font.deriveFont(font.getSize2D() / 2.25f * ratio));
  }

  public void setRightPaddingEnabled(boolean enabled) {
  }

  public boolean isOpaque() {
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

  public void setForceOpaque(boolean forceOpaque) {
    this.forceOpaque = forceOpaque;
  }

  public Money getTotal() {
    return totalLabel.getMoney();
  }
  
}
