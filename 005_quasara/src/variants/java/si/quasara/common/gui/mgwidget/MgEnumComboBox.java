/*
 * Drop-down that lists the constants of a chosen enum class, optionally preceded by a null entry,
 * shown through a localized renderer. Localized constants are sorted by the collator on their
 * localized text; others keep declaration order. When a user-properties key is set, every
 * selection is written to the current user's internal properties, and setting the key restores the
 * stored value.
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

@SuppressWarnings("unchecked")
public class MgEnumComboBox<E extends Enum> extends MgComboBox {
    private Class<E> enumClass;
    
    private boolean nullOptionVisible;
    
    private String internalUserPropertiesKey;

    public MgEnumComboBox() {
        // Calls the no-argument MgComboBox constructor, so GuiFieldListeners are notified here as
        // well.
        setRenderer(MgListCellRenderer.createLocalizedRenderer());
        
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events are persisted, so deselection never overwrites the stored
                // value.
                if (e.getStateChange() == ItemEvent.SELECTED
                        && internalUserPropertiesKey != null) {
                    User.currentUser().getInternalProperties()
                            .setProperty(internalUserPropertiesKey, getSelectedItem());
                }
            }
        });
    }
    
    public void setEnumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        updateOptions();
    }
    
    private void updateOptions() {
        // The list is rebuilt from scratch on each call, so setEnumClass and setNullOptionVisible
        // may be called in either order.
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
        Collections.sort(list, new Comparator<E>() {
            @Override
            public int compare(E o1, E o2) {
                // Localized constants are ordered by the locale collator on their localized
                // strings; otherwise Enum.compareTo applies, which follows declaration order.
                if (o1 instanceof Localized) {
                    return Collator.getInstance().compare(
                            ((Localized) o1).toLocalizedString(),
                            ((Localized) o2).toLocalizedString());                    
                } else {
                    return o1.compareTo(o2);
                }
            }
        });
        return list;
    }
    
    public Class<E> getEnumClass() {
        return enumClass;
    }
    
    @Override
    public E getSelectedItem() {
        return (E) super.getSelectedItem();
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

        {
            // The stored value is selected without being added, so setEnumClass should come first;
            // a value that is not among the options leaves the selection as it is.
            Enum storedItem = User.currentUser().getInternalProperties()
                    .getEnumProperty(internalUserPropertiesKey, Enum.class, null);
            if (storedItem != null) {
                setSelectedItem(storedItem, false);
            }
        }
    }           
}
