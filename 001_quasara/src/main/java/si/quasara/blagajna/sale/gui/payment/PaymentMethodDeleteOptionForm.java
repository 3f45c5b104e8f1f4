/*
 * Builds a panel with a prompt label on top, a combo box of replacement payment methods in the
 * middle and OK/Cancel buttons below. The methods are read once, in the constructor, from a
 * short-lived session. The caller sets the prompt with setLabelText, registers listeners with
 * addActionListener and reads the choice with getSelectedPaymentMethod.
 */
package si.quasara.blagajna.sale.gui.payment;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Chooses the payment method that takes over the payments of a method being deleted, among the
 * other methods not deleted. "OK" or "Cancel" is forwarded to the listeners.
 */
public class PaymentMethodDeleteOptionForm extends JPanel {
    private final MgLabel label = new MgLabel();
    private final MgComboBox methodComboBox = new MgComboBox();

    public PaymentMethodDeleteOptionForm(PaymentMethod methodToDelete) {
        super(new BorderLayout(5, 5));
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        List<PaymentMethod> methods = new ArrayList<PaymentMethod>();
        // The session is closed in finally even when the query fails, so the listed methods are
        // used after their session is gone.
        Session session = HibernateUtils.createSession();
        try {
            for (PaymentMethod method : PaymentMethodDAO.getInstance(session).findNotDeleted()) {
                // The method being deleted is left out, so it cannot be chosen as its own
                // replacement.
                if (!method.equals(methodToDelete)) {
                    methods.add(method);
                }
            }
        } finally {
            session.close();
        }
        methodComboBox.addItems(methods);
        methodComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        add(label, BorderLayout.NORTH);
        add(methodComboBox, BorderLayout.CENTER);
        JOkCancel okCancel = new JOkCancel();
        okCancel.addActionListener(new ForwardingActionListener(this));
        add(okCancel, BorderLayout.SOUTH);
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public PaymentMethod getSelectedPaymentMethod() {
        return (PaymentMethod) methodComboBox.getSelectedItem();
    }

    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in the listenerList inherited from JComponent.
        listenerList.add(ActionListener.class, actionListener);
    }
}
