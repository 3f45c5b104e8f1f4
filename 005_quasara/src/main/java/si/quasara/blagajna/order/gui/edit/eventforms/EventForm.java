package si.quasara.blagajna.order.gui.edit.eventforms;

import java.awt.Component;

import si.quasara.blagajna.order.data.event.OrderHistoryEntry;

/**
 * Event form interface.
 */
public interface EventForm<EVENT extends OrderHistoryEntry> {

    /**
     * Update the internal components with properties from the given event.
     * @param event the event whose data is used to update the internal components.
     */
    void updateForm(EVENT event);

    /**
     * @return The main component of the form.
     */
    Component getComponent();

}
