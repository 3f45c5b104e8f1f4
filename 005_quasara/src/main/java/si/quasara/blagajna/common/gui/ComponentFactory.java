/*
 * Contract for creating a new component of one fixed component type.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Component;

public interface ComponentFactory<COMPONENT extends Component> {

    COMPONENT createComponent();
}
