package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, half-selected state (DONT_CARE). A click moves NOT_SELECTED to
 * DONT_CARE, DONT_CARE to SELECTED and SELECTED to NOT_SELECTED. Every change of state is told to
 * the state change listeners.
 */
public class TriStateCheckBox extends JCheckBox {

    public enum State {
        SELECTED, NOT_SELECTED, DONT_CARE
    }

    private State state = State.NOT_SELECTED;

    public TriStateCheckBox() {
        setOpaque(false);
        setIcon(new TriStateIcon());
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setState(state == State.NOT_SELECTED ? State.DONT_CARE
                        : state == State.DONT_CARE ? State.SELECTED : State.NOT_SELECTED);
            }
        });
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        super.setSelected(state == State.SELECTED);
        repaint();
        StateChangeEvent event = new StateChangeEvent(this, 0, state);
        for (StateChangeListener listener : listenerList.getListeners(StateChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (state == null || selected != (state == State.SELECTED)) {
            setState(selected ? State.SELECTED : State.NOT_SELECTED);
        }
    }

    public void addStateChangeListener(StateChangeListener listener) {
        listenerList.add(StateChangeListener.class, listener);
    }

    /**
     * The look and feel's check box icon, with a filled square over it in the DONT_CARE state.
     */
    private class TriStateIcon implements Icon {
        private final Icon icon = UIManager.getIcon("CheckBox.icon");

        public void paintIcon(Component c, Graphics g, int x, int y) {
            icon.paintIcon(c, g, x, y);
            if (state == State.DONT_CARE) {
                g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
                g.fillRect(x + 3, y + 3, getIconWidth() - 6, getIconHeight() - 6);
            }
        }

        public int getIconWidth() {
            return icon.getIconWidth();
        }

        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }
}
