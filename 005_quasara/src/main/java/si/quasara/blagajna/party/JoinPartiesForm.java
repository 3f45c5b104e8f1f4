/*
 * Lets the user pick a second party to merge with a given first party, and reports the choice
 * through action events. The constructor builds the designer layout and passes the first party to
 * the field's setHiddenParty. It binds the party field to the caller's Hibernate session and
 * filter, and wires the OK/cancel buttons. An OK press with no party selected shows an error and
 * goes no further. Every other press is forwarded, after which callers read the choice with
 * getParty.
 */
package si.quasara.blagajna.party;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class JoinPartiesForm extends JPanel {

    private MgLabel partyLabel;
    private JPartyField partyField;
    private JPanel mainPanel;
    private JOkCancel okCancelField;

    public JoinPartiesForm(Session session, PartyFilter partyFilter, Party firstParty) {
        super(new BorderLayout());
        // Must run first, because it creates mainPanel and every field used below; they are still
        // null before this call.
        $$$setupUI$$$();
        add(mainPanel);
        // A null firstParty is allowed and simply skips setHiddenParty.
        if (firstParty != null) {
            partyField.setHiddenParty(firstParty);
        }
        okCancelField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only OK is validated; cancel and any other command reach the listeners even when
                // no party is chosen.
                if ("OK".equals(e.getActionCommand())) {
                    if (partyField.getParty() == null) {
                        MgOptionPane.showMessageDialog(
                                JoinPartiesForm.this,
                                I18n.i18n("JoinPartiesForm.NoPartySelectedMessage", "Please select a party!"),
                                I18n.i18n("JoinPartiesForm.NoPartySelectedTitle", "No party selected"),
                                MgOptionPane.MessageType.ERROR_MESSAGE
                        );
                        // Returning here keeps the OK event from reaching this form's listeners,
                        // so a listener that receives OK can count on getParty being non-null at
                        // that moment.
                        return;
                    }
                }
                ForwardingActionListener.forwardActionEvent(
                        JoinPartiesForm.this,
                        e
                );
            }
        });
        // Both the session and the filter are passed on to the party field, which does the lookup;
        // this form keeps no reference to either.
        HibernateUtils.registerSession(partyField, session);
        partyField.setFilter(partyFilter);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public Party getParty() {
        // Reads the field's current value on every call, so it returns null while nothing is
        // selected.
        return partyField.getParty();
    }

    public void setPartyFieldLabel(String labelText) {
        partyLabel.setText(labelText);
    }

    // Builds the designer-generated layout
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        okCancelField = new JOkCancel();
        // Row 1 spans both columns with anchor 4 (east), placing OK/cancel at the right, under the
        // label and the field.
        mainPanel.add(okCancelField, new GridConstraints(1, 0, 1, 2, 4, 0, 0, 0, null, null, null, 0, false));
        partyLabel = new MgLabel();
        partyLabel.setText("Party to merge with:");
        // The label sits at row 0, column 0 with a preferred size of 121 by 23; setPartyFieldLabel
        // replaces this default text.
        mainPanel.add(partyLabel,
                new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(121, 23), null, 0, false));
        partyField = new JPartyField();
        // Horizontal size policy 5 (can shrink, wants to grow) lets the party field take the spare
        // width of column 1.
        mainPanel.add(partyField, new GridConstraints(0, 1, 1, 1, 8, 0, 5, 3, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
