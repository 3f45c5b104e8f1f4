/*
 * Gives a list action events: a double click on an enabled list, or Enter with a row selected,
 * sends one ActionEvent with the set action command to each listener added through
 * addActionListener.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * A list that fires its action command on a double click or on Enter.
 */
public class MgList<E> extends JList<E> {

    /**
     * Null until setActionCommand is called, and events then carry a null command.
     */
    private String actionCommand;

    public MgList() {
        init();
    }

    private void init() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 matches, so a triple click fires once, not
                // twice.
                if (e.getClickCount() == 2 && isEnabled()) {
                    fireActionPerformed();
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter with no row selected is ignored.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedIndex() >= 0) {
                    fireActionPerformed();
                }
            }
        });
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public void addActionListener(ActionListener listener) {
        // Action listeners share the component's listenerList with its other listeners and are
        // told apart by their class.
        listenerList.add(ActionListener.class, listener);
    }

    protected void fireActionPerformed() {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Every listener gets the same event object.
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }
}
