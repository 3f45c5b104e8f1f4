/*
 * Holds the required and error flags for an MgInputField implementation. It fires property changes
 * from the owning component and recolours a target component, which may differ from it, while an
 * error is shown.
 */
package si.quasara.common.gui.widget;

import java.awt.Color;

import javax.swing.JComponent;

public class MgInputFieldSupport
{
    public static final Color ERROR_COLOR = new Color(0xFF6666);


    private JComponent component;
    private JComponent targetComponent;
    private Color defaultBackground;
    private boolean required;
    private boolean showingError;



    public MgInputFieldSupport(JComponent component)
    {
        this(component, component);
    }



    public MgInputFieldSupport(JComponent component, JComponent targetComponent)
    {
        this.component = component;
        this.targetComponent = targetComponent;
        // The colour is captured once here; clearing the error restores it, overwriting any
        // background set on the target since then.
        this.defaultBackground = targetComponent.getBackground();
    }



    public boolean isRequired()
    {
        return required;
    }



    public void setRequired(boolean required)
    {
        boolean oldValue = this.required;
        this.required = required;
        // Listeners get an event only when the value actually changes.
        component.firePropertyChange("required", oldValue, required);
    }



    public boolean isShowingError()
    {
        return showingError;
    }



    public void setShowingError(boolean showingError)
    {
        boolean oldValue = this.showingError;
        this.showingError = showingError;
        targetComponent.setBackground(showingError ? ERROR_COLOR : defaultBackground);
        component.firePropertyChange("showingError", oldValue, showingError);
    }
}
