/*
 * Searches the showing component tree for the first component of a given class whose named
 * property, read through its getter, equals a given string. The search starts either at the
 * currently active window or at a given root. It is depth-first and pre-order, so a matching
 * container is returned before its children are examined.
 */
package si.quasara.guirunner;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.Method;

import si.quasara.common.util.StringUtils;

public class GuiRunnerUtils {

	public static <COMP extends Component> COMP findComponent(Class<COMP>componentClass, String propertyName, String propertyValue) {
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return findComponent(window, componentClass, propertyName, propertyValue);
	}
	
	public static <COMP extends Component> COMP findComponent(Component component, Class<COMP>componentClass, String propertyName, String propertyValue) {
		if (component==null) return null;
		// Hidden components are skipped together with their whole subtree.
		if (!component.isShowing()) return null;
		
		try {
			try {
				// The getter name is "get" plus the title-cased property, so "text" looks up
				// getText. The getter depends only on componentClass, so when it is missing no
				// component anywhere can match and the walk ends with null.
				Method getter = componentClass.getMethod("get" + StringUtils.toTitleCase(propertyName));
				
				if (componentClass.isAssignableFrom(component.getClass())) {
					Object value = getter.invoke(component);
					if (propertyValue.equals(value)) {
						return (COMP) component;
					}
				}
			} catch (NoSuchMethodException ex) {
				// not filtering by this component class..
			}
			
			if (component instanceof Container) {
				Container container = (Container) component;
				
				for (Component childComponent : container.getComponents()) {
					COMP foundComponent = findComponent(childComponent, componentClass, propertyName, propertyValue);
					if (foundComponent != null) {
						return foundComponent;
					}
				}
				
				return null;
			}
			
			return null;
		} catch (Exception ex) {
			// Reflection failures from the getter call are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}	
}
