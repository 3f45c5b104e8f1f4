/*
 * Puts main content and extra content in two columns with a 10-pixel gap, ordered by the current
 * user's handedness: for right-handed users the extra content comes first at 40 percent, otherwise
 * it comes last; the main content takes the rest.
 */
package si.quasara.common.gui;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.user.data.User;

public class LeftOrRightHandedPanel extends JPanel {
   public LeftOrRightHandedPanel(JComponent mainContent, JComponent additionalContent) {
      super(isRightHanded() ? new LeftRightPercentageLayout(10, 40, 0) : new LeftRightPercentageLayout(10, 0, 40));

      if (isRightHanded()) {
         add(additionalContent);
         add(mainContent);
      }
      else {
         add(mainContent);
         add(additionalContent);
      }
   }

   private static boolean isRightHanded() {
      return User.currentUser().isRightHanded();
   }
}
