/*
 * Shows customer workstations in a table with an edit form, hiding deactivated rows unless a
 * checkbox is ticked and colouring deactivated rows in the negative-value colour. The table's
 * columns are plain property names plus five hyperlink columns. Their renderers show a label only
 * when the needed address or TeamViewer id is present, and they get the command to run from
 * CustomerWorkstationForm's static helpers. Ticking the checkbox refreshes the table through
 * updateTable. Deletes are passed to the entity itself with the list session.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.RowObjectTableColumnProvider;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.i18n.I18n;

public class CustomerWorkstationsForm extends JTableAndEditForm<CustomerWorkstationForm, CustomerWorkstation> {

	private MgCheckBox showDeactivatedCheckBox;

	public CustomerWorkstationsForm() {
		this(I18n.i18n("CustomerWorkstations.Plural"));
	}

	public CustomerWorkstationsForm(String subTitle) {
		// createTableColumns is static because its result is needed as an argument to super,
		// before any instance state exists.
		super(subTitle, new JSuperTable(CustomerWorkstation.class, createTableColumns()), true, true, true, true);
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				CustomerWorkstation customerWorkstation = (CustomerWorkstation) rowData;
				// Returning null leaves active rows in the default text colour; only deactivated
				// rows get the negative-value colour.
				return !customerWorkstation.isDeactivated() ? null : AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR;
			}
		});

		showDeactivatedCheckBox = new MgCheckBox();
		showDeactivatedCheckBox.setText(
				I18n.i18n("CustomerWorkstationsForm.ShowDeactivatedWorkstationsCheckBox", "Show deactivated"));
		showDeactivatedCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The row filter reads the checkbox state each time it runs, so the table only has
				// to be refreshed here for the new state to take effect.
				updateTable(getListModel());
			}
		});
		JPanel showDeactivatedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		showDeactivatedPanel.add(showDeactivatedCheckBox);
		getSuperTable().addTableButtonComponent(showDeactivatedPanel);
		((MgTable.MyTableRowSorter)getSuperTable().getTable().getRowSorter()).setRowFilter(new RowFilter<TableModel, Integer>() {
			@Override
			public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
				// The entry identifier is the model row index, so the filter looks up the
				// workstation through SuperTableModel rather than reading cell values.
				Object object = ((SuperTableModel)entry.getModel()).getObjectAt(entry.getIdentifier());
				CustomerWorkstation customerWorkstation = (CustomerWorkstation) object;
				// In effect, active rows are always shown and deactivated rows are shown only
				// while the checkbox is selected.
				return !customerWorkstation.isDeactivated()
						|| (showDeactivatedCheckBox.isSelected() && customerWorkstation.isDeactivated());
			}
		});
	}

	public MgCheckBox getShowDeactivatedCheckBox() { return this.showDeactivatedCheckBox; }

	/**
	 * The isHardDelete flag is not consulted, so hard and soft requests make the same delete call,
	 * and the method always reports success.
	 */
	@Override	protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
		deletable.delete(getListSession());
		return true;
	}

	/**
	 * The raw list mixes String property names with RowObjectTableColumnProvider objects. List
	 * order gives column order: the nine property columns, then VNC, VNC:1, SSH, SCP and
	 * TeamViewer.
	 */
	private static List createTableColumns() {
		List list = new ArrayList<>(
				Arrays.asList("name", "operatingSystem", "programVersion", "serviceIpAddress", "internalIpAddress",
						"ipAddress", "vncPassword", "quasaraUuid", "deactivated"));
		list.add(new RowObjectTableColumnProvider("vncHyperlink", "VNC", CustomerWorkstation.class,
				new VncHyperlinkTableCellRenderer(false)));
		list.add(new RowObjectTableColumnProvider("vnc1Hyperlink", "VNC:1", CustomerWorkstation.class,
				new VncHyperlinkTableCellRenderer(true)));
		list.add(new RowObjectTableColumnProvider("sshHyperlink", "SSH", CustomerWorkstation.class,
				new SshHyperlinkTableCellRenderer()));
		list.add(new RowObjectTableColumnProvider("scpHyperlink", "SCP", CustomerWorkstation.class,
				new ScpHyperlinkTableCellRenderer()));
		list.add(new RowObjectTableColumnProvider("teamViewerHyperlink", "TeamViewer", CustomerWorkstation.class,
				new TeamViewerHyperlinkTableCellRenderer()));
		return list;
	}

	@Override
	protected CustomerWorkstationForm createEditForm() { return new CustomerWorkstationForm(); }

	private static class VncHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

		/**
		 * Chooses between the "VNC:1" and "VNC" labels and is passed on to getVncCmd, so one class
		 * serves both VNC columns.
		 */
		private boolean withParameter;

		private VncHyperlinkTableCellRenderer() { this(false); }

		private VncHyperlinkTableCellRenderer(boolean withParameter) { super("VNC"); this.withParameter = withParameter; }

		@Override
		protected Object getText(Object value) {
			CustomerWorkstation customerWorkstation = (CustomerWorkstation) value;
			// An empty string hides the link when the workstation or its service IP is missing.
			// This is the only renderer here that also guards against a null row object.
			return (customerWorkstation == null || customerWorkstation.getServiceIpAddress() == null
					|| customerWorkstation.getServiceIpAddress().isEmpty()) ? "" :
					(withParameter) ? "VNC:1" : "VNC";
		}

		@Override
		protected String getCmd(CustomerWorkstation customerWorkstation) {
			return CustomerWorkstationForm.getVncCmd(customerWorkstation.getServiceIpAddress(), withParameter);
		}
	}

	private static class SshHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

		private SshHyperlinkTableCellRenderer() { super("SSH"); }

		@Override
		protected Object getText(Object value) {
			CustomerWorkstation customerWorkstation = (CustomerWorkstation) value;
			// The label appears only when a service IP address is set; an empty or null address
			// leaves the cell blank.
			return (customerWorkstation.getServiceIpAddress() == null ||
					customerWorkstation.getServiceIpAddress().isEmpty()) ? "" : "SSH";
		}

		@Override
		protected String getCmd(CustomerWorkstation customerWorkstation) {
			return CustomerWorkstationForm.getSshCmd(customerWorkstation.getServiceIpAddress());
		}
	}

	private static class ScpHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

		private ScpHyperlinkTableCellRenderer() { super("SCP"); }

		@Override
		protected Object getText(Object value) {
			CustomerWorkstation customerWorkstation = (CustomerWorkstation) value;
			// SCP uses the same service-IP rule as SSH, so both links appear or disappear
			// together.
			return (customerWorkstation.getServiceIpAddress() == null
					|| customerWorkstation.getServiceIpAddress().isEmpty()) ? "" : "SCP";
		}

		@Override
		protected String getCmd(CustomerWorkstation customerWorkstation) {
			return CustomerWorkstationForm.getScpCmd(customerWorkstation.getServiceIpAddress());
		}
	}

	private static class TeamViewerHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

		private TeamViewerHyperlinkTableCellRenderer() { super("TeamViewer"); }

		@Override
		protected Object getText(Object value) {
			CustomerWorkstation workstation = (CustomerWorkstation) value;
			// TeamViewer is keyed on the TeamViewer id rather than the service IP, so it can show
			// when the network columns are empty.
			return (workstation.getTeamViewerId() == null || workstation.getTeamViewerId().isEmpty()) ? "" : "TeamViewer";
		}

		@Override
		protected String getCmd(CustomerWorkstation workstation) {
			// Spaces are removed from the id before the command is built; for example "123 456
			// 789" becomes "123456789".
			String teamViewerId = workstation.getTeamViewerId().replace(" ", "");
			return CustomerWorkstationForm.getTeamViewerCmd(teamViewerId, workstation.getTeamViewerPassword());
		}
	}
}
