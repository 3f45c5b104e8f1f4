/*
 * Text field that takes its value from the programmable keyboard reader, but only while it has
 * focus. Gaining focus registers a listener that writes each reported key into the field, and
 * losing focus unregisters it. Removal from the component hierarchy also unregisters it. setKey
 * and getKey simply pass through to the field text.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import si.quasara.blagajna.device.programmablekeyboard.ProgrammableKeyboardReader;
import si.quasara.blagajna.device.programmablekeyboard.ProgrammableKeyboardReaderListener;
import si.quasara.common.gui.mgwidget.MgTextField;

public class JProgrammableKeyField extends MgTextField {

    /**
     * One listener instance is reused for every add and remove, so removeListener always gets the
     * same object that focusGained registered.
     */
    private ProgrammableKeyboardReaderListener listener =
            new ProgrammableKeyboardReaderListener() {
                @Override
                public void keyPressed(String key) {
                    setText(key);
                }
            };

    public JProgrammableKeyField() {
        super();
        setColumns(4);
        addFocusListener(
                new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        ProgrammableKeyboardReader.getInstance().addListener(listener);
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        ProgrammableKeyboardReader.getInstance().removeListener(listener);
                    }
                }
        );
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Unregisters even when focus was never lost, so a field removed while focused stops
        // receiving keys.
        ProgrammableKeyboardReader.getInstance().removeListener(listener);
    }



    public void setKey(String key) {
        setText(key);
    }

    public String getKey() {
        return getText();
    }

}
