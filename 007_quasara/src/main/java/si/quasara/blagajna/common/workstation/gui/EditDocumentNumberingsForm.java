/*
 * Panel for editing every document numbering of one workstation, where each DocumentNumbering
 * value gets a label and a DocumentNumberingForm filled with its global prefix and suffix. On OK,
 * updateNumberings copies each form back into GlobalSettings and writes any entered next sequence
 * value in its own transaction. The map is the only link between the forms built here and the
 * values saved later.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.gui.DocumentNumberingForm;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.SpringUtils;

public class EditDocumentNumberingsForm extends JPanel implements ActionComponent {
    /**
     * Keyed by enum constant, so each numbering has exactly one form, and HashMap order does not
     * affect the layout, which follows insertion order in the first loop.
     */
    private Map<DocumentNumbering, DocumentNumberingForm> map = new HashMap<DocumentNumbering, DocumentNumberingForm>();
    private Workstation workstation;

    public EditDocumentNumberingsForm(Workstation workstation) {
        super(new BorderLayout());
        this.workstation = workstation;
        final SpringLayout layout = new SpringLayout();
        final JPanel numberingsPanel = new JPanel(layout);

        map.clear();
        for (DocumentNumbering numbering : DocumentNumbering.values()) {
            DocumentNumberingForm form = new DocumentNumberingForm();
            numberingsPanel.add(new MgLabel(numbering.getDocumentType().toLocalizedString() + ":"));
            numberingsPanel.add(form);
            map.put(numbering, form);
        }

        // The row count equals the number of enum values, because each value added one label and
        // one form. For example, three numberings give six components laid out in a 3 by 2 grid
        // with 5 pixel gaps.
        SpringUtils.makeCompactGrid(numberingsPanel, map.size(), 2, //rows, cols
                0, 0, //initX, initY
                5, 5); //xPad, yPad
        add(numberingsPanel);

        for (Map.Entry<DocumentNumbering, DocumentNumberingForm> entry : map.entrySet()) {
            DocumentNumbering numbering = entry.getKey();
            DocumentNumberingForm form = entry.getValue();
            String prefix = GlobalSettings.getInstance().getDocumentNumberPrefix(numbering);
            String suffix = GlobalSettings.getInstance().getDocumentNumberSuffix(numbering);
            form.updateForm(prefix, suffix, workstation, numbering);
        }

        final OkCancelPanel okCancelPanel = new OkCancelPanel(numberingsPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only OK saves, but listeners then receive "Cancel" in both cases, so the host
                // sees the same command after a save as after a dismissal.
                if ("OK".equals(e.getActionCommand())) {
                    updateNumberings();
                }
                fireActionPerformed("Cancel");
            }
        });
        add(okCancelPanel);
    }

    private void updateNumberings() {
        for (Map.Entry<DocumentNumbering, DocumentNumberingForm> entry : map.entrySet()) {
            DocumentNumbering numbering = entry.getKey();
            DocumentNumberingForm form = entry.getValue();
            GlobalSettings globalSettings = GlobalSettings.getInstance();
            globalSettings.setDocumentNumberPrefix(numbering, form.getPrefix());
            globalSettings.setDocumentNumberSuffix(numbering, form.getSuffix());
            // The sequence is written only when the form holds a value, while prefix and suffix
            // are copied for every numbering.
            if (form.getNextSequenceValue() != null) {
                Session session = HibernateUtils.createSession();
                // The finally block closes the session even when the write or commit throws, and
                // the exception then leaves updateNumberings before this numbering's save and
                // before any later numberings.
                try {
                    Transaction tx = session.beginTransaction();
                    numbering.setNextSequenceValue(session, workstation, form.getNextSequenceValue());
                    tx.commit();
                } finally {
                    session.close();
                }
            }
            // The save sits inside the loop, so settings are persisted after each numbering rather
            // than once at the end.
            globalSettings.save();
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Delivers one event, with this panel as its source, synchronously to each listener registered
     * through addActionListener.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
