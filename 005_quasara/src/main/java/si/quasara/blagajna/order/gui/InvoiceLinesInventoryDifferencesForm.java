/*
 * Shows per-product quantity differences taken from a set of inventory, product and quantity
 * triplets. An inventory combo box filters the rows; its null entry means all inventories, and
 * then quantities are added up per product across inventories. Choosing an entry reruns the search
 * at once. Printing goes to the POS printer as a draft report when the workstation has no A4
 * printer and its POS printer is a draft printer. Otherwise it uses the Jasper report.
 */
package si.quasara.blagajna.order.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.report.DraftInvoiceLinesDifferencesReport;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.Triplet;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.PrintUtils;

public class InvoiceLinesInventoryDifferencesForm extends JTableAndEditForm<DummyForm<Map.Entry<ProductType, Quantity>>, Map.Entry<ProductType, Quantity>> {

	public InvoiceLinesInventoryDifferencesForm(Set<Triplet<Inventory, ProductType, Quantity>> inventoryDifferences) {
		super(I18n.i18n("InvoiceLinesInventoryDifferencesForm.Title", "Inventory Differences"), 
				new JSuperTable(createTableColumnProviders()), 
				new FilterPanel(inventoryDifferences), 
				false, false, false, false);
		setReportFilename("/si/quasara/blagajna/order/report/InvoiceLinesInventoryDifferences.jasper");
        // Runs the search right away, so the table is filled as soon as the form is built.
        doSearch();
	}

	@Override
	protected void handlePrint() {   
        final Workstation workstation = Workstation.currentWorkstation();
        if (workstation.getA4Printer() == null && 
                PrintUtils.isDraftPrinter(workstation.getPosPrinter())) {
            DraftInvoiceLinesDifferencesReport invoiceLinesDifferencesReport = new DraftInvoiceLinesDifferencesReport(
                    workstation.getPosPrinter(), super.getReportData());
            invoiceLinesDifferencesReport.printOnPosPrinter();
        } else {
            super.handlePrint();
        }
	}
	
	/**
	 * No edit form is supplied for these rows.
	 */
	@Override
	protected DummyForm<Map.Entry<ProductType, Quantity>> createEditForm() {
		return null;
	}
	
	/**
	 * Rows are map entries, so the name comes from the key product and the quantity from the entry
	 * value.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders() {
		return Arrays.asList(
				new PropertyPathTableColumnProvider("productTypeName", 
						I18n.i18n("InvoiceLinesInventoryDifferencesForm.ProductName", "Product"), 
						String.class, "key.name"),
				new PropertyPathTableColumnProvider("quantityDifference", 
						I18n.i18n("InvoiceLinesInventoryDifferencesForm.QuantityDifference", "Quantity Difference"), 
						Quantity.class, "value")
		   );
	}
	
	private static class FilterPanel extends JFilter<Map.Entry<ProductType, Quantity>> {

		private Set<Triplet<Inventory, ProductType, Quantity>> inventoryDifferences;
		private MgComboBox comboBox;

		public FilterPanel(Set<Triplet<Inventory, ProductType, Quantity>> inventoryDifferences) {
			this.inventoryDifferences = inventoryDifferences;
			
			// The null entry stands for all inventories. Because the HashSet keeps each inventory
			// once, the combo box order is not sorted.
			final Set<Inventory> inventories = new HashSet<Inventory>();
			inventories.add(null);
			for(Triplet<Inventory, ProductType, Quantity> inventoryDifference : inventoryDifferences) {
				inventories.add(inventoryDifference.getFirst());
			}
			
			final JPanel panel = new JPanel(new FlowLayout());
			add(panel, BorderLayout.WEST);
			
			final MgLabel label = new MgLabel(I18n.widgetI18n("InvoiceLinesInventoryDifferencesForm.InventoryLabel", "Inventory: "));
			panel.add(label);
			
			comboBox = new MgComboBox(inventories.toArray());
			// The name renderer is given the text used for the null entry.
			comboBox.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("InvoiceLinesInventoryDifferencesForm.AllInventories", "All inventories")));
			panel.add(comboBox);
			
			comboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Reacting only to SELECTED stops one change from searching twice, since a
					// change also fires DESELECTED for the old item.
					if(e.getStateChange() == ItemEvent.SELECTED) {
						doSearch();
					}
				}
			});
			
			// The search buttons are hidden because a selection already starts the search.
			setSearchButtonsVisible(false);
			
			// Two items means the null entry plus at most one inventory, which leaves nothing to
			// choose. Example: triplets that all come from one inventory give exactly two items,
			// so the panel is hidden.
			if(comboBox.getItemCount() <= 2) {
				panel.setVisible(false);
			}
		}

		@Override
		protected Collection<? extends Map.Entry<ProductType, Quantity>> 
				getList(Session session, Integer maxResults) {
			
			// The session and maxResults arguments are not used; rows come only from the triplets
			// passed to the constructor.
			final Inventory selectedInventory = (Inventory) comboBox.getSelectedItem();
		    final Map<ProductType, Quantity> map = new HashMap<ProductType, Quantity>();
		    for(Triplet<Inventory, ProductType, Quantity> inventoryDifference : inventoryDifferences) {
		    	if(selectedInventory == null) {
				    // The first triplet for a product finds null in the map. Later triplets add
				    // their quantity to the running value, so 2 from one inventory and -1 from
				    // another end up as one entry built by add.
				    final Quantity quantity = map.get(inventoryDifference.getSecond());
			    	map.put(inventoryDifference.getSecond(), inventoryDifference.getThird().add(quantity));
		    	} else if(selectedInventory.equals(inventoryDifference.getFirst())) {
			    	// For a single inventory the value is put rather than added, so when the same
			    	// product appears twice for that inventory, the triplet seen last wins.
			    	map.put(inventoryDifference.getSecond(), inventoryDifference.getThird());
		    	}
		    }
		    return map.entrySet();
		}	
	}
}
