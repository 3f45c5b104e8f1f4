/*
 * Saves and restores a report form's per-user component state. The form's component tree is walked
 * depth-first to collect each SaveableComponent, without searching inside them. Each collected
 * component then reads from or writes to the current user's InternalUserProperties. Loading runs
 * at most once per instance, while storing may run any number of times. The static helpers turn an
 * enum, Entity or HasId into a storage key or value through its name or id, and return null for
 * anything else.
 */
package si.quasara.blagajna.common;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.report.ReportForm;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.data.HasId;

public class FormStateSaver {

	private final ReportForm form;

	/**
	 * Set after the first load, so later loadFormState calls do nothing.
	 */
	private boolean stateLoaded = false;

	public FormStateSaver(ReportForm form) {
		this.form = form;
	}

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

	/**
	 * A SaveableComponent is treated as a leaf, so saveable components nested inside it are not
	 * collected.
	 */
	private void addSaveableComponents(List<SaveableComponent> components, Component component) {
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

	/**
	 * For example, prefix "report" and an enum constant TOTAL give "report.TOTAL". Entity is
	 * tested before HasId, so an object that is both uses Entity.getId.
	 */
	public static String getStorageKey(String prefix, Object o) {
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
