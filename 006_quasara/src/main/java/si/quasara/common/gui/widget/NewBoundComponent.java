package si.quasara.common.gui.widget;

import si.quasara.common.gui.mgwidget.BoundComponent;

/**
 * Components that have a "bound property" and have methods that describe their relation to the model.
 */
public interface NewBoundComponent<DATA> extends BoundComponent
{
    /**
     * Sets the bound value from the model into the UI.
     */
    public void setBoundPropertyValue(DATA value);



    /**
     * Gets the bound property value from the UI.
     */
    public DATA getBoundPropertyValue();



    /**
     * Determines whether the UI data is different from the model data.
     */
    public boolean isModified(DATA value);
}
