package si.quasara.common.gui.mgwidget;

/**
 * Components that have a "bound property".
 */
public interface BoundComponent
{
    /**
     * Returns the name of the property to which this component is bound.
     * @return the name of the property to which this component is bound.
     */
    public String getBoundProperty();
}
