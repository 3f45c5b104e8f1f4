/*
 * Builds a four-row numeric key pad on KeyPanel from two static tables. LAYOUT holds width factors
 * and KEY_INFOS holds the keys at the same row and column. The first three rows have four one-unit
 * keys each. The last row gives the 0 key factor 0, which the row layout treats as
 * fill-remaining-space, and follows it with the decimal key and an empty cell.
 */
package si.quasara.common.gui.keyboard;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class NumPadPanel extends KeyPanel
{
  /**
   * Factors are in touchable units. With touchable size 50 and a 2-pixel gap, the four-key rows
   * need 206 pixels and the last row needs 154. The 0 key therefore gets 50+52 = 102, spanning
   * exactly two columns plus their gap, so the last row lines up with the rows above.
   */
  private static final double[][] LAYOUT = new double[][]
  {
          {1, 1, 1, 1},
          {1, 1, 1, 1},
          {1, 1, 1, 1},
          {0, 1, 1},
  };

  /**
   * Rows and columns must match LAYOUT. The trailing null becomes an empty label rather than a
   * button.
   */
  private static final KeyInfo[][] KEY_INFOS = new KeyInfo[][]
  {
          new KeyInfo[]{KeyInfo.create(KeyEvent.VK_NUMPAD1, '1'), KeyInfo.create(KeyEvent.VK_NUMPAD2, '2'), KeyInfo.create(KeyEvent.VK_NUMPAD3, '3'), KeyInfo.create(KeyEvent.VK_MINUS, '-')},
          new KeyInfo[]{KeyInfo.create(KeyEvent.VK_NUMPAD4, '4'), KeyInfo.create(KeyEvent.VK_NUMPAD5, '5'), KeyInfo.create(KeyEvent.VK_NUMPAD6, '6'), KeyInfo.create(KeyEvent.VK_BACK_SPACE, '\b', "\u2190")},
          new KeyInfo[]{KeyInfo.create(KeyEvent.VK_NUMPAD7, '7'), KeyInfo.create(KeyEvent.VK_NUMPAD8, '8'), KeyInfo.create(KeyEvent.VK_NUMPAD9, '9'), KeyInfo.create(KeyEvent.VK_DELETE, "DEL")},
          new KeyInfo[]{KeyInfo.create(KeyEvent.VK_NUMPAD0, '0'), KeyInfo.create(KeyEvent.VK_DECIMAL, ','), null},
  };

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public NumPadPanel()
  {
    this(null);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public NumPadPanel(JComponent targetComponent)
  {
    // The same static tables are shared by every instance.
    super(LAYOUT, KEY_INFOS, targetComponent);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

}
