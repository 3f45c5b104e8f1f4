/*
 * A table with an edit form whose Add action lets the user choose which concrete data class to
 * create. The subclass supplies the choices through getSupportedClassList. If there is one choice,
 * Add goes straight through. Otherwise a popup menu opens at the mouse pointer. The chosen class
 * is handed to the edit form through a decorator, so the form must implement PolymorphicEditForm.
 * The constructors only pass their arguments to the superclass.
 */
package si.quasara.blagajna.common.gui;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JPopupMenu;

import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.i18n.WidgetI18n;

public abstract class PolymorphicJTableAndEditForm<FORM extends AbstractEditForm<DATA>, DATA> extends JTableAndEditForm<FORM, DATA> {
    protected PolymorphicJTableAndEditForm(Class<FORM> formClass, Class<DATA> dataClass, List shortHandTableColumns) {
        super(formClass, dataClass, shortHandTableColumns);
    }

    protected PolymorphicJTableAndEditForm(String title, JSuperTable superTable) {
        super(title, superTable);
    }

    protected PolymorphicJTableAndEditForm(String title, JSuperTable superTable, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        super(title, superTable, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);
    }

    protected PolymorphicJTableAndEditForm(String title, JSuperTable superTable, JFilter filter) {
        super(title, superTable, filter);
    }

    protected PolymorphicJTableAndEditForm(String title, JSuperTable superTable, JFilter filter, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        super(title, superTable, filter, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);
    }

    protected PolymorphicJTableAndEditForm(String title, JSuperTable superTable, Collection<DATA> datas) {
        super(title, superTable, datas);
    }

    protected PolymorphicJTableAndEditForm(String title, JSuperTable superTable, Collection<DATA> datas, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        super(title, superTable, datas, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);
    }


    @Override
    public void handleAdd() {
        List<LocalizedClassWrapper> supportedClassList = getSupportedClassList();
        // With exactly one class no menu is needed. An empty list falls through to the popup
        // branch and shows a menu with no items.
        if (supportedClassList.size() == 1) {
            handleAdd(supportedClassList.get(0));
        } else {
            JPopupMenu popupMenu = new JPopupMenu();
            for (LocalizedClassWrapper item : supportedClassList) {
                MgMenuItem menuItem = new MgMenuItem(item.getI18n());
                popupMenu.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each listener captures its own loop item, so every menu entry adds an
                        // instance of its own class.
                        handleAdd(item);
                    }
                });
            }
            // The pointer location is in screen coordinates, but show expects coordinates relative
            // to this component. For example, a pointer at (500,300) over a component at (420,250)
            // puts the popup at (80,50).
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            popupMenu.show(this,mouseLocation.x-getLocationOnScreen().x,mouseLocation.y-getLocationOnScreen().y);
        }
    }

    private void handleAdd(LocalizedClassWrapper item) {
        final Class clazz = item.getClazz();

        // The superclass add path gets a decorator. When its decorateBeforeUpdateForm hook
        // receives the form, the decorator stamps the chosen class onto it.
        handleAdd(new EditFormDecoratorAdapter<FORM>() {
            @Override
            public void decorateBeforeUpdateForm(FORM abstractEditForm) {
                if (abstractEditForm instanceof PolymorphicEditForm) {
                    PolymorphicEditForm form = (PolymorphicEditForm)abstractEditForm;
                    form.setDataClass(clazz);
                } else {
                    // A form that does not implement PolymorphicEditForm cannot receive the class,
                    // so the add stops with IllegalStateException.
                    throw new IllegalStateException("Edit form is not polymorphic!");
                }
            }
        });
    }

    /**
     * Each entry pairs a class with its menu label. List order is menu order.
     */
    protected abstract List<LocalizedClassWrapper> getSupportedClassList();

    /**
     * Pairs a creatable data class with the localized text that names it in the Add menu.
     */
    public static class LocalizedClassWrapper {
        private Class clazz;
        private WidgetI18n i18n;

        public LocalizedClassWrapper(Class clazz, WidgetI18n i18n) {
            this.clazz = clazz;
            this.i18n = i18n;
        }

        public Class getClazz() {
            return clazz;
        }

        public WidgetI18n getI18n() {
            return i18n;
        }
    }
}
