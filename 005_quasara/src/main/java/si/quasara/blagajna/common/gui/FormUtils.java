/*
 * Static helpers for edit forms: checking whether an entity may be edited, saving it through a
 * Hibernate session, and reacting to validation or Hibernate errors. The validation handler resets
 * widget modes, finds the component tied to the error, marks it as showing an error, shows the
 * error dialog and then moves focus to that component.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Component;

import javax.swing.JComponent;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.SavableAndUpdatable;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.widget.MgInputField;

public class FormUtils {
	/**
	 * Data that does not implement ConditionallyUpdatable counts as editable; otherwise
	 * checkIfEditable decides, and a NotEditableException means false. Any other exception
	 * propagates.
	 */
	public static boolean isDataEditable(Object data) {
		if (data instanceof ConditionallyUpdatable) {
			ConditionallyUpdatable conditionallyUpdatableData = (ConditionallyUpdatable) data;
			try {
				conditionallyUpdatableData.checkIfEditable();
			} catch (NotEditableException ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Objects that are not SavableAndUpdatable are skipped without notice; this method neither
	 * opens a transaction nor closes the session.
	 */
	public static void saveData(Object editedData, Session session) {
		if (editedData instanceof SavableAndUpdatable) {
			SavableAndUpdatable savableAndUpdatable = (SavableAndUpdatable) editedData;
			savableAndUpdatable.save(session);
		}
	}

	public static void handleFormException(JComponent form, ValidationException ex) {
		// The casts through Object let these instanceof checks compile whatever the exception
		// types' relationship. An AbortActionException is dropped before widget modes are reset or
		// any dialog is shown.
		if ((Object) ex instanceof AbortActionException) {
			return;
		}
		MgWidgetUtils.resetComponentModes(form);
		Component componentWithError = null;
		if ((Object) ex instanceof BusinessException) {
			BusinessException bex = (BusinessException) (Object) ex;
			// A BusinessException finds its component by property name within the form; without a
			// property name, no component is marked or focused.
			if (bex.getPropertyName() != null) {
				componentWithError = (Component) MgWidgetUtils.findComponent(form, bex.getPropertyName());
			}
		} else if ((Object) ex instanceof FieldValidationException) {
			FieldValidationException cex = (FieldValidationException) (Object) ex;
			componentWithError = cex.getComponent();
		}
		if (componentWithError instanceof MgInputField) {
			MgInputField mgInputField = (MgInputField) componentWithError;
			mgInputField.setShowingError(true);
		}
		UserExceptionDialog.showError(ex);
		if (componentWithError != null) {
			focusBoundComponent(componentWithError);
		}
	}

	/**
	 * Returns true only when it has handled the exception, which is a stale-object conflict shown
	 * as a warning; any other Hibernate exception is left to the caller.
	 */
	public static boolean handleFormException(JComponent component, HibernateException ex) {
		if (ex instanceof StaleObjectStateException) {
			MgOptionPane.showMessageDialog(
					component,
					I18n.i18n("FormException.StaleObjectStateExceptionMessage",
							"Somebody has saved changes to edited object before you. You will have to try again."),
					I18n.i18n("FormException.StaleObjectStateExceptionTitle", "Data out of date"),
					MgOptionPane.MessageType.WARNING_MESSAGE);
			return true;
		}
		return false;
	}

	private static void focusBoundComponent(Component component) {
		// Components that cannot take focus, such as panels, fall back to
		// MgWidgetUtils.focusFirstComponent.
		if (component.isFocusable()) {
			component.requestFocusInWindow();
		} else {
			MgWidgetUtils.focusFirstComponent(component);
		}
	}
}
