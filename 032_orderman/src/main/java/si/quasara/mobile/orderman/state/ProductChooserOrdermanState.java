/*
 * Shows a multi-selection catalog list for one category and turns the chosen list lines into order
 * lines or comments on the order being edited. initState queues one GUI command, sends it and
 * makes this state current. The device's reply then reaches processReply. processReply resolves
 * each chosen line through the preloader's productMap, using the key "listName-index". It adds
 * products and comments to the OrderItemsList for this unit, then hands control back to the
 * edit-order state.
 */
package si.quasara.mobile.orderman.state;

import java.util.List;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.dao.CatalogEntityDAO;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.data.CatEntry;
import si.quasara.mobile.orderman.gui.OrderItemsList;
import si.quasara.mobile.orderman.preloader.Preloader;
import si.quasara.mobile.orderman.util.Escape;

public class ProductChooserOrdermanState extends OrdermanState {

	public ProductChooserOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}

	@Override
	public void processReply(InputCommand inputCommand) {
		LOG.debug("product selected");
		
		// A reply with no list index, no list name or an unknown key returns to order editing with
		// the items unchanged. For example, list "CAT3" at index 4 is looked up as "CAT3-4".
		if(inputCommand.getLastListIndex()==-1 || inputCommand.getLastListName()==null ||
				ordermanStateMachine.preloader.productMap.get(inputCommand.getLastListName() + "-" + inputCommand.getLastListIndex()) == null) {
			ordermanStateMachine.editOrderState.initStatus();
			return; 
		}

		List<InputCommand.ListEntry> selections = inputCommand.getListSelections();

		OrderItemsList items = OrderItemsList.getList(getOrdermanID());

		
		for(InputCommand.ListEntry selection : selections) {
			CatEntry cent = ordermanStateMachine.preloader.productMap.get(inputCommand.getLastListName() + "-" + (selection.lineNumber - 1));
			if(cent.type == CatEntry.PRODUCT) {
				LOG.debug("CatalogProductID: " + cent.ID + "  "+cent.name);
				CatalogProduct product = CatalogProductDAO.getInstance(getSession()).findById(Long.valueOf(cent.ID), false, true);
				
				// addOrderLine returns null on success, and the new line is then selected. Any
				// other return value is the error text to show.
				String repl = items.addOrderLine(getSession(),  product, selection.lineQuantity);
				if(repl==null)
					items.selectLastIndex();
				else
					messageBox(I18n.i18n("Orderman.Error", "Error"), repl);
			}else if(cent.type == CatEntry.COMMENT) {
				LOG.debug("CatalogCommentID: " + cent.ID); 
				// A comment attaches to the currently selected order line. Without one, this entry
				// is skipped with a message and the remaining selections are still processed.
				if(items.getSelectedOrderLine() == null){
					messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.IfYouWantToAddComment", "If you want to add a comment, you must first select an order line."));
					continue;
				}
				
				CatalogComment ccm = (CatalogComment) CatalogEntityDAO.getInstance(CatalogComment.class, getSession()).findById(cent.ID, false, true);
				// A null result means the shortcut points to a comment the catalog no longer has,
				// so only this entry is skipped.
				if(ccm == null ){
					messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.SelectedCommentDoesNotExistInShortcuts", "Selected comment does no longer exist in shortcuts. Check settings in cashdesk."));
					continue;
				}
				
				items.getSelectedOrderLine().addComment(ccm.getText(), selection.lineQuantity);
			}
		}
		
		// Runs once after the whole batch, so the last order line ends up selected whatever the
		// entries were.
		items.selectLastIndex();
		
		ordermanStateMachine.editOrderState.initStatus();
	}

	public void initState(String categoryName) {
		
		// PREPARE CHOOSE PRODUCT WINDOW
		GuiCommand gui1 = new GuiCommand(getOrdermanID());
		
		// DISABLE MENUCARD
		gui1.addEscape(Preloader.getLoader(getOrdermanID()).menucard.disableMenuCardEscape()); 
		// Escapes run in queue order, so multi-selection covers only the listfile_show and
		// get_string below. Single selection and the menucard are restored afterwards in the same
		// command.
		gui1.addEscape(Escape.set_list_type_multiselection());
		gui1.addEscape(Escape.init_toolbar(255/*BACK*/, 0, 255/*SMALL*/, 255/*NO UP*/, 0));
		gui1.addEscape(Escape.listfile_show(categoryName, Workstation.currentWorkstation().isShowCatalogInSmallFonts()));
		gui1.addEscape(Escape.get_string());
		gui1.addEscape(Escape.set_list_type_singleselection());
		gui1.addEscape(Preloader.getLoader(getOrdermanID()).menucard.enableMenuCardEscape()); // RE-ENABLE MENUCARD

		// SEND CHOOSE PRODUCT TO OUTPUT
		CommandQueue.sendOutput(gui1, "ChooseProduct init");
		
		ordermanStateMachine.gotoState(this); 
		
	}
	
}
