/*
 * Offers the constants of an enum class in a combo box, optionally after a leading null entry.
 * setEnumClass and setNullOptionVisible both rebuild the item list from the current enumClass and
 * nullOptionVisible. When a user property key is set, each selection is written to the current
 * user's internal properties, and the stored value is read back and selected when the key is
 * assigned. The restore acts on the items present at that moment, so the enum class should be set
 * before the key.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.Localized;

public class MgEnumComboBox<E extends Enum> extends MgComboBox {
    private Class<E> enumClass;
    private boolean nullOptionVisible;
    private String internalUserPropertiesKey;
    
    public MgEnumComboBox() {
        // Constants that are not Localized show their names.
        setRenderer(new MgListCellRenderer<Object>() {
            @Override
            public String getDisplayedText(Object value, int index) {
                // A null entry is shown as a single space instead of going to the default text
                // rendering.
                return value == null ? " " : super.getDisplayedText(value, index);
            }
        });
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events are stored, so the matching DESELECTED event of the old
                // item writes nothing.
                if (e.getStateChange() == ItemEvent.SELECTED && internalUserPropertiesKey != null) {
                    User.currentUser().getInternalProperties().setProperty(internalUserPropertiesKey, getSelectedItem());
                }
            }
        });
    }
    
    public void setEnumClass(Class<E> enumClass) {
        setEnumClass(enumClass, isNullOptionVisible()); // keep the current nullOptionVisible
    }
    
    public void setEnumClass(Class<E> enumClass, boolean isNullOptionVisible) {
        this.enumClass = enumClass;
        nullOptionVisible = isNullOptionVisible;
        updateOptions();
    }
    
    private void updateOptions() {
        // The list is rebuilt from scratch, so the null entry, when visible, is always first.
        removeAllItems();
        if (isNullOptionVisible()) {
            addItem(null);
        }
        if (enumClass != null) {
            addItems(getSortedEnumConstants());
        }
    }
    
    private List<E> getSortedEnumConstants() {
        List<E> list = Arrays.asList(enumClass.getEnumConstants());
        // Localized constants are ordered by their localized text with the default-locale
        // Collator. Other constants keep declaration order through Enum.compareTo: with constants
        // B, A declared in that order, the list stays B, A.
        Collections.sort(list, new Comparator<E>() {
            @Override
            public int compare(E o1, E o2) {
                if (o1 instanceof Localized) {
                    return Collator.getInstance().compare(((Localized)o1).toLocalizedString(),
                            ((Localized)o2).toLocalizedString());
                } else
                    return o1.compareTo(o2);
            }
        });
        return list;
    }
    
    public Class<E> getEnumClass() {
        return enumClass;
    }
    
    @Override
    public E getSelectedItem() {
        return (E)super.getSelectedItem();
    }
    
    public boolean isNullOptionVisible() {
        return nullOptionVisible;
    }
    
    public void setNullOptionVisible(boolean nullOptionVisible) {
        this.nullOptionVisible = nullOptionVisible;
        updateOptions();
    }
    
    public String getInternalUserPropertiesKey() {
        return internalUserPropertiesKey;
    }
    
    public void setInternalUserPropertiesKey(String internalUserPropertiesKey) {
        this.internalUserPropertiesKey = internalUserPropertiesKey;
        Enum storedItem = User.currentUser().getInternalProperties().getEnumProperty(internalUserPropertiesKey,
                Enum.class, null);
        if (storedItem != null) {
            setSelectedItem(storedItem, false);
        }
    }
}
