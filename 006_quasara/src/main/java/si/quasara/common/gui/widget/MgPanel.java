/*
 * A JPanel that reports visibility changes to property-change listeners under the name visible.
 */
package si.quasara.common.gui.widget;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class MgPanel extends JPanel
{
    public MgPanel(LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);
    }



    public MgPanel(LayoutManager layout)
    {
        super(layout);
    }



    public MgPanel(boolean isDoubleBuffered)
    {
        super(isDoubleBuffered);
    }



    public MgPanel()
    {
    }



    @Override
    public void setVisible(boolean visible)
    {
        // The old value is read before the change so listeners receive it; an unchanged value
        // fires no event.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }
}
