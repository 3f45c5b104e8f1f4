package si.quasara.common.gui;

import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Are used by papers to denote that a components can be in/decreased on the screen.
 *
 */
public class ResizeLabel extends JLabel {

    /**
     * Loaded once, when the class is initialised, from the classpath root.
     */
    private static final Icon RESIZE_ICON = new ImageIcon(ResizeLabel.class.getResource("/icons/resizeIcon2.png"));


    public ResizeLabel() {
        super(RESIZE_ICON);
        // The south-east cursor matches dragging from the bottom-right corner.
        setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
    }
}
