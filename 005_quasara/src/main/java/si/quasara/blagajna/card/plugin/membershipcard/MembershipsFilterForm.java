/*
 * Lists a chosen member's membership purchases that are not used up, for a results table. The
 * member comes from the party field, typed in or filled by a card scan through the inner scanner
 * listener. getList runs one HQL query for that party, building a MembershipSummary per order line
 * with its count of consumption records, then drops consumed summaries in memory. The scanner
 * listener is registered only while the form is in a displayed hierarchy, so addNotify and
 * removeNotify must stay paired.
 */
package si.quasara.blagajna.card.plugin.membershipcard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;

public class MembershipsFilterForm extends JFilter<MembershipSummary>{
	
	private JPanel mainPanel;
	private JPartyField memberPartyField;
	private BarcodeScannerListener barcodeScannerListener;
	
	public MembershipsFilterForm() {
		super(AdvantikModelConstants.MAX_QUERY_RESULTS);
		
		setupUI();
		add(mainPanel);
		
		// Enter or selection in the party field fires the "Search" command, and the forwarding
		// listener passes it on to this filter.
		memberPartyField.setActionCommand("Search");
		memberPartyField.addActionListener(new ForwardingActionListener(this));
		
		// A card scan fills the member field with the party owning that card code. The listener is
		// added to the shared scanner instance while the form is shown.
		barcodeScannerListener = new ScanerListener(memberPartyField);
	}

	/**
	 * Runs when the form joins a displayable hierarchy; from then on, scans reach this form's
	 * party field.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
	}

	@Override
	protected Collection<MembershipSummary> getList(Session session, Integer maxResults) {
		// Membership order lines of the selected member, each with its consumption count
		Query query = session.createQuery(
				"SELECT new si.quasara.blagajna.card.plugin.membershipcard.MembershipSummary(ol, " 
				+ "(SELECT count(mpc) FROM MembershipProductConsumption mpc WHERE mpc.orderLine = ol)) \n" 
				+ "FROM SalesOrder so \n"
				+ "JOIN so.purchaserParty pp \n"
				+ "JOIN so.orderLines ol \n"
				+ "JOIN ol.productType pt \n"
				+ "JOIN pt.membershipProductRuleSet mprs \n"
				+ "WHERE pp = :selectedMember \n"
				+ "GROUP BY ol.createdTimestamp, ol, pt");
		query.setParameter("selectedMember", memberPartyField.getParty());
		List<MembershipSummary> resultSet = query.list();
		// Consumption is decided by MembershipSummary.isConsumed after loading, not in the query.
		return removeConsumed(resultSet);
	}

	/**
	 * Copies to a new list in query order, keeping only summaries not yet consumed; an empty input
	 * gives an empty list.
	 */
	private List<MembershipSummary> removeConsumed(List<MembershipSummary> resultSet) {
		List<MembershipSummary> validResults = new ArrayList<MembershipSummary>();
		for (MembershipSummary summary : resultSet) {
			if(!summary.isConsumed()){
				validResults.add(summary);
			}
		}
		return validResults;
	}

	/**
	 * One row, two columns: a fixed-size label in column 0 and the party field in column 1, which
	 * fills horizontally and can grow or shrink.
	 */
	private void setupUI() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		memberPartyField = new JPartyField();
		mainPanel.add(memberPartyField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		final MgLabel selectMemberLabel = new MgLabel();
		selectMemberLabel.setText("Select member:");
		selectMemberLabel.setZz_i18n("MembershipsForm.SelectMember");
		mainPanel.add(selectMemberLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}
	
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
	
	/**
	 * Fills the given party field with the party owning a scanned card code; the field is passed
	 * in at construction.
	 */
	private class ScanerListener implements BarcodeScannerListener {

		private JPartyField memberPartyField;

		public ScanerListener(JPartyField memberPartyField) {
			this.memberPartyField = memberPartyField;
		}

		@Override
		public Integer getPriority() {
			return 0;
		}

		@Override
		public void barcodeScanned(BarcodeScannedEvent event) {
			// Each scan opens its own session, closed in finally even when the lookup throws.
			final Session session = HibernateUtils.createSession();
			try {
				Party party = PartyDAO.getInstance(session).findByCardCode(event.getBarcode());
				// An unknown card code leaves the previously selected member in place.
				if (party != null){
					memberPartyField.setParty(party);
				}					
			} finally {
				session.close();
			}
		}
	}

}
