/*
 * Lets a user show or hide individual fields of a form through a "Customize form" submenu in the
 * form's popup menu, storing each choice per organization unit and form name as
 * FormFieldVisibility rows through Hibernate. One instance is attached to each form as a client
 * property and obtained with getInstance; its constructor loads the saved visibilities into a map
 * keyed by field name. registerField creates a check box menu item for each field, applies the
 * stored or default visibility and writes any change to the database at once. The static
 * isFieldVisible reads a stored setting without a form instance.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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

import si.quasara.blagajna.common.GlobalEvents;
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
	 * Cache of stored rows keyed by field name; setFieldVisible keeps it in step with the
	 * database.
	 */
	private Map<String, FormFieldVisibility> fieldVisibilityMap = new HashMap<String, FormFieldVisibility>();
	/**
	 * Maps each registered component to its field name; its values also serve as the set of
	 * registered fields used to reject duplicate registrations.
	 */
	private Map<JComponent, String> componentToFieldNameMap = new HashMap<JComponent, String>();

	private FormCustomizer(JComponent form) {
		// Without an explicit name, the form's class name identifies it in the database, so every
		// instance of one form class shares the same settings.
		this(form, form.getClass().getName());
	}

	private FormCustomizer(JComponent form, String formName) {
		this.form = form;
		this.formName = formName;
		List<FormFieldVisibility> list = getFormFieldVisibilities(formName);
		for (FormFieldVisibility formFieldVisibility : list) {
			fieldVisibilityMap.put(formFieldVisibility.getField(), formFieldVisibility);
		}
	}

	private static List<FormFieldVisibility> getFormFieldVisibilities(String formName) {
		Session session = HibernateUtils.createSession();
		try {
			// Filtering by the current organization unit scopes the settings to each unit and form
			// name.
			Query query = session.createQuery("FROM FormFieldVisibility ffv WHERE ffv.id.organizationUnitId=:orgUnitId AND ffv.id.form=:form")
					.setParameter("orgUnitId", Party.currentOrganizationUnit().getId()).setParameter("form", formName);
			// The returned entities are detached once the session closes in the finally block;
			// later changes are written back through save with saveOrUpdate.
			return query.list();
		} finally {
			session.close();
		}
	}

	public void registerField(final String fieldName, JComponent... components) {
		registerField(fieldName, true, components);
	}

	public void registerField(final String fieldName, boolean visibleByDefault, JComponent... components) {
		// Only the first component's label is used, and MgWidgetUtils.getLabel must find it,
		// otherwise an IllegalArgumentException is thrown. An empty components array fails here
		// with an ArrayIndexOutOfBoundsException.
		JLabel label = MgWidgetUtils.getLabel(components[0]);
		if (label == null) {
			throw new IllegalArgumentException("The first component should have a label assigned (the label should have labelFor set to that "
					+ "component!");
		}
		// Two extra slots hold the label and the scroll pane: for two components the array has
		// length 4.
		JComponent[] array = new JComponent[components.length + 2];
		System.arraycopy(components, 0, array, 0, components.length);
		// The label and the first component's scroll pane are appended so they are hidden along
		// with the field. The scroll pane may be null, and setFieldVisible skips nulls.
		array[array.length - 2] = label;
		array[array.length - 1] = MgWidgetUtils.getScrollPane(components[0]);
		registerField(fieldName, visibleByDefault, label, array);
	}

	public void registerField(String fieldName, JLabel label, final JComponent... components) {
		registerField(fieldName, true, label, components);
	}

	/**
	 * Register field with a label.
	 * 
	 * @param fieldName
	 *            name of the field
	 * @param visibleByDefault
	 *            flag indicating if the field is by default visible (when set
	 *            invisible by user, the default visibility is ignored)
	 * @param label
	 *            label to activate/deactivate by
	 * @param components
	 *            components to toggle visibility of
	 */
	public void registerField(final String fieldName, boolean visibleByDefault, JLabel label, final JComponent... components) {
		// A field name that is already registered makes the call do nothing, so the first
		// registration's label, components and default win. A field registered with no components
		// never enters the map, so it can be registered again.
		if (componentToFieldNameMap.values().contains(fieldName)) {
			return;
		}
		// The item starts selected and is governed by the CUSTOMIZE_FORMS privilege; the field
		// name is stored as a client property so unregisterField can find the item.
		final JCheckBoxMenuItem checkBoxMenuItem = new MgCheckBoxMenuItem(removeColon(label.getText()), true, Privilege.CUSTOMIZE_FORMS);
		checkBoxMenuItem.putClientProperty("FormCustomizer.FieldName", fieldName);
		checkBoxMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setFieldVisible(fieldName, checkBoxMenuItem.isSelected(), components);
			}
		});
		// Keeps the menu text in step when the label's text changes later.
		label.addPropertyChangeListener("text", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				checkBoxMenuItem.setText(removeColon(((JLabel) evt.getSource()).getText()));
			}
		});
		// The submenu and the "Show icons" toggle are created only once, with the first registered
		// field; an existing popup menu gets a separator before them.
		if (menu == null) {
			menu = new MgMenu(I18n.widgetI18n("FormCustomizer.CustomizeFormMenu", "Customize form",
					"Allows you to select which fields are visible on this form and which are not."));
			JPopupMenu popupMenu = form.getComponentPopupMenu();
			if (popupMenu == null) {
				popupMenu = new JPopupMenu();
				form.setComponentPopupMenu(popupMenu);
			} else {
				popupMenu.add(new JSeparator());
			}
			popupMenu.add(menu);
			final MgCheckBoxMenuItem toggleIconsMenuItem = new MgCheckBoxMenuItem(I18n.i18n("FormCustomizer.ShowIcons.Text", "Show icons"), null);
			// The icon setting is a per-user property that defaults to true; changes are announced
			// through GlobalEvents.
			toggleIconsMenuItem.setSelected(User.currentUser().getInternalProperties().getBooleanProperty("ShowButtonIcons", true));
			toggleIconsMenuItem.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					boolean iconsVisible = (e.getStateChange() == ItemEvent.SELECTED);
					User.currentUser().getInternalProperties().setProperty("ShowButtonIcons", iconsVisible);
					GlobalEvents.fire("ButtonIconVisibilityChanged");
				}
			});
			popupMenu.add(toggleIconsMenuItem);
		}
		menu.add(checkBoxMenuItem);
		FormFieldVisibility formFieldVisibility = fieldVisibilityMap.get(fieldName);
		// A stored row overrides visibleByDefault: a field registered with visibleByDefault false
		// but stored as visible is shown.
		boolean shouldBeVisible = formFieldVisibility == null ? visibleByDefault : formFieldVisibility.isVisible();
		checkBoxMenuItem.setSelected(shouldBeVisible);
		// When no row exists yet, this call also inserts one holding the default, so the stored
		// value governs from then on even if the default in code changes.
		setFieldVisible(fieldName, shouldBeVisible, components);
		for (JComponent component : components) {
			componentToFieldNameMap.put(component, fieldName);
		}
	}

	/**
	 * Removes only the menu item and the component mappings; the stored row and the components'
	 * current visibility stay as they are.
	 */
	public void unregisterField(String fieldName) {
		if (menu != null) {
			for (int i = 0; i < menu.getItemCount(); i++) {
				JMenuItem menuItem = menu.getItem(i);
				if (fieldName.equals(menuItem.getClientProperty("FormCustomizer.FieldName"))) {
					menu.remove(menuItem);
					// Only the first matching item is removed.
					break;
				}
			}
		}
		// An explicit iterator is used so entries can be removed while iterating.
		for (Iterator<Map.Entry<JComponent, String>> iterator = componentToFieldNameMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<JComponent, String> entry = iterator.next();
			if (entry.getValue().equals(fieldName)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Null text becomes a placeholder; surrounding spaces and one trailing colon are removed, so "
	 * Name: " becomes "Name".
	 */
	private static String removeColon(String s) {
		if (s == null) {
			s = "<no label>";
		}
		s = s.trim();
		return s.endsWith(":") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Null entries, such as a missing scroll pane, are skipped.
	 */
	private void setFieldVisible(String field, boolean visible, JComponent... components) {
		for (JComponent component : components) {
			if (component != null) {
				component.setVisible(visible);
			}
		}
		// Saves only for a new row or an actual change, so toggling to the value already stored
		// causes no database write.
		FormFieldVisibility formFieldVisibility = fieldVisibilityMap.get(field);
		if (formFieldVisibility == null) {
			formFieldVisibility = new FormFieldVisibility(Party.currentOrganizationUnit().getId(), formName, field, visible);
			fieldVisibilityMap.put(field, formFieldVisibility);
			save(formFieldVisibility);
		} else if (formFieldVisibility.isVisible() != visible) {
			formFieldVisibility.setVisible(visible);
			save(formFieldVisibility);
		}
	}

	/**
	 * Each save uses its own short session and transaction. On a Hibernate failure it rolls back
	 * and rethrows, but the in-memory map already holds the new value.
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
	 * For an unregistered component the field name is null, the lookup finds nothing, and the
	 * component counts as visible.
	 */
	public boolean isFieldVisible(JComponent component) {
		FormFieldVisibility visibility = fieldVisibilityMap.get(componentToFieldNameMap.get(component));
		return visibility == null || visibility.isVisible();
	}

	public static FormCustomizer getInstance(JComponent form) {
		return getInstance(form, null);
	}

	public static FormCustomizer getInstance(JComponent form, String formName) {
		// The instance is cached on the form under the FormCustomizer class key, so only the first
		// call's formName takes effect.
		FormCustomizer formCustomizer = (FormCustomizer) form.getClientProperty(FormCustomizer.class);
		if (formCustomizer == null) {
			formCustomizer = formName == null ? new FormCustomizer(form) : new FormCustomizer(form, formName);
			form.putClientProperty(FormCustomizer.class, formCustomizer);
		}
		return formCustomizer;
	}

	/**
	 * Queries the database on every call instead of using a cache; a field with no stored row
	 * counts as visible.
	 */
	public static boolean isFieldVisible(String formName, String fieldName) {
		List<FormFieldVisibility> formFieldVisibilities = getFormFieldVisibilities(formName);
		FormFieldVisibility formFieldVisibility = find(formFieldVisibilities, fieldName);
		// tuki je pomembno, kaj je default
		return formFieldVisibility == null || formFieldVisibility.isVisible();
	}

	private static FormFieldVisibility find(List<FormFieldVisibility> formFieldVisibilities, String fieldName) {
		// Linear scan by field name; returns null when no row matches.
		for (FormFieldVisibility formFieldVisibility : formFieldVisibilities) {
			if (formFieldVisibility.getField().equals(fieldName)) {
				return formFieldVisibility;
			}
		}
		return null;
	}
}
