package si.quasara.common.gui.widget;

/**
 * Input field that can be marked required and can show an error state. MgInputFieldSupport has
 * matching methods to delegate to.
 */
public interface MgInputField
{
    /**
     * Get whether the component is required to be filled or not.
     *
     * @return whether the component is required to be filled or not.
     */
    public boolean isRequired();



    /**
     * Set whether the component is required to be filled or not.
     *
     * @param required whether the component is required to be filled or not.
     */
    public void setRequired(boolean required);



    /**
     * Get whether the component is showing error.
     *
     * @return whether the component is showing error.
     */
    public boolean isShowingError();



    /**
     * Set whether the component should show an error.
     *
     * @param showingError whether the component should show an error.
     */
    public void setShowingError(boolean showingError);
}
