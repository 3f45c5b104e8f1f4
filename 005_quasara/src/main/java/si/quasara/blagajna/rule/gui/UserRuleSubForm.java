/*
 * Edits a user rule through a single user selector, copying the rule's users into it and writing
 * the selection back, creating the rule when none exists.
 */
package si.quasara.blagajna.rule.gui;

import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JUserSelector;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.UserRule;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.ObjectUtils;

public class UserRuleSubForm extends ObjectAbstractEditForm<UserRule> {

	private JUserSelector userSelector = new JUserSelector();

	public UserRuleSubForm() {
		super(I18n.i18n("UserRuleSubForm.Title", "User rule"), false);
		add(userSelector);
	}

	@Override
	protected void updateForm(boolean isClone) {
		if (data != null) {
			// Without data, the selector is left as it is.
			userSelector.setSelectedUsers(data.getUsers());
		}
	}

	@Override
	public void updateData() {
		// The selector needs a Hibernate session to produce User objects, and the session is
		// looked up from this component on each call.
		Session session = MgWidgetUtils.getSession(this);
		Set<User> selectedUsers = userSelector.getSelectedUsers(session);
		if (data == null) {
			data = new UserRule(selectedUsers);
		} else {
			data.setUsers(selectedUsers);
		}
	}

	@Override
	public boolean isModified() {
		Session session = MgWidgetUtils.getSession(this);
		Set<User> selectedUsers = userSelector.getSelectedUsers(session);
		if (data == null) {
			// A new rule counts as modified only when at least one user is selected. Null and
			// empty selections both count as unmodified.
			return (selectedUsers != null && !selectedUsers.isEmpty());
		}
		return ObjectUtils.isDifferent(selectedUsers, data.getUsers());
	}

}
