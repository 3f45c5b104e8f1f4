/*
 * Shows and edits a payment reference as two text fields side by side: a short model field on the
 * left that starts as "00" and a wider reference field that fills the rest of the row.
 * getPaymentReference builds a new PaymentReference from whatever the fields hold. A null
 * reference passed to setPaymentReference goes through reset, so both paths leave the model field
 * filled.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.mgwidget.Resettable;

/**
 * Polje za vnos in prikaz sklica na plačilo (model in referenca).
 */
public class JPaymentReferenceField extends JPanel implements Resettable {

    private MgTextField modelField;
    private MgTextField referenceField;

    public JPaymentReferenceField() {
        super(new BorderLayout(5, 0));
        modelField = new MgTextField("00", 2, 2);
        referenceField = new MgTextField("", 20);
        add(modelField, BorderLayout.WEST);
        add(referenceField, BorderLayout.CENTER);
    }

    public PaymentReference getPaymentReference() {
        return new PaymentReference(modelField.getText(), referenceField.getText());
    }

    public void setPaymentReference(PaymentReference paymentReference) {
        if (paymentReference == null) {
            // Null is treated as "no reference": the model goes back to "00" and the reference is
            // cleared, not left with old text.
            reset();
        } else {
            modelField.setText(paymentReference.getModel());
            referenceField.setText(paymentReference.getReference());
        }
    }

    @Override
    public void reset() {
        modelField.setText("00");
        referenceField.setText(null);
    }

    public boolean isEntered() {
        // Only the reference field counts; the model always holds a value, so it cannot tell
        // whether anything was entered.
        return !referenceField.getText().isEmpty();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        modelField.setEnabled(enabled);
        referenceField.setEnabled(enabled);

        // Runs after the two child fields are switched, so the label state follows the fields' new
        // enabled state.
        MgWidgetUtils.enableOrDisableLabels(this);
    }

    public boolean isEditable() {
        // Reading only the model field is enough because setEditable always changes both fields
        // together.
        return modelField.isEditable();

    }

    public void setEditable(boolean editable) {
        modelField.setEditable(editable);
        referenceField.setEditable(editable);
    }
}
