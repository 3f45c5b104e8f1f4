package si.quasara.common.gui.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.common.gui.RightAlignedPanel;

/**
 * Panel grafičnega vmesnika z gumbom V redu
 */
public class OkPanel extends JPanel {

	private JOk ok;

	public OkPanel(JComponent form) {

		super(new BorderLayout(10, 10));
		add(form);

		ok = new JOk();
		ok.addActionListener(new ForwardingActionListener(this));

		// Table forms carry the button among their table's special action buttons instead of in a
		// south strip.
		if (form instanceof JTableAndEditForm) {
			JTableAndEditForm formWithTable = (JTableAndEditForm) form;
			formWithTable.getSuperTable().addSpecialActionButton(ok);
		} else
			add(new RightAlignedPanel(ok), BorderLayout.SOUTH);
	}

	/**
	 * Posreduje akcije, ki se zgodijo na gumbih tega panela, da so vidni iz
	 * objekta, ki uporablja ta panel (recimo JDialog)
	 */
	public void addActionListener(ActionListener actionListener) {
		// Listeners are kept in JComponent's listenerList and notified by fireActionPerformed.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Kliče "actionPerformed" pri vseh poslušalcih na akcijske dogodke
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// The event has this panel as its source. getListeners returns a new array, so the loop is
		// unaffected by listener changes.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public JOk getOk() {
		return ok;
	}
}
