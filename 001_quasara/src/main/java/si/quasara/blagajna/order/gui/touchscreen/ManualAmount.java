/*
 * Marks a BigDecimal as a distinct type, copying its value and scale through its string form.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.math.BigDecimal;

public class ManualAmount extends BigDecimal
{
    public ManualAmount(BigDecimal val)
    {
        super(val.toString());
    }
}
