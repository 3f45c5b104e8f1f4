/*
 * Shows a bubble with a 48-pixel light-bulb icon on the left and a component's tooltip text beside
 * it. When that text is null or only whitespace, a localized message is used instead. The bubble
 * is placed at the component's own tooltip location for the mouse event, or at the mouse point
 * when none is given. The panel gets touch-screen decoration before it is handed to
 * InformationPopup.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.mainwindow.JComponentAndToolTipText;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.util.TouchScreenUtils;

public class LightBulbPopup extends InformationPopup {

    public static void show(JComponentAndToolTipText componentAndToolTipText, MouseEvent e) {
        String toolTipText = componentAndToolTipText.getTooltipText();
        if (toolTipText == null || toolTipText.trim().length() == 0) {
            toolTipText = I18n.i18n("FullScreenStatusBar.NoTooltip", "There is no description associated with this item.");
        }
        Point tooltipLocation = componentAndToolTipText.getComponent().getToolTipLocation(e);
        if (tooltipLocation == null) {
            // The mouse point is relative to the component, which matches how the point is used
            // with that component as the popup's invoker.
            tooltipLocation = e.getPoint();
        }
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel iconLabel = new JLabel(AdvantikConstants.getIcon("Light Bulb Yellow", 48));
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        panel.add(iconLabel, BorderLayout.WEST);
        MultiLineLabelPanel labels = new MultiLineLabelPanel(toolTipText);
        panel.add(labels);
        TouchScreenUtils.decorate(panel);
        InformationPopup.show(componentAndToolTipText.getComponent(), tooltipLocation, panel);
    }
}
