/*
 * Builds a panel with a single-selection list in a scroll pane and an OK/Cancel bar below it, and
 * passes choices on as action events. Subclasses fill the list through getList. Callers register
 * with addActionListener, which stores listeners in the panel's inherited listenerList.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;

/**
 * Touch screen choice of one item from a list; subclasses fill the list. "OK" or "Cancel", and
 * "OK" on a double click, is forwarded to the listeners.
 */
public class SelectorForm extends JPanel {
    private final JList list = new JList();

    public SelectorForm() {
        super(new BorderLayout(5, 5));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click counts only when an item is selected; it is then sent as an "OK"
                // action whose source is the list.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    ForwardingActionListener.forwardActionEvent(SelectorForm.this,
                            new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "OK"), true);
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        JOkCancel okCancel = new JOkCancel();
        okCancel.setFocusable(false);
        // Button actions from the OK/Cancel bar are passed on through a ForwardingActionListener
        // bound to this panel.
        okCancel.addActionListener(new ForwardingActionListener(this));
        add(okCancel, BorderLayout.SOUTH);
    }

    protected JList getList() {
        return list;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }
}
