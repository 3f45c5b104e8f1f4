/*
 * Shows a component in a popup with a grip at the bottom right that the user drags to resize it.
 * When the popup has a name, every preferred size that is set is saved in the current user's
 * internal properties under a key derived from that name. Later size queries read that key back,
 * so a popup with the same name uses the stored size. Stored and default sizes are both clamped
 * between the minimum, which is at least 200 by 100, and the maximum size.
 */
package si.quasara.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class JResizablePopupMenu extends JPopupMenu {

   private JComponent mainComponent;

   /**
    * The component fills the center of a BorderLayout and the grip sits right-aligned along the
    * south edge; a single adapter receives both the press and the drag events from the grip.
    */
   public JResizablePopupMenu(JComponent component) {
      this.mainComponent = component;
      setBorder(BorderFactory.createLineBorder(Color.GRAY));
      ResizeLabel resizeLabel = new ResizeLabel();
      ResizeMouseAdapter adapter = new ResizeMouseAdapter(this);
      resizeLabel.addMouseListener(adapter);
      resizeLabel.addMouseMotionListener(adapter);
      setLayout(new BorderLayout());
      add(component);
      add(new RightAlignedPanel(resizeLabel), BorderLayout.SOUTH);
   }

   public JComponent getMainComponent() {
      return mainComponent;
   }

   @Override
   public void setPreferredSize(Dimension preferredSize) {
      // Stores the argument's width and height, or the current ones when the argument is null.
      super.setPreferredSize(preferredSize);
      String componentKey = getComponentKey();
      if (componentKey != null) {
         InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
         internalProperties.setProperty(componentKey + ".width", Integer.valueOf(preferredSize != null ? preferredSize.width : getWidth()));
         internalProperties.setProperty(componentKey + ".height", Integer.valueOf(preferredSize != null ? preferredSize.height : getHeight()));
      }
   }

   @Override
   public Dimension getMinimumSize() {
      return MgWidgetUtils.max(super.getMinimumSize(), new Dimension(200, 100));
   }

   /**
    * Returns null for an unnamed popup, which turns off both storing and reading sizes.
    */
   private String getComponentKey() {
      return getName() == null ? null : "JPopupMenu." + getName();
   }

   /**
    * Reports a size as set whenever a width is stored, even if nothing was set on this instance;
    * only the width key is checked.
    */
   @Override
   public boolean isPreferredSizeSet() {
      if (super.isPreferredSizeSet())
         return true;
      String componentKey = getComponentKey();
      if (componentKey != null) {
         InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
         return internalProperties.getIntegerProperty(componentKey + ".width") != null;
      }
      return false;
   }

   @Override
   public Dimension getPreferredSize() {
      // The stored size is used only when both width and height exist; a stored width alone falls
      // back to the default preferred size.
      Dimension size = null;
      String componentKey = getComponentKey();
      if (componentKey != null) {
         InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
         Integer width = internalProperties.getIntegerProperty(componentKey + ".width");
         Integer height = internalProperties.getIntegerProperty(componentKey + ".height");
         if (width != null && height != null)
            size = new Dimension(width, height);
      }
      if (size == null)
         size = super.getPreferredSize();
      return MgWidgetUtils.minmax(getMinimumSize(), size, getMaximumSize());
   }

   /**
    * Makes the bottom-right corner of the popup's parent follow the mouse, keeping the offset
    * between cursor and corner that was measured at the press.
    */
   private static class ResizeMouseAdapter extends MouseAdapter implements MouseMotionListener {

      private Point clickOffset;
      private JPopupMenu popupMenu;

      private ResizeMouseAdapter(JPopupMenu popupMenu) {
         this.popupMenu = popupMenu;
      }

      @Override
      public void mousePressed(MouseEvent e) {
         if (isEnabled()) {
            Component resizePanel = (Component) e.getSource();
            Point bottomRightCornerLocation = new Point(popupMenu.getParent().getLocationOnScreen().x + popupMenu.getParent().getSize().width, popupMenu.getParent().getLocationOnScreen().y + popupMenu.getParent().getSize().height);
            Point mouseLocation = new Point(resizePanel.getLocationOnScreen().x + e.getPoint().x, resizePanel.getLocationOnScreen().y + e.getPoint().y);
            // Example: a parent at screen position (100, 100) with size 300 by 200 has its corner
            // at (400, 300), so a press at (390, 295) stores an offset of (10, 5).
            clickOffset = new Point(bottomRightCornerLocation.x - mouseLocation.x, bottomRightCornerLocation.y - mouseLocation.y);
         }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }

      @Override
      public void mouseDragged(MouseEvent e) {
         if (isEnabled()) {
            Component resizePanel = (Component) e.getSource();
            Point mouseLocation = new Point(resizePanel.getLocationOnScreen().x + e.getPoint().x, resizePanel.getLocationOnScreen().y + e.getPoint().y);
            int panelX = popupMenu.getParent().getLocationOnScreen().x;
            int panelY = popupMenu.getParent().getLocationOnScreen().y;
            // Needs clickOffset from mousePressed. Continuing the example, a drag to (450, 345)
            // gives 450 + 10 - 100 = 360 by 345 + 5 - 100 = 250, which is then clamped to the
            // minimum and maximum.
            Dimension size = MgWidgetUtils.minmax(popupMenu.getMinimumSize(), new Dimension(mouseLocation.x + clickOffset.x - panelX, mouseLocation.y + clickOffset.y - panelY), popupMenu.getMaximumSize());
            // The parent is resized first, then the popup's preferred size is set and stored.
            popupMenu.getParent().setSize(size);
            popupMenu.setPreferredSize(size);
            popupMenu.revalidate();
            popupMenu.repaint();
         }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
      }

      public boolean isEnabled() {
         return true;
      }
   }
}
