/*
 * Puts a letter keyboard, stripped of its own border, next to a numeric keypad inside one
 * transparent panel with a titled border. setTargetComponent gives both the same editor component,
 * so keys from either side reach it.
 */
package si.quasara.common.gui.keyboard;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import si.quasara.blagajna.common.Application;

public class NumPadTextInputKeyboard extends JPanel {

    private final TextInputKeyboard textInputKeyboard;
    private final PartialNumPadPanel numPadKeyboard;

    public NumPadTextInputKeyboard() {
        setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
        setBorder(BorderFactory.createTitledBorder(""));
        setOpaque(false);
        textInputKeyboard = new TextInputKeyboard();
        textInputKeyboard.hideBorder();
        textInputKeyboard.setVisible(true);
        add(textInputKeyboard);
        numPadKeyboard = new PartialNumPadPanel();
        add(numPadKeyboard);
        // While the application runs, the panel starts hidden and its owner has to make it
        // visible.
        if (Application.isRunning()) {
            setVisible(false);
        }
    }

    public void setTargetComponent(Component editorComponent) {
        textInputKeyboard.setTargetComponent(editorComponent);
        numPadKeyboard.setTargetComponent(editorComponent);
    }
}
