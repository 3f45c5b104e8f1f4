/*
 * Shows a selected member's memberships in a table and lets the user tag one. Rows come from
 * MembershipsFilterForm; there is no edit form. The Tag row action writes a
 * MembershipProductConsumption for the selected row's order line and then fires "Close". The row
 * decorator and the action both read MembershipSummary.isValid: grey rows are the ones that cannot
 * be tagged.
 */
package si.quasara.blagajna.card.plugin.membershipcard;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.MembershipProductConsumption;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.common.hibernate.HibernateUtils;

public class MembershipsForm extends JTableAndEditForm<DummyForm<MembershipSummary>, MembershipSummary>{

	/**
	 * Black text for valid memberships; grey, below, for those that are not valid.
	 */
	private Color normalColor = new Color(0, 0, 0);
	private Color pendingColor = new Color(128, 128, 128);
	
	public MembershipsForm() {
		super(
				I18n.i18n("MembershipsForm.Title", "Members form"),
				new JSuperTable(getTableColumnProviders()),
				new MembershipsFilterForm(),
				false, false, false, false);
		
		disableExportingAndPrinting();
		setNavigationPanelVisible(false);
		
		// Tag is a single-row action that needs a valid selected membership, so a grey row keeps
		// it disabled.
		getSuperTable().addRowAction(new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n("MembershipsForm.Tag", "Tag", null, "Create tag for selected membership."),
				true, false, false) {
			
			@Override
			public boolean isEnabledWhenSingleRowSelected() {
				return super.isEnabledWhenSingleRowSelected()
						&& MembershipsForm.this.getSelectedData().isValid();
			}
			
			@Override
			public void performAction(ActionEvent e) {
				MembershipSummary selectedMembershipSummary = MembershipsForm.this.getSelectedData();
				// One consumption record per click, tied to the membership's order line; this
				// count is what the filter query compares against.
				MembershipProductConsumption consumption = new MembershipProductConsumption(selectedMembershipSummary.getOrderLine());
				final Session session = HibernateUtils.createSession();
		        try {
		            // Saved in its own transaction; if save or commit throws, the session is
		            // closed without commit and Close is not fired.
		            session.beginTransaction();
		            consumption.save(session);
		            session.getTransaction().commit();
		        } finally {
		            session.close();
		        }
		        
		        // The form asks to be closed after a successful tag rather than reloading the
		        // list.
		        MembershipsForm.this.fireActionPerformed("Close");
			}
			
		});
		
		
		// Table actions are passed on to this form's own listeners.
		getSuperTable().addActionListener(new ForwardingActionListener(this));
		
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				MembershipSummary summary = (MembershipSummary) rowData;
				return summary.isValid()? normalColor: pendingColor;
			}
			
		});
	}

	@Override
	protected DummyForm<MembershipSummary> createEditForm() {
		return null;
	}

	/**
	 * Columns read the productName and validityDescription properties of each MembershipSummary by
	 * property path.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
				new PropertyPathTableColumnProvider(
						I18n.i18n("MembershipsForm.ProductNameColumn", "Product name"), 
						String.class, "productName"),
				new PropertyPathTableColumnProvider(
						I18n.i18n("MembershipsForm.ValidityDescriptionColumn", "Validity description"), 
						String.class, "validityDescription"));
	}
}
