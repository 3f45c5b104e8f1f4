/*
 * Shows in bold the menu items that the current user chose within the last 30 days. Each item
 * passed to add gets one shared listener. When the item is chosen, the listener makes it bold and
 * stores the current time in the user's internal properties. The key is built from the menu text
 * and the item text. When an item is added, add reads that stored time back to decide its first
 * font.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JMenuItem;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Meni z označbami menijskih izbir, ki so trenutnemu uporabniku pogoste.
 *          
 */
public class MgHighlightingMenu extends MgMenu {
  
  /**
   * 30 days in milliseconds is 30*24*60*60*1000 = 2,592,000,000, which is too large for an int, so
   * the factors are long literals.
   */
  private static final long HIDE_AFTER_MS = 30L*24L*60L*60L*1000L; // Preveri od trenutka 30 dni nazaj

  private MyMenuItemListener myMenuItemListener = new MyMenuItemListener();

  public MgHighlightingMenu(WidgetI18n i18n) {
    super(i18n);
  }

  public MgHighlightingMenu(WidgetI18n i18n, Privilege privilege) {
    super(i18n, privilege);
  }

  public JMenuItem add(JMenuItem menuItem) {
    menuItem.addActionListener(myMenuItemListener);
    // The font is set only here and in the listener, so this class never checks the age of a bold
    // item again after it is added.
    if (isFrequentlyUsed(menuItem)) {
      menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
    }
    return super.add(menuItem);
  }

  private boolean isFrequentlyUsed(JMenuItem menuItem) {
    Date lastUsedTimestamp = User.currentUser().getInternalProperties().getDateProperty(getKey(menuItem));
    // Example: an item last used 29 days ago has timestamp + 30 days still in the future, so the
    // result is true; an item never used has no stored date, so the result is false.
    return lastUsedTimestamp != null && lastUsedTimestamp.getTime()+HIDE_AFTER_MS > System.currentTimeMillis();
  }

  /**
   * The key uses the menu and item texts as they are when called, so if either text changes, for
   * example through translation, the key changes and the stored time is no longer found.
   */
  private String getKey(JMenuItem menuItem) {
    // Primer lokalnega internega ključa: MgHighlightingAdaptiveMenu.DatotekaMenuLabel.TiskMenuItemLabel
    return "MgHighlightingAdaptiveMenu." + getText() + "." + menuItem.getText();
  }

  private class MyMenuItemListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The cast holds because add is the only place that attaches this listener, and it attaches
      // it only to JMenuItems.
      JMenuItem menuItem = (JMenuItem)e.getSource();
      menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
      User.currentUser().getInternalProperties().setProperty(getKey(menuItem), new Date());
    }
  }
}
