/*
 * Lays out one catalog shortcut page as a rows-by-cols grid of shortcut buttons and exposes that
 * grid as a ComponentGrid for focus movement.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.gui.ComponentGrid;
import si.quasara.common.gui.FocusMovementHelper;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

class ShortcutButtonPanel extends JPanel implements ComponentGrid {

  private final CatalogShortcutPage page;
  /**
   * Indexed as [row][col]. Cells without a shortcut stay null.
   */
  private final JComponent[][] grid;

  public ShortcutButtonPanel(CatalogShortcutPage page, ActionListener buttonActionListener) {
    // Gaps are 0 pixels under Nimbus and 3 pixels otherwise.
    super(new GridLayout(page.getRows(), page.getCols(), MgWidgetUtils.isNimbus() ? 0 : 3, MgWidgetUtils.isNimbus() ? 0 : 3));
    this.page = page;
    grid = new JComponent[page.getRows()][page.getCols()];
    // GridLayout places children in the order they are added, row by row, so this row-major loop
    // keeps each button in the cell that matches its grid entry.
    for (int row = 0; row < page.getRows(); row++) {
      for (int col = 0; col < page.getCols(); col++) {
        CatalogShortcut shortcut = page.getShortcut(row, col);
        if (shortcut == null) {
          // The placeholder takes up the empty cell so later buttons are not shifted. It is not
          // stored in grid.
          JLabel blankPlaceholder = new JLabel();
          blankPlaceholder.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
          add(blankPlaceholder);
        } else {
          CatalogShortcutButton button = new CatalogShortcutButton(shortcut);
          button.addActionListener(buttonActionListener);
          add(button);
          grid[row][col] = button;
        }
      }
    }
    new FocusMovementHelper(this, this);
  }

  @Override
  public int getCols() {
    return page.getCols();
  }

  @Override
  public int getRows() {
    return page.getRows();
  }

  @Override
  public JComponent getComponentAt(int col, int row) {
    return grid[row][col];
  }
}
