/*
 * Prompts for one line of text, a digit string, a password or multi-line text, and returns it, or
 * null when the user did not confirm. Each static helper builds an input component and passes it
 * to the private constructor, which lays out an optional message, the field, an optional on-screen
 * keyboard and OK/Cancel buttons. The helper then registers a listener that runs the optional
 * Validator on OK and disposes the dialog. The OK/Cancel handler records okPressed and forwards
 * the event to those listeners. A validation failure surfaces as a FieldValidationException, which
 * resets okPressed and leaves the dialog open.
 */
package si.quasara.common.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.keyboard.TextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgPasswordField;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.MarginHungryPanel;

public class TextInputDialog extends MgDialog {

    /**
     * The component placed in the dialog. For the multi-line prompt this is the JScrollPane, not
     * the text area, so callers of getInputComponent must unwrap it.
     */
    private JComponent inputComponent;
    /**
     * True only after an OK action whose forwarded handling finished without an unchecked
     * exception; Cancel sets it false.
     */
    private boolean okPressed;
    private JOkCancel okCancel;

    private TextInputDialog(final JComponent owner, final String title, final String message, final JComponent inputComponent) {
        this(owner, title, message, inputComponent, inputComponent, false);
    }

    private TextInputDialog(final JComponent owner, final String title, final String message, final JComponent inputComponent, final boolean showNumericKeyboardInsteadOfTextKeyboard) {
        this(owner, title, message, inputComponent, inputComponent, showNumericKeyboardInsteadOfTextKeyboard);
    }

    /**
     * inputComponent is what gets laid out and targetComponent is what the on-screen keyboard
     * types into; they differ only when the field is wrapped, as with the scroll pane around the
     * text area.
     */
    private TextInputDialog(final JComponent owner, final String title, final String message, final JComponent inputComponent, final JComponent targetComponent, final boolean showNumericKeyboardInsteadOfTextKeyboard) {
        super(owner, title);
        this.inputComponent = inputComponent;

        final JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

        final JPanel panel2 = new JPanel(new BorderLayout(0, 5));
        panel2.add(inputComponent, BorderLayout.CENTER);
        // The keyboard is added only when a current workstation exists and has the on-screen
        // keyboard enabled; otherwise the panel holds just the field.
        if (Workstation.currentWorkstation() != null && Workstation.currentWorkstation().isOnscreenKeyboardEnabled()) {
            if (showNumericKeyboardInsteadOfTextKeyboard) {
                panel2.add(new NumPadPanel(targetComponent), BorderLayout.SOUTH);
            } else {
                panel2.add(TextInputKeyboard.create(targetComponent), BorderLayout.SOUTH);
            }
        }
        // A null or whitespace-only message adds no label, so the field sits at the top of the
        // dialog.
        if (message != null && message.trim().length() > 0) {
            panel.add(new MultiLineLabelPanel(message), BorderLayout.NORTH);
        }
        panel.add(new MarginHungryPanel(panel2), BorderLayout.CENTER);

        okCancel = new JOkCancel();
        final JPanel panel3 = new JPanel(new BorderLayout());
        panel3.add(okCancel, BorderLayout.EAST);
        panel.add(panel3, BorderLayout.SOUTH);

        setContentPane(panel);

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Set before forwarding, so the value is already in place while the listeners run;
                // only the exact command string "OK" counts as confirmation.
                okPressed = "OK".equals(e.getActionCommand());
                try {
                    ForwardingActionListener.forwardActionEvent(TextInputDialog.this, e, true);
                } catch (RuntimeException ex) {
                    okPressed = false;
                    throw ex;
                }
            }
        });
    }

    public boolean isOkPressed() {
        return this.okPressed;
    }

    public void doOkClick() {
        this.okCancel.doOkClick();
    }

    public JComponent getInputComponent() {
        return this.inputComponent;
    }

    @Override
    public void setVisible(final boolean visible) {
        // Packing and centring on the owner happen on every show, so the size fits the content
        // including any keyboard panel.
        if (visible) {
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    /**
     * Listeners added here receive the OK/Cancel events forwarded by the constructor's handler;
     * the helpers cast getSource to TextInputDialog, so they depend on the dialog being the
     * forwarded source.
     */
    public void addActionListener(final ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(final ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public static String showTextInputDialog(final JComponent owner, final String title, final String message, final String text) {
        return showTextInputDialog(owner, title, message, text, null);
    }

    public static String showTextInputDialog(final JComponent owner, final String title, final String message, final String text, final Validator<String> validator) {
        final TextInputDialog dialog = createTextInputDialog(owner, title, message, text, validator);
        dialog.setVisible(true);
        // The cast holds because this path and showDigitInputDialog both build the dialog around
        // an MgTextField in createTextInputDialog.
        final MgTextField inputField = (MgTextField) dialog.getInputComponent();
        return dialog.isOkPressed() ? inputField.getText() : null;
    }

    public static String showDigitInputDialog(final JComponent owner, final String title, final String message, final String text, final Validator<String> validator) {
        final TextInputDialog dialog = createTextInputDialog(owner, title, message, text, validator, true);
        dialog.setVisible(true);
        final MgTextField inputField = (MgTextField) dialog.getInputComponent();
        return dialog.isOkPressed() ? inputField.getText() : null;
    }

    public static TextInputDialog createTextInputDialog(final JComponent owner, final String title, final String message, final String text, final Validator<String> validator) {
        return createTextInputDialog(owner, title, message, text, validator, false);
    }

    /**
     * Returns the dialog without showing it, so callers can adjust it before setVisible. The
     * numeric variant uses a 10-column field with the number pad, and the text variant uses 30
     * columns with the text keyboard.
     */
    public static TextInputDialog createTextInputDialog(final JComponent owner, final String title, final String message, final String text, final Validator<String> validator, final boolean showNumericKeyboardInsteadOfTextKeyboard) {

        final MgTextField field = new MgTextField();
        field.setColumns(showNumericKeyboardInsteadOfTextKeyboard ? 10 : 30);
        // When opened from an MgTextField, the prompt inherits its max length, so the typed value
        // fits the owner.
        if (owner instanceof MgTextField) {
            final MgTextField ownerField = (MgTextField) owner;
            field.setMaxLength(ownerField.getMaxLength());
        }
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);

        final TextInputDialog dialog = new TextInputDialog(owner, title, message, field, showNumericKeyboardInsteadOfTextKeyboard);

        dialog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final TextInputDialog dialog = (TextInputDialog) e.getSource();
                // Cancel and other commands skip validation and dispose at once; OK validates only
                // when a validator was given.
                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        final String value = field.getText();
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        // The validator's failure is rethrown as FieldValidationException,
                        // carrying its message and the field, and throwing it skips the dispose
                        // below.
                        throw new FieldValidationException(ex.getLocalizedMessage(), field);
                    }
                }
                dialog.dispose();
            }
        });

        final MgTextField inputField = (MgTextField) dialog.getInputComponent();
        // The pre-filled text is selected so that typing replaces it.
        inputField.setText(text);
        inputField.selectAll();

        return dialog;
    }

    public static String showPasswordInputDialog(final JComponent owner, final String title, final String message, final String text) {
        return showPasswordInputDialog(owner, title, message, text, null);
    }

    public static String showPasswordInputDialog(final JComponent owner, final String title, final String message, final String text, final Validator<String> validator) {

        final MgPasswordField field = new MgPasswordField();
        field.setColumns(30);
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);

        final TextInputDialog dialog = new TextInputDialog(owner, title, message, field);

        dialog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final TextInputDialog dialog = (TextInputDialog) e.getSource();
                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        // The password char array is turned into a String, both for the validator
                        // and for the returned value.
                        final String value = new String(field.getPassword());
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        throw new FieldValidationException(ex.getLocalizedMessage(), field);
                    }
                }
                dialog.dispose();
            }
        });

        final MgPasswordField inputField = (MgPasswordField) dialog.getInputComponent();
        inputField.setText(text);
        inputField.selectAll();

        dialog.setVisible(true);
        return dialog.isOkPressed() ? new String(inputField.getPassword()) : null;
    }

    public static String showMultiLineTextInputDialog(final JComponent owner, final String title, final String message, final String text) {
        return showMultiLineTextInputDialog(owner, title, message, text, null);
    }

    public static String showMultiLineTextInputDialog(final JComponent owner, final String title, final String message, final String text, final Validator<String> validator) {

        final MgTextArea field = new MgTextArea();
        field.setRows(3);
        field.setColumns(50);
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);

        final JScrollPane scrollPane = new JScrollPane(field);
        // The scroll pane is laid out while the keyboard targets the text area inside it; the
        // read-back below unwraps the viewport's view to reach that same area.
        final TextInputDialog dialog = new TextInputDialog(owner, title, message, scrollPane, field, false);

        dialog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final TextInputDialog dialog = (TextInputDialog) e.getSource();
                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        final String value = field.getText();
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        throw new FieldValidationException(ex.getLocalizedMessage(), field);
                    }
                }
                dialog.dispose();
            }
        });

        final MgTextArea inputField = (MgTextArea) ((JScrollPane)dialog.getInputComponent()).getViewport().getView();
        inputField.setText(text);
        inputField.selectAll();

        dialog.setVisible(true);
        return dialog.isOkPressed() ? inputField.getText() : null;
    }
}
