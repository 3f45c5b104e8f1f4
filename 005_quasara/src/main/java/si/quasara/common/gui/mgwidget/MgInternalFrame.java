/*
 * Internal frame that, when maximized inside a JSuperDesktopPane, sizes itself to that pane's
 * visible viewport instead of the requested width and height. On short screens it can wrap its
 * content in a scroll pane. getScrollableContentPane and getMinimumSize look through that scroll
 * pane to the real content. This way callers and layout see the same component whether or not it
 * was wrapped.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.gui.JSuperDesktopPane;

/**
 * Notranje okno, ki ob maksimiranju zavzame velikost vidnega dela namizja
 * in ima lahko drsno vsebino.
 *
 */
public class MgInternalFrame extends JInternalFrame {

  public MgInternalFrame() {
    super();
  }

  public MgInternalFrame(String title) {
    super(title);
  }

  public MgInternalFrame(String title, boolean resizable) {
    super(title, resizable);
  }

  public MgInternalFrame(String title, boolean resizable, boolean closable) {
    super(title, resizable, closable);
  }

  public MgInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable) {
    super(title, resizable, closable, maximizable);
  }

  public MgInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable) {
    super(title, resizable, closable, maximizable, iconifiable);
  }

  public void setBounds(int x, int y, int width, int height) {
    // Only width and height are replaced, and x and y pass through as given. Frames that are not
    // maximized, or whose parent is a different container, keep the requested bounds.
    if (isMaximum() && getParent() instanceof JSuperDesktopPane) {
      JSuperDesktopPane desktopPane = (JSuperDesktopPane)getParent();
      Dimension viewPortSize = desktopPane.getViewPortSize();
      super.setBounds(x, y, (int)viewPortSize.getWidth(), (int)viewPortSize.getHeight());
    } else {
      super.setBounds(x, y, width, height);
    }
  }

  public void setScrollableContentPane(Container contentPane) {
    // Screens at least 768 pixels high show the content directly. A 600-pixel screen gets a scroll
    // pane so the content can still be reached.
    if (Toolkit.getDefaultToolkit().getScreenSize().height >= 768) {
      setContentPane(contentPane);
    } else {
      setContentPane(new JScrollPane(contentPane));
    }
  }

  public Component getScrollableContentPane() {
    if (getContentPane() instanceof JScrollPane) {
      return ((JScrollPane)getContentPane()).getViewport().getView();
    }
    return getContentPane();
  }

  public Dimension getMinimumSize() {
    Dimension minimumSize;
    if (getContentPane() instanceof JScrollPane) {
      JScrollPane scrollPane = (JScrollPane)getContentPane();
      // The view's minimum size is used, not the scroll pane's, so the frame's minimum follows the
      // content even when it is wrapped.
      minimumSize = scrollPane.getViewport().getView().getMinimumSize();
    } else {
      minimumSize = getContentPane().getMinimumSize();
    }
    // Insets add the frame border on each side, and the fixed 40 pixels of height leave room for
    // the title bar.
    Insets insets = getInsets();
    minimumSize.width += insets.left + insets.right;
    minimumSize.height += insets.top + insets.bottom + 40; // Prostor za dekoracije okna
    return minimumSize;
  }
  
}
