/*
 * Describes a numeric keypad as two static tables, row weights and key definitions, and hands both
 * with an optional target component to the KeyPanel superclass.
 */
package si.quasara.common.gui.keyboard;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class PartialNumPadPanel extends KeyPanel {

    private static final double[][] LAYOUT = {
        {1, 1, 1},
        {1, 1, 1},
        {1, 1, 1},
        {1, 1, 1},};

    /**
     * Each entry pairs a numpad key code with the character or label it stands for; the decimal
     * key types a comma.
     */
    private static final KeyInfo[][] KEY_INFOS = {
        {KeyInfo.create(KeyEvent.VK_NUMPAD1, '1'), KeyInfo.create(KeyEvent.VK_NUMPAD2, '2'), KeyInfo.create(KeyEvent.VK_NUMPAD3, '3')},
        {KeyInfo.create(KeyEvent.VK_NUMPAD4, '4'), KeyInfo.create(KeyEvent.VK_NUMPAD5, '5'), KeyInfo.create(KeyEvent.VK_NUMPAD6, '6')},
        {KeyInfo.create(KeyEvent.VK_NUMPAD7, '7'), KeyInfo.create(KeyEvent.VK_NUMPAD8, '8'), KeyInfo.create(KeyEvent.VK_NUMPAD9, '9')},
        {KeyInfo.create(KeyEvent.VK_NUMPAD0, '0'), KeyInfo.create(KeyEvent.VK_DECIMAL, ','), KeyInfo.create(KeyEvent.VK_DELETE, "DEL"), null},};

    public PartialNumPadPanel() {
        // The target stays null here; NumPadTextInputKeyboard sets it later through
        // setTargetComponent.
        this(null);
    }

    public PartialNumPadPanel(JComponent targetComponent) {
        super(LAYOUT, KEY_INFOS, targetComponent);
    }
}
