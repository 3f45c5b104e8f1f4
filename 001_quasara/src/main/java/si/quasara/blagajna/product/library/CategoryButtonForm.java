/*
 * Form panel that collects a button caption and a color for a catalog category and reports which
 * button closed it. Both buttons route through close, which records the command as the response
 * and then sends an ActionEvent carrying it to every ActionListener added through
 * addActionListener. Callers read getText, getButtonColor and getResponse once that event arrives;
 * before any button is pressed the response is null.
 */
package si.quasara.blagajna.product.library;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.gui.selectors.JColorField;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Asks for the button text and color of a new catalog category. OK and Cancel both fire an
 * action; getResponse tells which one closed the form.
 */
public class CategoryButtonForm extends JPanel {
    private JPanel mainPanel;
    private MgTextField textField;
    private JColorField colorField;
    private MgButton okButton;
    private MgButton cancelButton;
    /**
     * Holds OK or Cancel after a button press, and each later press overwrites it; it is null
     * until the first press.
     */
    private String response;

    public CategoryButtonForm() {
        super(new BorderLayout());
        // The layout has to exist before mainPanel is added and before listeners are attached to
        // okButton and cancelButton.
        $$$setupUI$$$();
        add(mainPanel);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close("OK");
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close("Cancel");
            }
        });
    }

    /**
     * The category name, which also starts as the button text.
     */
    @Override
    public void setName(String name) {
        // textField is null until the constructor builds the layout, so a call before that only
        // sets the component name; a later call also replaces whatever caption the user has typed.
        super.setName(name);
        if (textField != null) {
            textField.setText(name);
        }
    }

    public String getText() {
        return textField.getText();
    }

    /**
     * Returns the color field's current value as the button color.
     */
    public Color getButtonColor() {
        return colorField.getBoundPropertyValue();
    }

    public String getResponse() {
        return response;
    }

    /**
     * Listeners go into the list inherited from JComponent, which close reads back; a listener
     * added twice is stored twice and so notified twice.
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    private void close(String command) {
        // The response is set before notifying, so a listener can already read it through
        // getResponse as well as from the event's command.
        response = command;
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns with a 10-pixel margin: the caption row, the color row, and a
        // buttons row that spans both columns and is anchored to the right.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel textLabel = new MgLabel();
        textLabel.setText("Button text:");
        textLabel.setZz_i18n("CategoryButtonForm.TextLabel");
        mainPanel.add(textLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        textField = new MgTextField();
        // Only the caption field wants to grow; it prefers a width of 150 pixels.
        mainPanel.add(textField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel colorLabel = new MgLabel();
        colorLabel.setText("Button color:");
        colorLabel.setZz_i18n("CategoryButtonForm.ColorLabel");
        mainPanel.add(colorLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        colorField = new JColorField();
        mainPanel.add(colorField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonsPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new MgButton();
        okButton.setText("OK");
        buttonsPanel.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setText("Cancel");
        buttonsPanel.add(cancelButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        textLabel.setLabelFor(textField);
        colorLabel.setLabelFor(colorField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
