package si.quasara.common.data;

import java.awt.event.KeyEvent;
import java.io.Serializable;

/**
 * java.awt.event.KeyEvent is severely limited (serializable, but cannot be persisted to Hibernate,
 * unless one use ugly composite entity id's).
 *
 * You might say, we could make KeyEvent transient with custom java serialization for entities,
 * but then we still wouldn't have the required hash/equal methods. So here's a simple class
 * for persisting keys into hash maps, sorting etc.
 *
 */
public class ImmutableKeyEvent implements Serializable {
    private int eventId;
    private int modifiers;
    private int modifiersEx;
    private int keyCode;
    private int keyLocation;


    /**
     * Leaves every field at zero.
     */
    public ImmutableKeyEvent() { // required by reflective instantiation
    }

    public ImmutableKeyEvent(KeyEvent event) {
        // Keeps only these five values; events that differ only in source, time or key char become
        // equal.
        this(event.getID(), event.getModifiers(), event.getModifiersEx(), event.getKeyCode(), event.getKeyLocation());
    }

    public ImmutableKeyEvent(int id, int modifiers, int modifiersEx, int keyCode, int keyLocation) {
        this.eventId = id;
        this.modifiers = modifiers;
        this.modifiersEx = modifiersEx;
        this.keyCode = keyCode;
        this.keyLocation = keyLocation;
    }

    public int getEventId() {
        return eventId;
    }

    public int getModifiers() {
        return modifiers;
    }

    public int getModifiersEx() {
        return modifiersEx;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getKeyLocation() {
        return keyLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        ImmutableKeyEvent event = (ImmutableKeyEvent) o;

        if (eventId != event.eventId) return false;
        if (keyCode != event.keyCode) return false;
        if (keyLocation != event.keyLocation) return false;
        if (modifiers != event.modifiers) return false;
        if (modifiersEx != event.modifiersEx) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal events hash alike.
        int result = eventId;
        result = 29 * result + modifiers;
        result = 29 * result + modifiersEx;
        result = 29 * result + keyCode;
        result = 29 * result + keyLocation;
        return result;
    }

    @Override
    public String toString() {
        StringBuffer        sbuf = new StringBuffer();

        // The length is read after the modifier names are appended, so the separator is added only
        // when there are modifiers.
        sbuf.append(modifierKeyNames(getModifiersEx())).append(sbuf.length() > 0 ? " " : "");
        sbuf.append(KeyEvent.getKeyText(getKeyCode()));

        return sbuf.toString();
    }

    /**
     * Reports only Shift, Control and Alt, always in that order; other flags are ignored. For
     * example, SHIFT plus CTRL gives "Shift + Control + ".
     */
    private String modifierKeyNames(int flags) {
        StringBuffer sbuf = new StringBuffer();

        if (flags == 0)
            return sbuf.toString();

        if ((flags & KeyEvent.SHIFT_DOWN_MASK) != 0)
            sbuf.append("Shift + ");
        if ((flags & KeyEvent.CTRL_DOWN_MASK) != 0)
            sbuf.append("Control + ");
        if ((flags & KeyEvent.ALT_DOWN_MASK) != 0)
            sbuf.append("Alt + ");

        return sbuf.toString();
    }
}
