package si.quasara.common.gui.mgwidget;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Creates a JSeparator rotated by 90 degrees (i.e. vertical).
 *
 */
public class JVerticalSeparator extends JSeparator {

    public JVerticalSeparator() {
        // Vertical orientation is the only difference from JSeparator.
        super(SwingConstants.VERTICAL);
    }
}
