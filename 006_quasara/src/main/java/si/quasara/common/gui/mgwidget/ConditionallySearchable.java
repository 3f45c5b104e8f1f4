package si.quasara.common.gui.mgwidget;

/**
 * Interface for components that support searching their content, but only under certain circumstances.
 */
public interface ConditionallySearchable
{
    /**
     * Returns whether the content can be searched at this moment.
     */
    public boolean isSearchable();
}
