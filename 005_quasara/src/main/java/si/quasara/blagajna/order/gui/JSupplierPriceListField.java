/*
 * Provides a lookup field for choosing a supplier price list, with a pick table of contract
 * number, value, validity interval and comment columns. Callers supply the options through
 * setOptions, either as a collection or from a party's supplier. A private in-memory model holds
 * the options and filters them as the user types. The selection is read back either as held or
 * loaded into a Hibernate session, which is what getData returns.
 */
package si.quasara.blagajna.order.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.gui.EntityFieldTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class JSupplierPriceListField extends JLookupTableField {
	
	public JSupplierPriceListField() {
		setColumns(10);
		setName("JSupplierPriceListField");
		setActionCommand("SupplierPriceListSelected");
		
		setTextRenderer(new TextRenderer() {
			@Override
			public String render(Object item) {
				SupplierPriceList supplierPriceList = (SupplierPriceList) item;
				if (supplierPriceList == null)
					return "";
				String contractNumber = supplierPriceList.getContractNumber();
				// A missing or empty contract number still renders a visible placeholder label;
				// only a null item renders as an empty string.
				return (contractNumber == null || contractNumber.isEmpty()) ? "- brez številke -" : contractNumber;
			}
		});
		
		setTableColumnProviders(createTableColumnProviders());
		// setOptions casts to this model, so it may only be called when the application is
		// running.
		if (Application.isRunning()) {
			setLookupFieldModel(new MyLookupFieldModel());
		}
	}

	private List<? extends TableColumnProvider> createTableColumnProviders() {
		return Arrays.asList(
			new EntityFieldTableColumnProvider(SupplierPriceList.class, "contractNumber"),
			new EntityFieldTableColumnProvider(SupplierPriceList.class, "contractValue"),
			new EntityFieldTableColumnProvider(SupplierPriceList.class, "validityInterval"),
			new EntityFieldTableColumnProvider(SupplierPriceList.class, "comment")
			);
	}

	public void setOptions(Collection<SupplierPriceList> supplierPriceLists) {
		((MyLookupFieldModel) getLookupFieldModel()).setSupplierPriceLists(supplierPriceLists);
		// An empty search string makes the model return every option unfiltered.
		updateList("");
	}

	public void setOptions(Party party) {
		// A missing party, or a party without a supplier, clears the options instead of leaving
		// earlier ones in place.
		if (party == null || party.getSupplier() == null) {
			setOptions(Collections.emptyList());
		} else {
			setOptions(party.getSupplier().getValidPriceLists());
		}
	}

	public void setSupplierPriceList(SupplierPriceList supplierPriceList) {
		setSelectedItem(supplierPriceList);
	}

	public SupplierPriceList getSupplierPriceList() {
		return (SupplierPriceList) getSelectedItem();
	}

	public SupplierPriceList getSupplierPriceList(Session session) {
		return HibernateUtils.loadInSession(session, getSupplierPriceList());
	}

	@Override
	public void setData(Object data) {
		setSupplierPriceList((SupplierPriceList) data);
	}

	@Override
	public Object getData() {
		// Uses the session that the widget hierarchy provides, so data binding receives a
		// session-attached entity.
		return getSupplierPriceList(MgWidgetUtils.getSession(this));
	}

	public boolean isEntered() {
		return getSelectedItem() != null;
	}

	private static class MyLookupFieldModel implements LookupFieldModel {
		
		/**
		 * Stays null until options are set or a search runs; refresh resets it, and the next
		 * search then sees an empty list until setSupplierPriceLists is called again.
		 */
		private List<SupplierPriceList> supplierPriceLists;
		
		@Override
		public List findOptions(String searchString) {
			if (supplierPriceLists == null)
				supplierPriceLists = Collections.emptyList();
			
			// An empty search returns the stored list itself, not a filtered copy.
			if (searchString.length() == 0)
				return supplierPriceLists;
			
			List<SupplierPriceList> list = new ArrayList<>();
			for (SupplierPriceList supplierPriceList : supplierPriceLists) {
				if (matches(supplierPriceList, searchString))
					list.add(supplierPriceList);
			}
			return list;
		}

		@Override
		public void refresh() {
			supplierPriceLists = null;
		}
		
		private List<BookKeepingAccount> getSupplierPriceLists() {
			Session session = HibernateUtils.createSession();
			try {
				return session.createQuery("SELECT bka FROM BookKeepingAccount bka ORDER BY bka.code").list();	
			} finally {
				session.close();
			}
		}
		
		private boolean matches(SupplierPriceList supplierPriceList, String searchString) {
			// Matching ignores case: the contract number must start with the search text, while
			// the localized contract value and the comment only need to contain it. For example, a
			// search for 'ab' matches contract number 'AB-12' and comment 'Tab', but not contract
			// number 'XAB'.
			searchString = searchString.toLowerCase();
			return 
					(supplierPriceList.getContractNumber() != null && supplierPriceList.getContractNumber().toLowerCase().startsWith(searchString)) ||
					(supplierPriceList.getContractValue() != null && supplierPriceList.getContractValue().toLocalizedString().toLowerCase().contains(searchString)) ||
					(supplierPriceList.getComment() != null && supplierPriceList.getComment().toLowerCase().contains(searchString))
					;
		}

		public void setSupplierPriceLists(Collection<SupplierPriceList> supplierPriceList) {
			// Copies the argument, so later changes to the caller's collection do not alter the
			// options.
			this.supplierPriceLists = new ArrayList<>(supplierPriceList);
			
		}
		
	}

}
