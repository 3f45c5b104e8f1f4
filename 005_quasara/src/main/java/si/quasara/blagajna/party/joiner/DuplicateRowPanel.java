/*
 * Builds one row of the duplicates list for a single summary: name and address labels on the left,
 * a keep button on the right, padded by 10-pixel spacers. The form constructs the row, attaches
 * the keep listener, then calls getRow with the row's index to fill the labels and border before
 * stacking it in a vertical BoxLayout.
 */
package si.quasara.blagajna.party.joiner;

import com.intellij.uiDesigner.core.GridConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Vrstica v tabeli je serija panelov, ki si delijo isto formo.
 *
 */
public class DuplicateRowPanel extends JPanel {

  private static final Color ROW_BACKGROUND_COLOR = Color.WHITE;
 
  private DuplicatePartySummary data;
  private JPanel panel;
  private MgLabel nameLabel;
  private MgLabel addressLabel;
  private MgButton keepThisButton;

  public DuplicateRowPanel(DuplicatePartySummary data) {
    super(new BorderLayout());
    setOpaque(true);
    setBackground(ROW_BACKGROUND_COLOR);
    this.data = data;
    JPanel buttonPanel = new JPanel();
    // Axis 1 is BoxLayout.Y_AXIS, so the button sits between the two 10-pixel vertical spacers
    // added below.
    buttonPanel.setLayout(new BoxLayout(buttonPanel, 1));
    buttonPanel.setOpaque(false);
    JPanel summPanel = new JPanel(new BorderLayout(5, 0));
    summPanel.setOpaque(false);
    keepThisButton = new MgButton(I18n.i18n("PartiesJoinerForm.KeepThisButton.Text","Keep this organization"));
    nameLabel = new MgLabel();
    nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
    nameLabel.setFontSizeFactor(1.2f);
    addressLabel = new MgLabel();
    addressLabel.setHorizontalAlignment(SwingConstants.LEFT);
    
    buttonPanel.add(Box.createRigidArea(new Dimension(1, 10)));
    buttonPanel.add(keepThisButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, keepThisButton.getMinimumSize(), 0, false));
    buttonPanel.add(Box.createRigidArea(new Dimension(1, 10)));

    summPanel.add(nameLabel, BorderLayout.NORTH);
    summPanel.add(addressLabel, BorderLayout.SOUTH);
    panel = new JPanel(new BorderLayout(5, 0));
    panel.setBackground(ROW_BACKGROUND_COLOR);
    panel.add(summPanel, BorderLayout.CENTER);
    panel.add(buttonPanel, BorderLayout.EAST);
    add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.WEST);
    add(panel, BorderLayout.CENTER);
    add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.EAST);
  }

  public DuplicateRowPanel getRow(int i) {
    // Only index 0 also passes black as the second border argument; the index has no other effect
    // on the row.
    if (i == 0) {
      panel.setBorder(new MgLineBorder(1, Color.BLACK, null, Color.BLACK, null));
    } else {
      panel.setBorder(new MgLineBorder(1, null, null, Color.BLACK, null));
    }

    // For example name Acme, id 42 and VAT SI123 show as "Acme (42 - SI123)".
    nameLabel.setText(data.getName()+" ("+data.getId()+" - "+data.getVatNumber()+")");
    // Opens a database session for the lookup, so every getRow call touches the database.
    addressLabel.setText(data.getGeographicAddress());
    // Caps the height at the minimum height so a vertical BoxLayout does not stretch the row to
    // fill spare space; the width stays free.
    Dimension dim = new Dimension(getMaximumSize().width, getMinimumSize().height);
    setMaximumSize(dim);

    return this;
  }

  public void setActionListener(ActionListener listener) {
    keepThisButton.addActionListener(listener);
  }
}
