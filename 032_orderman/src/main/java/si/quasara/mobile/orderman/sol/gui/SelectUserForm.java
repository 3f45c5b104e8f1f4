/*
 * Lets the user choose another user by username. perform stores the callback and shows the form.
 * Each onShow reloads the names from the server, leaving out the current user. Tapping a name
 * hides the form and passes that name to the callback.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;

public class SelectUserForm extends Form {
    
    private Label label;
    private ListBox<String> list;
    private Panel panel;
    private Button okButton;
    private Button cancelButton;

    /**
     * Set by perform; cellClick uses it with no null check, so perform must be how the form is
     * opened.
     */
    private CallBack<String> callBack;

    public SelectUserForm() {
        super();
    }

    @Override
    protected void createFormAndComponents() {
        createFullScreenForm();
        createTitle(label);
        createFullScreenList(list);
        list.setRecordDefinition(RecordDefinition.SINGLE_COLUMN);
        create2ButtonActionBar(panel, cancelButton, okButton);
    }

    @Override
    protected void initFormAndComponents() {
        okButton.setIcon(Icon.OK);
        // Never enabled here; a name is picked by tapping it.
        okButton.setEnabled(false);
        
        cancelButton.setIcon(Icon.CANCEL);
        cancelButton.addListener(new ButtonListener() {
            @Override
            public void clicked() {
                hide();
            }
        });
        
        // Set once at init rather than on each show.
        label.setText(I18n.i18n("Orderman.SelectUser", "Select user"));
        list.addListener(new ListEventListener() {
            @Override
            public void cellClick(CellEvent event) {
                String username = (String) event.getRecord();
                hide();
                callBack.process(username);
            }

            @Override
            public void cellGesture(CellEvent event) {}

            @Override
            public void selectionChanged(Object previousSelectedElement, Object selectedElement) {}
        });
    }

    @Override
    public void onShow() {
    	// Cleared first so names from an earlier showing are not added twice.
    	list.clear();
		// The current user's name is passed so it can be left out of the returned list.
		List<String> usernames = OrdermanServerIntegration.getAllUsersWithoutCurrentUser(getSession(), User.currentUser().getUsername());
		list.addAll(usernames);
    }
    

	public void perform(CallBack<String> callBack) {
		this.callBack = callBack;
		
		show();
	}

}
