/*
 * Carries one Boolean, set in the constructor and returned unchanged by getData, as the payload of
 * a global event about button icon visibility.
 */
package si.quasara.blagajna.common.event;

import si.quasara.blagajna.common.GlobalEvent;

public class ButtonIconVisibilityChangedEvent implements GlobalEvent<Boolean> {
    private Boolean iconsVisible;

    public ButtonIconVisibilityChangedEvent(Boolean iconsVisible) {
        this.iconsVisible = iconsVisible;
    }

    @Override
    public Boolean getData() {
        return iconsVisible;
    }
}
