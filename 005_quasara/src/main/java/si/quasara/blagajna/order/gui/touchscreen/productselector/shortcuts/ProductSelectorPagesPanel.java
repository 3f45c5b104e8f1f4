/*
 * Shows one toggle button per catalog shortcut page and reports which page the user picked. The
 * constructor builds the buttons through getButtons and puts them in a single ButtonGroup, so at
 * most one stays selected, then adds them to the inherited multi-page panel. When a button becomes
 * selected, its item listener stores the page in selectedPage and sends a PageSelected action
 * event to listeners, which then call getSelectedPage. setPage selects a page in code and goes
 * through the same path.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.gui.MultiPageButtonPanel;
import si.quasara.common.gui.mgwidget.MgToggleButton;

public class ProductSelectorPagesPanel extends MultiPageButtonPanel {

  private CatalogShortcutPage selectedPage;
  private Map<CatalogShortcutPage, MgToggleButton> pageToButtonMap = new HashMap<>();
  private List<CatalogShortcutPage> catalogShortcutPages;
  private List<MgToggleButton> buttons;

  public ProductSelectorPagesPanel(List<CatalogShortcutPage> catalogShortcutPages) {
    // calculateCols is static because it runs before any field is set. For example, 2 pages give 3
    // columns and 5 pages give 4.
    super(1, calculateCols(catalogShortcutPages), 0, 0);
    // This must be assigned before getButtons runs, since the loop below builds the buttons from
    // this list.
    this.catalogShortcutPages = catalogShortcutPages;
    ButtonGroup buttonGroup = new ButtonGroup();
    for (MgToggleButton button : getButtons()) {
      buttonGroup.add(button);
      addButton(button);
    }
    completeLastPage();
  }

  public List<MgToggleButton> getButtons() {
    // Buttons are built once and cached, so later calls return the same list and do not add more
    // map entries or listeners.
    if (buttons != null)
      return buttons;
    buttons = new ArrayList<>();
    for (CatalogShortcutPage catalogShortcutPage : catalogShortcutPages) {
      MgToggleButton button = new MgToggleButton();
      button.setText(catalogShortcutPage.getName());
      button.setLineWrap(true);
      button.setFocusable(false);
      button.setMargin(new Insets(0, 6, 0, 6));
      // The page is stored on the button so the listener can recover it from the event source.
      button.putClientProperty("Page", catalogShortcutPage);
      button.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Deselection events from the ButtonGroup are ignored, so only the newly selected button
          // updates selectedPage.
          if (e.getStateChange() != ItemEvent.SELECTED)
            return;
          MgToggleButton button = (MgToggleButton) e.getSource();
          selectedPage = (CatalogShortcutPage) button.getClientProperty("Page");
          fireActionPerformed(new ActionEvent(ProductSelectorPagesPanel.this, 0, "PageSelected"));
        }
      });
      pageToButtonMap.put(catalogShortcutPage, button);
      buttons.add(button);
    }
    return buttons;
  }

  private static int calculateCols(List<CatalogShortcutPage> catalogShortcutPages) {
    if (catalogShortcutPages.size() < 4)
      return 3;
    return 4;
  }

  public CatalogShortcutPage getSelectedPage() {
    return selectedPage;
  }

  public void addActionListener(ActionListener actionListener) {
    listenerList.add(ActionListener.class, actionListener);
  }
  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(ActionEvent actionEvent) {
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  public void setPage(CatalogShortcutPage page) {
    // page must be one of the constructor's pages, because the map lookup has no fallback. If the
    // button is already selected, nothing changes and no PageSelected event is fired.
    MgToggleButton button = pageToButtonMap.get(page);
    if (!button.isSelected())
      button.setSelected(true);
  }

  public AbstractButton getButton(CatalogShortcutPage page) {
    return pageToButtonMap.get(page);
  }
}
