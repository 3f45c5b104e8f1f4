package si.quasara.mobile.orderman.sol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.sol.gui.LoginForm;
import si.quasara.mobile.orderman.sol.gui.OrderListForm;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;

/**
 * Keeps one form instance per class. formChain is a stack of shown classes, with the top at the
 * end.
 */
public class FormManager {
    private static final Logger LOG = Logger.getLogger(FormManager.class);
	
	// here are forms stored <Class of newly created form, instance of created form>:
	private Map<Class<? extends Form>, Form> formsMap = new HashMap<Class<? extends Form>, Form>();
	// here are detached forms stored which only need to be loaded and attached again to continue running:
	private Map<Class<? extends Form>, Form> detachedMap = new HashMap<Class<? extends Form>, Form>();
	// list of forms that are currently in chain, the last one is the top form
	private List<Class<? extends Form>> formChain = new ArrayList<Class<? extends Form>>();
	
	/**
	 * Lookup order is live forms, then detached forms (reloaded and reattached), then a new
	 * instance. The cast holds because each map is keyed by the form's own class.
	 */
	public <FORM extends Form> FORM getForm(Class<FORM> clazz) {
		FORM form = (FORM) formsMap.get(clazz);
		
		if(form != null) {
			return form;
		}
		
		form = (FORM) detachedMap.get(clazz);
		
		if(form == null) {
			form = createForm(clazz);
		} else {
			detachedMap.remove(clazz);
			form.loadForm();
			form.attach();
		}
		
		formsMap.put(clazz, form);
		
		return form;
	}

    /**
     * The class needs an accessible no-argument constructor. Reflection failures are logged and
     * rethrown unchecked.
     */
    private <FORM extends Form> FORM createForm(Class<FORM> clazz) {
        try {
            FORM form = clazz.newInstance();
            form.loadForm();

            return form;
        } catch (InstantiationException e) {
            LOG.error("Form constructor failed", e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            LOG.error("Form constructor failed", e);
            throw new RuntimeException(e);
        }
    }

    public void formShown(Class<? extends Form> formClass) {
		// Showing the top form again is not pushed twice. A class lower in the chain is pushed
		// again.
		if(isTopForm(formClass)) {
			return;
		}

		// push form to the end of chain list
		formChain.add(formClass);
	}

	private boolean isTopForm(Class<? extends Form> formClass) {
		return (!formChain.isEmpty()
					&& formChain.get(formChain.size() - 1).equals(formClass));
	}

	public void formHidden(Class<? extends Form> clazz) {
		if(isTopForm(clazz)) {
			// if it's the top form: remove it and continue with previous form
			formChain.remove(formChain.size() - 1);
		} else {
			LOG.warn("Closed form " + clazz.getSimpleName() + " not at the end of chain?");
		}
		if(!formChain.isEmpty()) {
			// The new top is fetched through getForm, which may reattach or recreate it. The top
			// is reshown even when the hidden form was not on top.
			this.getForm(formChain.get(formChain.size() - 1)).showOnly();
		}
	}
	
	/**
	 * Detach all forms and show the top forms of the chain again
	 */
	public void continueFromPreviousForm() {
		detachForms();
		showTopForms();
	}
	
	/**
	 * Live forms move to the detached map, replacing any older entry for the same class. getForm
	 * reattaches them on next use.
	 */
	public void detachForms() {
		for(Map.Entry<Class<? extends Form>, Form> entry : formsMap.entrySet()) {
			Form form = entry.getValue();
			detachedMap.put(entry.getKey(), form);
			form.unregister();
		}
		
		formsMap.clear();
		assert formsMap.isEmpty();
	}
	
	/**
	 * Show the top-most non-popup form of the chain and all popup forms above it
	 */
	public void showTopForms() {
		int index;
		// Walks down past popups and stops at index 0. Chain [A, B, P1, P2], where the P forms are
		// popups, stops at B and shows B, P1 and P2.
		for(index = formChain.size() - 1; index > 0; index--) {
			if(!PopupForm.class.isAssignableFrom(formChain.get(index)))
				break;
		}

		while(index < formChain.size()) {
			this.getForm(formChain.get(index)).showOnly();
			index++;
		}
	}
	
	/**
	 * Bring to the front default form (order list or login form)
	 */
    public void showDefaultForm() {
        OrdermanSolStateMachine orderman = OrdermanSolStateMachine.getInstance();
        showForm(orderman.isUserLoggedIn() ? OrderListForm.class : LoginForm.class);
    }
        
    public void hideForm(Class<? extends Form> formClass) {
        getForm(formClass).setVisible(false);
    }

    public void showForm(Class<? extends Form> formClass) {
        getForm(formClass).setVisible(true);
    }

	/**
	 * Detached forms are kept, and getForm can still reattach them.
	 */
	public void clearForms() {
		for(Form form : formsMap.values()) {
			form.unregister();
		}
		formsMap.clear();
		formChain.clear();
	}
	
}
