/*
 * Full-screen user picker that starts login. It lists the preloaded users, and tapping one records
 * that username and opens a password prompt. When the login succeeds, the form hides itself and
 * shows the order list. When it fails, nothing here changes and the picker stays open.
 */
package si.quasara.mobile.orderman.sol.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;

public class LoginForm extends Form {

	private Label label; 
	private ListBox<User> list;
	
	private String username;
	
	@Override
	protected void createFormAndComponents() {
		createFullScreenForm();
		createTitle(label);
		createFullScreenListWithoutMenuBar(list);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Reloads the users on every show, so the list reflects the preloader's current record set
		// rather than the one from the first display.
		list.loadRecordSet(OrdermanSolStateMachine.getInstance().getSolPreloader().getUsersRecordSet());
	}

	@Override
	protected void initFormAndComponents() {
		label.setText(I18n.i18n("Orderman.SelectUser", "Select user"));
		list.setNumberOfColumns(null, 2);
		list.setHighlightingEnabled(false);
		list.addListener(new ListEventListener<User>() {
			@Override
			public void cellClick(CellEvent<User> event) {
				// Stored before the prompt opens because the password callback reads it back
				// through getUsername.
				username = event.getRecord().getUsername();
				// show password input
				TextEntryForm form = OrdermanSolStateMachine.getInstance().getForm(TextEntryForm.class);
				form.show(I18n.i18n("OrdermanStateMachine.InputPassword", "Password:"), "", true, new CallBack<String>() {
					@Override
					public void process(String password) {
						
						OrdermanSolStateMachine orderman = OrdermanSolStateMachine.getInstance();
						
						// Takes the username from the registered LoginForm instance through
						// getUsername; this local shadows the field of the same name.
						String username = getForm(LoginForm.class).getUsername();
						if (orderman.login(username, password)) {
							orderman.hideForm(LoginForm.class);
							orderman.showForm(OrderListForm.class);
						}
					}
				});
			}
			
			@Override
			public void cellGesture(CellEvent event) {
			}
			
			@Override
			public void selectionChanged(User previousSelectedElement, User selectedElement) {
			}
		});
	}
	
	public String getUsername() {
		return username;
	}

}
