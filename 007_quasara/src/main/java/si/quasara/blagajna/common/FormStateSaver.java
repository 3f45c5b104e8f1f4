/*
 * Keeps per-user state for the widgets inside one Swing form. It walks the form's component tree,
 * collects each SaveableComponent, and has each one load from or save into the current user's
 * internal properties. A flag limits loading to once per saver, while storing may repeat. Static
 * helpers turn enums, entities and id holders into string keys and values for those properties.
 */
package si.quasara.blagajna.common;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.data.HasId;

public class FormStateSaver {

	private final JPanel form;
	/**
	 * Set after the first load, so later loadFormState calls don't reapply stored values over
	 * later edits.
	 */
	private boolean stateLoaded = false;

	public FormStateSaver(JPanel form) {
		super();
		this.form = form;
	}

	/**
	 * Load user properties and notify saveable components.
	 */
	public void loadFormState() {
		if (stateLoaded) {
			return;
		}
		InternalUserProperties properties = User.currentUser().getInternalProperties();
		for (SaveableComponent component : getSaveableComponents()) {
			component.loadState(properties);
		}
		stateLoaded = true;
	}

	public void storeFormState() {
		for (SaveableComponent component : getSaveableComponents()) {
			InternalUserProperties properties = User.currentUser().getInternalProperties();
			component.saveState(properties);
		}
	}

	public List<SaveableComponent> getSaveableComponents() {
		List<SaveableComponent> components = new ArrayList<SaveableComponent>();
		addSaveableComponents(components, form);
		return components;
	}

	private void addSaveableComponents(List<SaveableComponent> components, Component component) {
		// A saveable component is taken whole and its children are not searched, so a saveable
		// nested inside another saveable is never collected.
		if (component instanceof SaveableComponent) {
			SaveableComponent saveableComponent = (SaveableComponent) component;
			components.add(saveableComponent);
		} else if (component instanceof Container) {
			Container container = (Container) component;
			for (Component child : container.getComponents()) {
				addSaveableComponents(components, child);
			}
		}
	}

	public static String getStorageKey(String prefix, Object o) {
		// Checks run enum, then Entity, then HasId, and the first match wins. For example, prefix
		// "col" with enum constant NAME gives "col.NAME". Other types and null give null.
		if (o instanceof Enum) {
			Enum enumValue = (Enum) o;
			return prefix + "." + enumValue.name();
		} else if (o instanceof Entity) {
			Entity entity = (Entity) o;
			return prefix + "." + entity.getId();
		} else if (o instanceof HasId) {
			HasId hasId = (HasId) o;
			return prefix + "." + hasId.getId();
		} else {
			return null;
		}
	}

	public static String getStorageValue(Object o) {
		if (o instanceof Enum) {
			Enum enumValue = (Enum) o;
			return enumValue.name();
		} else if (o instanceof Entity) {
			Entity entity = (Entity) o;
			return String.valueOf(entity.getId());
		} else if (o instanceof HasId) {
			HasId hasId = (HasId) o;
			return String.valueOf(hasId.getId());
		} else {
			return null;
		}
	}
}
