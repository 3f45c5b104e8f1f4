/*
 * Puts a left and a right arrow button side by side in a one-row grid and presents them as one
 * component with its own action listener list. Both buttons feed one ForwardingActionListener
 * built around this panel. JMonthAndYearPicker tells the two clicks apart by the action commands
 * Left and Right.
 */
package si.quasara.common.gui.date;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.gui.ForwardingActionListener;

public class JLeftRightButtons extends JPanel {

    private JArrowButton leftButton;
    private JArrowButton rightButton;

    public JLeftRightButtons() {
        super(new GridLayout());

        leftButton = new JArrowButton(SwingConstants.WEST, "Left");
        leftButton.setMargin(new Insets(2, 4, 2, 4));
        add(leftButton);

        rightButton = new JArrowButton(SwingConstants.EAST, "Right");
        rightButton.setMargin(new Insets(2, 4, 2, 4));
        add(rightButton);

        ForwardingActionListener listener = new ForwardingActionListener(this);
        leftButton.addActionListener(listener);
        rightButton.addActionListener(listener);
    }

    @Override
    public void setFocusable(boolean focusable) {
        leftButton.setFocusable(focusable);
        rightButton.setFocusable(focusable);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
