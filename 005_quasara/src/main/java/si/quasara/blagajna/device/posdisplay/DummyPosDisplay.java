/*
 * Accepts every display call and does nothing, so callers can use the PosDisplay API with no
 * device attached.
 */
package si.quasara.blagajna.device.posdisplay;

public class DummyPosDisplay
        extends PosDisplay
{
    @Override
    public void clear()
    {
    }

    @Override
    public void setText(int row, String text)
    {
    }

    @Override
    public void setText(int row, String text, boolean alignRight)
    {
    }

    @Override
    public void close()
    {
    }


}
