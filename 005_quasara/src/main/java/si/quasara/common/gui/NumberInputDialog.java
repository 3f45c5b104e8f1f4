package si.quasara.common.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.NetAndGrossWeightPanel;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.util.TouchScreenUtils;

/**
 * Dialog which prompt user to enter a number<NUMBER>.
 * </p>
 * It will open on top of the <code>owner</code> component.
 * </p>
 * Typicaly, user of this class need to listen for ActionEvents fired
 * from this dialog and validate user input data.
 *
 * @param <NUMBER>
 *
 * @see #isOkPressed()
 * @see #dispose()
 * @see si.quasara.common.gui.OkCancelDialog
 */
@SuppressWarnings("unchecked")
public class NumberInputDialog<NUMBER> extends MgDialog {

    /**
     * Kept so the static helpers can read the entered value back after the dialog closes.
     */
    private JComponent inputComponent;

    private boolean okPressed;


    /**
     * Constructs a new dialog.
     *
     * @param owner - the owner component
     * @param title - title of the dialog
     * @param inputComponent - input component for the user to enter a value
     */
    public NumberInputDialog(JComponent owner, String title, JComponent inputComponent) {
        // The visible input component also receives the on-screen keypad input.
        this(owner, title, inputComponent, inputComponent, true);
    }

    /**
     * Constructs a new dialog.
     *
     * @param owner - the owner component
     * @param title - title of the dialog
     * @param inputComponent - input component for the user to enter a value
     * @param cancellable - whether dialog can be cancelled with cancel button
     */
    public NumberInputDialog(JComponent owner, String title, JComponent inputComponent, boolean cancellable) {
        this(owner, title, inputComponent, inputComponent, cancellable);
    }

    /**
     * Constructs a new dialog.
     *
     * @param owner - the owner component
     * @param title - title of the dialog
     * @param inputComponent - a component which is visible in the dialog
     * @param targetComponent - the component which will receive virtual key touch events
     */
    public NumberInputDialog(JComponent owner, String title,
            JComponent inputComponent, JComponent targetComponent) {
        this(owner, title, inputComponent, targetComponent, true);
    }

    /**
     * Constructs a new dialog.
     *
     * @param owner - the owner component
     * @param title - title of the dialog
     * @param inputComponent - a component which is visible in the dialog
     * @param targetComponent - the component which will receive virtual key touch events
     * @param cancellable - whether dialog can be cancelled with cancel button
     */
    public NumberInputDialog(JComponent owner, String title,
            JComponent inputComponent, JComponent targetComponent,
            boolean cancellable) {
        super(owner, title);
        this.inputComponent = inputComponent;

        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        panel.add(inputComponent, BorderLayout.NORTH);

        // The keypad is added only when the workstation has the on-screen keyboard enabled and the
        // owner is decorated for touch. Otherwise the dialog holds just the input and the buttons.
        if (Workstation.currentWorkstation().isOnscreenKeyboardEnabled()) {
            if (TouchScreenUtils.isDecorated(owner)) {
                panel.add(new NumPadPanel(targetComponent), BorderLayout.CENTER);
            }
        }

        JOkCancel okCancel = new JOkCancel();
        okCancel.setFocusable(false);
        // With cancellable false the Cancel button is disabled, so OK is the only way to answer.
        okCancel.setCancelEnabled(cancellable);
        panel.add(okCancel, BorderLayout.SOUTH);
        this.setContentPane(panel);

        this.setResizable(false);

        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // okPressed is set before forwarding, so listeners and callers of isOkPressed()
                // see the button that produced this event.
                okPressed = "OK".equals(e.getActionCommand());
                try {
                    ForwardingActionListener.forwardActionEvent(NumberInputDialog.this, e, true);
                } catch (RuntimeException ex) {
                    okPressed = false;
                    throw ex;
                }
            }
        });
    }

    /**
     * Returns true if the OK button was pressed.
     */
    public boolean isOkPressed() {
        return okPressed;
    }

    /**
     * Returns the input component.
     */
    public JComponent getInputComponent() {
        return inputComponent;
    }

    /**
     * Shows/hides the dialog. If showing, also packs the dialog and centers it on it's owner.
     */
    public void setVisible(boolean visible) {
        // Packing happens on every show because the size depends on whether the keypad panel was
        // added. Centering comes after packing so it uses the final size.
        if (visible) {
            pack();
            setLocationRelativeTo(getOwner());
        }

        super.setVisible(visible);
    }

    /**
     * Adds an ActionListener for this dialog.
     *
     * @param actionListener the listener to add
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    /**
     * Removes an ActionListener for this dialog.
     *
     * @param actionListener the listener to remove
     */
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Listeners run in listenerList order. If one throws, the rest are not called.
     */
    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
     * Shows an integer input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param columns number of columns to scale input component to
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<Integer> showIntegerInputDialog(JComponent owner,
            String title, Integer value, int columns) {
        // A null validator means the OK value is accepted without any check.
        return showIntegerInputDialog(owner, title, value, columns, null);
    }

    /**
     * Shows an integer input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param columns number of columns to scale input component to
     * @param validator an user defined validator
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<Integer> showIntegerInputDialog(JComponent owner,
            String title, Integer value, int columns, final Validator<Integer> validator) {
        return showIntegerInputDialog(owner, title, value, columns, validator, true);
    }

    /**
     * Shows an integer input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param columns number of columns to scale input component to
     * @param validator an user defined validator
     * @param cancallable whether dialog can be cancelled
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<Integer> showIntegerInputDialog(JComponent owner,
            String title, Integer value, int columns, final Validator<Integer> validator,
            boolean cancallable) {
        // The field is created here and passed to the dialog, so the listener and the return value
        // both read the same instance.
        final MgIntegerField field = new MgIntegerField();
        field.setColumns(columns);
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);
        final NumberInputDialog<Integer> dialog = new NumberInputDialog<Integer>(owner, title, field, cancallable);
        dialog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Relies on the event source being the dialog this listener was added to.
                NumberInputDialog<Integer> dialog = (NumberInputDialog<Integer>)e.getSource();

                // Validation runs only for OK. Cancel, or a missing validator, goes straight to
                // dispose().
                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        Integer value = field.getValue();
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        // Throwing here skips dispose() below, so the dialog stays open while the
                        // user corrects the field.
                        throw new FieldValidationException(ex.getLocalizedMessage(), field);
                    }
                }

                dialog.dispose();
            }
        });

        MgIntegerField inputField = (MgIntegerField)dialog.getInputComponent();
        inputField.setValue(value);
        dialog.setVisible(true);

        // A null result means cancelled. An answer object means OK, and the value inside it may
        // itself be null when the field was left empty.
        return dialog.isOkPressed() ? new InputDialogAnswer<Integer>(inputField.getValue()) : null;
    }

    /**
     * Shows a number input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param metric metric to depict net weight panel with
     * @param packagingWeight packaging weight
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<BigDecimal> showWeightInputDialog(JComponent owner,
            String title, BigDecimal value, Metric metric, BigDecimal packagingWeight) {
        return showWeightInputDialog(owner, title, value, metric, packagingWeight, null);
    }

    /**
     * Shows a number input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param metric metric to depict net weight panel with
     * @param packagingWeight packaging weight
     * @param validator an user defined validator
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<BigDecimal> showWeightInputDialog(JComponent owner,
            String title, BigDecimal value, Metric metric, BigDecimal packagingWeight,
            final Validator<BigDecimal> validator) {
        // Only the net weight is seeded, validated and returned. The gross weight field is part of
        // the panel shown to the user.
        final NetAndGrossWeightPanel panel = new NetAndGrossWeightPanel(metric, packagingWeight);
        panel.getNetWeightField().putClientProperty("NoInputDialogOnClick", Boolean.TRUE);
        panel.getGrossWeightField().putClientProperty("NoInputDialogOnClick", Boolean.TRUE);

        // A null cannot bind to a boolean, so this call resolves to the targetComponent
        // constructor with a null target.
        final NumberInputDialog<Integer> dialog = new NumberInputDialog<Integer>(owner, title, panel, null);
        dialog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NumberInputDialog<Integer> dialog = (NumberInputDialog<Integer>)e.getSource();

                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        BigDecimal value = panel.getNetWeightField().getValue();
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        throw new FieldValidationException(ex.getLocalizedMessage(),
                                panel.getNetWeightField());
                    }
                }

                dialog.dispose();
            }
        });

        // The start value goes into the net weight field only.
        panel.getNetWeightField().setValue(value);
        dialog.setVisible(true);

        // Returns the net weight, not the gross weight.
        return dialog.isOkPressed() ? new InputDialogAnswer<BigDecimal>(panel.getNetWeightField().getValue()) : null;
    }

    /**
     * Shows a decimal input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param columns number of columns to scale input component to
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<BigDecimal> showDecimalInputDialog(JComponent owner,
            String title, BigDecimal value, int columns) {
        return showDecimalInputDialog(owner, title, value, columns, null);
    }

    /**
     * Shows a decimal input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param columns number of columns to scale input component to
     * @param validator an user defined validator
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<BigDecimal> showDecimalInputDialog(JComponent owner,
            String title, BigDecimal value, int columns, final Validator<BigDecimal> validator) {
        final MgDecimalField field = new MgDecimalField();
        field.setColumns(columns);
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);
        final NumberInputDialog<BigDecimal> dialog = new NumberInputDialog<BigDecimal>(owner, title, field);
        dialog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NumberInputDialog<BigDecimal> dialog = (NumberInputDialog<BigDecimal>)e.getSource();

                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        BigDecimal value = field.getValue();
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        // A ValidationException may carry a corrected value. It is written into
                        // the field before rethrowing, so the user sees the corrected value while
                        // the dialog stays open.
                        final BigDecimal fixedValue = (BigDecimal)ex.getValidValue();
                        if (fixedValue != null) {
                            field.setValue(fixedValue);
                        }

                        throw new FieldValidationException(ex.getLocalizedMessage(), field);
                    }
                }

                // Reached only when the value passed validation or Cancel was pressed.
                dialog.dispose();
            }
        });

        MgDecimalField inputField = (MgDecimalField)dialog.getInputComponent();
        inputField.setValue(value);
        dialog.setVisible(true);

        return dialog.isOkPressed() ? new InputDialogAnswer<BigDecimal>(inputField.getValue()) : null;
    }

    /**
     * Shows a discount input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<Discount> showDiscountInputDialog(
            JComponent owner, String title, Discount value) {
        return showDiscountInputDialog(owner, title, value, null);
    }

    /**
     * Shows a discount input dialog with a proper validation.
     *
     * @param owner the owner component
     * @param title title of the input dialog
     * @param value start value
     * @param validator an user defined validator
     * @return an <code>InputDialogAnswer</code> instance with a user entered
     *         value or <code>null</code> if user cancelled the dialog
     */
    public static InputDialogAnswer<Discount> showDiscountInputDialog(
            JComponent owner, String title, Discount value,
            final Validator<Discount> validator) {

        // A discount is read and written through getDiscount()/setDiscount() rather than
        // getValue()/setValue().
        final JDiscountField field = new JDiscountField();
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);
        final NumberInputDialog<Discount> dialog = new NumberInputDialog<Discount>(owner, title, field);
        dialog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NumberInputDialog<Discount> dialog = (NumberInputDialog<Discount>)e.getSource();

                if ("OK".equals(e.getActionCommand()) && validator != null) {
                    try {
                        Discount value = field.getDiscount();
                        validator.validate(value);
                    } catch (ValidationException ex) {
                        throw new FieldValidationException(ex.getLocalizedMessage(), field);
                    }
                }

                dialog.dispose();
            }
        });

        JDiscountField inputField = (JDiscountField)dialog.getInputComponent();
        inputField.setDiscount(value);
        dialog.setVisible(true);

        // Null means cancelled, as in the other helpers.
        return dialog.isOkPressed() ? new InputDialogAnswer<Discount>(inputField.getDiscount()) : null;
    }
}
