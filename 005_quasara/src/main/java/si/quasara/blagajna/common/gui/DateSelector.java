/*
 * Contract for a component that exposes a Date and accepts action listeners.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;
import java.util.Date;

public interface DateSelector
{
    Date getDate();

    void addActionListener(ActionListener actionListener);
}
