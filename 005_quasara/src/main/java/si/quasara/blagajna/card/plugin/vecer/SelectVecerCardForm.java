/*
 * Shows a label and a text field for the card number above an on-screen number pad that types into
 * that field, with OK and Cancel buttons below. Button events are passed on to the listeners added
 * through addActionListener, which can then read the result from getCardNumber. The text field is
 * the form's only state.
 */
package si.quasara.blagajna.card.plugin.vecer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Asks for the number of a Vecer loyalty card on the touch screen, prefilled with the order's
 * card. "OK" or "Cancel" is forwarded to the listeners.
 */
public class SelectVecerCardForm extends JPanel {

    /**
     * The number pad writes into this field and getCardNumber reads it back, so the starting value
     * comes from the constructor argument.
     */
    private final MgTextField cardNumberField = new MgTextField();

    public SelectVecerCardForm(String cardNumber) {
        super(new BorderLayout(5, 5));
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.add(new MgLabel(I18n.i18n("SelectVecerCardForm.CardNumber", "Card number:")), BorderLayout.WEST);
        cardNumberField.setColumns(16);
        // The order's card number is shown as the starting text, so OK without typing returns that
        // number.
        cardNumberField.setText(cardNumber);
        inputPanel.add(cardNumberField, BorderLayout.CENTER);
        add(inputPanel, BorderLayout.NORTH);
        // The number pad is given the field, so pressing its keys edits this field.
        add(new NumPadPanel(cardNumberField), BorderLayout.CENTER);
        JOkCancel okCancel = new JOkCancel();
        okCancel.setFocusable(false);
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the button's event on, naming this form, so the listeners registered
                // through addActionListener receive OK and Cancel.
                ForwardingActionListener.forwardActionEvent(SelectVecerCardForm.this, e, true);
            }
        });
        add(okCancel, BorderLayout.SOUTH);
    }

    /**
     * The entered number, trimmed; null when nothing is entered.
     */
    public String getCardNumber() {
        // A null text counts as empty, and trimming makes blanks count as nothing entered: " 1234
        // " gives "1234", while "   " gives null.
        String cardNumber = cardNumberField.getText() == null ? "" : cardNumberField.getText().trim();
        return cardNumber.isEmpty() ? null : cardNumber;
    }

    /**
     * Listeners go into the listenerList inherited from JComponent and are the receivers of the
     * forwarded OK and Cancel events.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }
}
