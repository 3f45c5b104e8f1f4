/*
 * Placeholder edit form with an empty title that shows nothing, writes no data back and always
 * reports itself unmodified.
 */
package si.quasara.blagajna.common.gui;

public class DummyForm<OBJECT>
    extends ObjectAbstractEditForm<OBJECT>
{
    public DummyForm()
    {
        super("", false);
    }

    @Override
    protected void updateForm(boolean isClone)
    {
    }

    @Override
    protected void updateData()
    {
    }

    @Override
    public boolean isModified()
    {
        return false;
    }
}
