/*
 * Builds an eight-row, read-only panel for one order line and compares it field by field with a
 * second line. updateForm turns each value of both lines into display text and hands each pair to
 * show, which sets the field and colours it red when the texts differ. The comparison is made on
 * the formatted strings, so two values that print the same count as equal. Unlike the other forms
 * here, it does not implement EventForm, and its updateForm takes two lines.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows one order line of an amendment. Values that differ from the other line of the amendment
 * are shown in red.
 */
public class OrderLineEventForm {
  private JPanel mainPanel;
  private MgTextField productField;
  private MgTextField quantityField;
  private MgTextField netUnitPriceField;
  private MgTextField grossUnitPriceField;
  private MgTextField discountField;
  private MgTextField taxField;
  private MgTextField grossTotalField;
  private MgTextField commentField;

  public OrderLineEventForm() {
    $$$setupUI$$$();
  }

  public JPanel getComponent() {
    return mainPanel;
  }

  /**
   * A null line empties the fields; a null other line marks nothing.
   */
  public void updateForm(OrderLine line, OrderLine otherLine) {
    // Each nested ternary is tested from the left: a null line gives an empty value, and a null
    // other line gives null, meaning there is nothing to compare. A null property on the other
    // line becomes an empty string, so it can match an empty value. For example, with no product
    // name on either line, the value is null and the other value is empty. show treats the null as
    // empty, so the field stays uncoloured.
    show(productField, line == null ? "" : line.getProductName(), otherLine == null ? null : otherLine.getProductName() == null ? "" : otherLine.getProductName());
    // Quantities are compared through their localized text, so two quantities count as equal
    // whenever toLocalizedString prints them the same way.
    show(quantityField, line == null ? "" : line.getQuantity() == null ? "" : line.getQuantity().toLocalizedString(), otherLine == null ? null : otherLine.getQuantity() == null ? "" : otherLine.getQuantity().toLocalizedString());
    // Money values go through money(), which already maps null to an empty string, so neither side
    // needs its own null check.
    show(netUnitPriceField, line == null ? "" : money(line.getNetUnitPrice()), otherLine == null ? null : money(otherLine.getNetUnitPrice()));
    show(grossUnitPriceField, line == null ? "" : money(line.getGrossUnitPrice()), otherLine == null ? null : money(otherLine.getGrossUnitPrice()));
    show(discountField, line == null ? "" : line.getDiscount() == null ? "" : I18n.i18n(line.getDiscount()), otherLine == null ? null : otherLine.getDiscount() == null ? "" : I18n.i18n(otherLine.getDiscount()));
    show(taxField, line == null ? "" : line.getTaxType() == null ? "" : line.getTaxType().getName(), otherLine == null ? null : otherLine.getTaxType() == null ? "" : otherLine.getTaxType().getName());
    show(grossTotalField, line == null ? "" : money(line.getGrossTotalWithBothDiscounts()), otherLine == null ? null : money(otherLine.getGrossTotalWithBothDiscounts()));
    show(commentField, line == null ? "" : line.getComment(), otherLine == null ? null : otherLine.getComment() == null ? "" : otherLine.getComment());
  }

  /**
   * Sets the field text and marks the field when otherValue is not null and differs from value,
   * with a null value read as empty. Passing null as the foreground makes the field use its
   * inherited colour again, so a field that was red for one pair of lines returns to normal for
   * the next.
   */
  private static void show(MgTextField field, String value, String otherValue) {
    field.setText(value);
    // Example: value "2" and otherValue "3" give changed true and red text. Value "2" and
    // otherValue null give false, which is how a missing other line turns marking off.
    boolean changed = otherValue != null && !otherValue.equals(value == null ? "" : value);
    field.setForeground(changed ? Color.RED : null);
  }

  /**
   * Maps a null amount to an empty string and formats any other amount through I18n.i18n.
   */
  private static String money(Money money) {
    return money == null ? "" : I18n.i18n(money);
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Eight rows by two columns, one label and field pair per row, and no spacer row. The fields
    // ask for a preferred width of 250 pixels, narrower than the 300 used by the single-event
    // forms, with the height left unset.
    mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Product:");
    mgLabel1.setZz_i18n("OrderLineEventForm.ProductLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    productField = new MgTextField();
    productField.setEditable(false);
    mainPanel.add(productField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Quantity:");
    mgLabel2.setZz_i18n("OrderLineEventForm.QuantityLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    quantityField = new MgTextField();
    quantityField.setEditable(false);
    mainPanel.add(quantityField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("Net unit price:");
    mgLabel3.setZz_i18n("OrderLineEventForm.NetUnitPriceLabel");
    mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    netUnitPriceField = new MgTextField();
    netUnitPriceField.setEditable(false);
    mainPanel.add(netUnitPriceField,
        new GridConstraints(2, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Gross unit price:");
    mgLabel4.setZz_i18n("OrderLineEventForm.GrossUnitPriceLabel");
    mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    grossUnitPriceField = new MgTextField();
    grossUnitPriceField.setEditable(false);
    mainPanel.add(grossUnitPriceField,
        new GridConstraints(3, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel5 = new MgLabel();
    mgLabel5.setText("Discount:");
    mgLabel5.setZz_i18n("OrderLineEventForm.DiscountLabel");
    mainPanel.add(mgLabel5, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    discountField = new MgTextField();
    discountField.setEditable(false);
    mainPanel.add(discountField,
        new GridConstraints(4, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel6 = new MgLabel();
    mgLabel6.setText("Tax:");
    mgLabel6.setZz_i18n("OrderLineEventForm.TaxLabel");
    mainPanel.add(mgLabel6, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    taxField = new MgTextField();
    taxField.setEditable(false);
    mainPanel.add(taxField,
        new GridConstraints(5, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel7 = new MgLabel();
    mgLabel7.setText("Gross total:");
    mgLabel7.setZz_i18n("OrderLineEventForm.GrossTotalLabel");
    mainPanel.add(mgLabel7, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    grossTotalField = new MgTextField();
    grossTotalField.setEditable(false);
    mainPanel.add(grossTotalField,
        new GridConstraints(6, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
    MgLabel mgLabel8 = new MgLabel();
    mgLabel8.setText("Comment:");
    mgLabel8.setZz_i18n("OrderLineEventForm.CommentLabel");
    mainPanel.add(mgLabel8, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    commentField = new MgTextField();
    commentField.setEditable(false);
    mainPanel.add(commentField,
        new GridConstraints(7, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(250, -1), null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
