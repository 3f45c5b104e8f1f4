/*
 * Lets users hide and show single fields of a Swing form through a popup submenu, and remembers
 * each choice per organisation unit and form in FormFieldVisibility records. getInstance attaches
 * one customizer to a form as a client property. Its constructor loads the stored records into a
 * map keyed by field name. Each registerField call adds a check box item to a submenu built on
 * first use, applies the stored or default visibility to the field's components, and saves a
 * record when none exists or the value changes. Toggling the item runs the same visibility and
 * save path, and isFieldVisible reads the cached map.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.FormFieldVisibility;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgCheckBoxMenuItem;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class FormCustomizer {

    public static final Logger LOG = Logger.getLogger(FormCustomizer.class);
    private JMenu menu;
    private JComponent form;
    private String formName;
    /**
     * Cache of stored records keyed by field name; setFieldVisible adds and updates entries here,
     * so it mirrors what was saved.
     */
    private Map<String, FormFieldVisibility> fieldVisibilityMap = new HashMap<>();
    /**
     * Maps every registered component, including the appended label and scroll pane, back to its
     * field name; registerField also uses it to check whether a field is already registered.
     */
    private Map<JComponent, String> componentToFieldNameMap = new HashMap<>();

    /**
     * Uses the form's class name as the form key, so all instances of one form class share the
     * same stored settings.
     */
    private FormCustomizer(JComponent form) {
        this(form, form.getClass().getName());
    }

    private FormCustomizer(JComponent form, String formName) {
        this.form = form;
        this.formName = formName;
        // The query runs during construction, so creating a customizer needs a current
        // organisation unit and a working database.
        List<FormFieldVisibility> list = getFormFieldVisibilities(formName);
        for (FormFieldVisibility formFieldVisibility: list) {
            fieldVisibilityMap.put(formFieldVisibility.getField(), formFieldVisibility);
        }
    }

    /**
     * Loads the records for one form within the current organisation unit; the list is fully read
     * before the session closes in finally.
     */
    private static List<FormFieldVisibility> getFormFieldVisibilities(String formName) {
        Session session = HibernateUtils.createSession();
        try {
            Query query = session.createQuery("FROM FormFieldVisibility ffv " +
                    "WHERE ffv.id.organizationUnitId=:orgUnitId " +
                    "AND ffv.id.form=:form")
                    .setParameter("orgUnitId",
                            Party.currentOrganizationUnit().getId())
                    .setParameter("form", formName);
            return query.list();
        } finally {
            session.close();
        }
    }

    /**
     * A field registered this way is visible when nothing is stored for it yet.
     */
    public void registerField(final String fieldName, JComponent... components) {
        registerField(fieldName, true, components);
    }

    /**
     * The first component must have a label whose labelFor points to it. The label and the first
     * component's scroll pane are appended so that they are hidden along with the field. The
     * scroll pane may be null, which setFieldVisible skips.
     */
    public void registerField(final String fieldName, boolean visibleByDefault, JComponent... components) {
        // The label supplies the menu item's text, so a first component without a labelFor label
        // aborts registration.
        JLabel label = MgWidgetUtils.getLabel(components[0]);
        if (label == null) {
            throw new IllegalArgumentException("The first component should have a label assigned (the label " +
                    "should have labelFor set to that component!");
        }
        // Two extra slots hold the label and the scroll pane. For example, [textArea] becomes
        // [textArea, label, scrollPane], so hiding the field also hides its caption and its scroll
        // frame.
        JComponent[] array = new JComponent[components.length + 2];
        System.arraycopy(components, 0, array, 0, components.length);
        array[array.length - 2] = label;
        array[array.length - 1] = MgWidgetUtils.getScrollPane(components[0]);
        registerField(fieldName, visibleByDefault, label, array);
    }

    public void registerField(final String fieldName, JLabel label, JComponent... components) {
        registerField(fieldName, true, label, components);
    }

    public void registerField(final String fieldName, boolean visibleByDefault, JLabel label, JComponent... components) {
        // A field name that is already registered is ignored, so repeated calls add no duplicate
        // menu item; after unregisterField the name can be registered again.
        if (componentToFieldNameMap.values().contains(fieldName)) {
            return;
        }
        final JCheckBoxMenuItem checkBoxMenuItem = new MgCheckBoxMenuItem(removeColon(label.getText()), true,
                Privilege.CUSTOMIZE_FORMS);
        // Tags the item with its field name so unregisterField can find it again.
        checkBoxMenuItem.putClientProperty("FilterCustomizer.FieldName", fieldName);
        checkBoxMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking the item applies the new check state to the components and persists it.
                setFieldVisible(fieldName, checkBoxMenuItem.isSelected(), components);
            }
        });
        // Keeps the menu item text in step with later changes to the label's text.
        label.addPropertyChangeListener("text", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                checkBoxMenuItem.setText(removeColon(
                        ((JLabel)evt.getSource()).getText()
                ));
            }
        });
        // The submenu is created on the first registration and attached to the form's popup menu.
        // An existing popup is reused behind a separator; otherwise a new popup is installed.
        if (menu == null) {
            menu = new MgMenu(I18n.widgetI18n("FilterCustomizer.CustomizeFormMenu", "Customize form",
                    "Allows you to select which fields are visible on this form and which are not."));
            JPopupMenu popupMenu = form.getComponentPopupMenu();
            if (popupMenu == null) {
                popupMenu = new JPopupMenu();
                form.setComponentPopupMenu(popupMenu);
            } else {
                popupMenu.add(new JSeparator());
            }
            popupMenu.add(menu);
            if (!User.currentUser().getInternalProperties().getBooleanProperty("ShowButtonIcons", true)) {
                User.currentUser().getInternalProperties().setProperty("ShowButtonIcons", true);
            }
        }
        menu.add(checkBoxMenuItem);
        FormFieldVisibility formFieldVisibility = fieldVisibilityMap.get(fieldName);
        // A stored value wins over the default. For example, stored visible=false with
        // visibleByDefault=true hides the field and unchecks the item, and setFieldVisible saves
        // nothing because the value is unchanged.
        boolean shouldBeVisible = formFieldVisibility == null ? visibleByDefault : formFieldVisibility.isVisible();
        checkBoxMenuItem.setSelected(shouldBeVisible);
        // With no stored record, this call also inserts one holding the default, so each
        // registered field gets a row.
        setFieldVisible(fieldName, shouldBeVisible, components);
        for (JComponent component: components) {
            componentToFieldNameMap.put(component, fieldName);
        }
    }

    /**
     * Removes the first menu item tagged with the name and drops all component mappings for it.
     * Component visibility and the cached and stored records are left as they are, so registering
     * the name again reuses the cached value.
     */
    public void unregisterField(String fieldName) {
        if (menu != null) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem menuItem = menu.getItem(i);
                if (fieldName.equals(menuItem.getClientProperty("FilterCustomizer.FieldName"))) {
                    menu.remove(menuItem);
                    break;
                }
            }
        }
        Iterator<Map.Entry<JComponent, String>> iterator = componentToFieldNameMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<JComponent, String> entry = iterator.next();
            if (entry.getValue().equals(fieldName)) {
                iterator.remove();
            }
        }
    }

    /**
     * Turns label text into menu text: null becomes "<no label>", whitespace is trimmed and one
     * trailing colon is dropped, so " Name: " gives "Name".
     */
    private static String removeColon(String text) {
        if (text == null) {
            text = "<no label>";
        }
        text = text.trim();
        return text.endsWith(":") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Null components are skipped. The record is written only when it is new or its value differs,
     * so repeated calls with the same value cost no database write.
     */
    private void setFieldVisible(String field, boolean visible, JComponent... components) {
        for (JComponent component: components) {
            if (component != null) {
                component.setVisible(visible);
            }
        }
        FormFieldVisibility formFieldVisibility = fieldVisibilityMap.get(field);
        if (formFieldVisibility == null) {
            formFieldVisibility = new FormFieldVisibility(
                    Party.currentOrganizationUnit().getId(),
                    formName, field, visible
            );
            fieldVisibilityMap.put(field, formFieldVisibility);
            save(formFieldVisibility);
        } else if (formFieldVisibility.isVisible() != visible) {
            formFieldVisibility.setVisible(visible);
            save(formFieldVisibility);
        }
    }

    /**
     * Each save uses its own session and transaction. A HibernateException rolls back and is
     * rethrown to the caller, and the session is closed in every case.
     */
    private void save(FormFieldVisibility formFieldVisibility) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                session.saveOrUpdate(formFieldVisibility);
                tx.commit();
            } catch (HibernateException ex) {
                tx.rollback();
                throw ex;
            }
        } finally {
            session.close();
        }
    }

    /**
     * Answers from the cached map; a component with no mapping, or a field with no record, counts
     * as visible.
     */
    public boolean isFieldVisible(JComponent component) {
        FormFieldVisibility visibility = fieldVisibilityMap.get(componentToFieldNameMap.get(component));
        return visibility == null || visibility.isVisible();
    }

    public static FormCustomizer getInstance(JComponent form) {
        return getInstance(form, null);
    }

    /**
     * Keeps one customizer per form, stored under the class object as client property key.
     * formName matters only on the first call; later calls return the existing instance whatever
     * name they pass.
     */
    public static FormCustomizer getInstance(JComponent form, String formName) {
        FormCustomizer formCustomizer = (FormCustomizer)form.getClientProperty(FormCustomizer.class);
        if (formCustomizer == null) {
            formCustomizer = formName == null ? new FormCustomizer(form) : new FormCustomizer(form, formName);
            form.putClientProperty(FormCustomizer.class, formCustomizer);
        }
        return formCustomizer;
    }

    /**
     * Queries the database on every call instead of using a customizer's cache; a missing record
     * means visible.
     */
    public static boolean isFieldVisible(String formName, String fieldName) {
        List<FormFieldVisibility> formFieldVisibilities = getFormFieldVisibilities(formName);
        FormFieldVisibility formFieldVisibility = find(formFieldVisibilities, fieldName);
        return formFieldVisibility == null || formFieldVisibility.isVisible();
    }

    /**
     * Linear scan that returns the first record with an equal field name, or null.
     */
    private static FormFieldVisibility find(List<FormFieldVisibility> formFieldVisibilities, String fieldName) {
        for (FormFieldVisibility formFieldVisibility: formFieldVisibilities) {
            if (formFieldVisibility.getField().equals(fieldName)) {
                return formFieldVisibility;
            }
        }
        return null;
    }

}
