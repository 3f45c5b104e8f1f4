/*
 * Lets a user map workstations that the web service reports as unknown for one tax number.
 * updateForm builds one row panel per reported workstation, offering the active QuasaraCustomer
 * roles found under organization units with that tax number. A change in any row calls
 * handleSelectableOptions, which shares the set of picked workstations with every row. updateData
 * then applies each row's choice, either through a Hibernate save followed by setWorkstationKnown
 * or through a web service call, and finally fires "UnknownWorkstationHandled". The rows map is
 * filled by updateForm and read by the later steps, so updateForm must run first.
 */
package si.quasara.blagajna.proxy.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.advantik.proxy.AdvantikProxyWebService;
import si.quasara.advantik.proxy.data.WorkstationData;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.proxy.AdvantikProxyClient;
import si.quasara.common.UserException;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class MapUnknownWorkstationsForm extends ObjectAbstractEditForm<UnknownWorkstationsByTaxNumber> {
	private final JScrollPane scrollPane;
	private AdvantikProxyWebService webService;
	/**
	 * Rebuilt on each updateForm call; both handleSelectableOptions and updateData iterate over
	 * it.
	 */
	private Map<WorkstationData, MapWorkstationRowPanel> rows;

	public MapUnknownWorkstationsForm() {
		super(I18n.i18n("MapUnknownWorkstationsForm.Title", "Map workstations"));
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		// A client setup failure surfaces as a UserException, so the form itself cannot be
		// constructed.
		initWsClient();
		scrollPane = new JScrollPane();
		mainPanel.add(scrollPane);
		add(mainPanel);
	}

	private void initWsClient() {
		try {
			webService = AdvantikProxyClient.getAdvantikProxyWebService();
		} catch (NoSuchAlgorithmException e) {
			throw new UserException("Can not init WS client.");
		} catch (KeyManagementException e) {
			throw new UserException("Can not init WS client.");
		}
	}

	@Override
	protected void updateForm(boolean isClone) {
		UnknownWorkstationsByTaxNumber data = getData();
		rows = new HashMap<>();
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		List<QuasaraCustomer> quasaraCustomers =
				getQuasaraCustomers(data.getTaxNumber());
		// Throws before any row is built, so the scroll pane keeps whatever view it held before.
		if (quasaraCustomers.isEmpty()) {
			throw new UserException(I18n
					.i18n("MapUnknownWorkstationsForm.QuasaraCustomerNotFound",
							"No active quasara customer found for tax number {0}",
							new Object[]{data.getTaxNumber()}));
		}
		boolean isFirst = true;
		for (WorkstationData workstationData : data.getWorkstations()) {
			// Places separators only between rows: three workstations get two separators.
			if (!isFirst) {
				JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
				panel.add(separator);
			}
			MapWorkstationRowPanel row = new MapWorkstationRowPanel(workstationData,
					quasaraCustomers);
			// Reacts only to the two combo-box change commands; other events from the row are
			// ignored.
			row.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ("CustomerWorkstationComboBoxValueChanged".equals(e.getActionCommand())
							|| "MgCustomerComboBoxValueChanged".equals(e.getActionCommand())) {
						handleSelectableOptions();
					}
				}
			});
			rows.put(workstationData, row);
			panel.add(row);
			isFirst = false;
		}

		scrollPane.getViewport().setView(new MarginHungryPanel(1, 1, panel));
	}

	private void handleSelectableOptions() {
		Set<CustomerWorkstationOption> alreadySelectedCustomerWorkstationOptions =
				new HashSet<>();
		// Gathers the concrete workstations picked in any row. For example, if row A picks
		// workstation W1 and row B picks "Add new", the set is {W1}.
		for (MapWorkstationRowPanel rowPanel : rows.values()) {
			CustomerWorkstationOption selectedCustomerWorkstationOption =
					rowPanel.getSelectedCustomerWorkstationOption();
			// Action options are left out, so several rows may choose the same action.
			if (!selectedCustomerWorkstationOption.isActionSpecific()) {
				alreadySelectedCustomerWorkstationOptions
						.add(selectedCustomerWorkstationOption);
			}
		}
		for (MapWorkstationRowPanel rowPanel : rows.values()) {
			// Every row receives the same set, including the row that holds a given selection.
			rowPanel.updateSelectableWorkstations(alreadySelectedCustomerWorkstationOptions);
		}
	}

	private List<QuasaraCustomer> getQuasaraCustomers(String taxNumber) {
		List<QuasaraCustomer> quasaraCustomers = new ArrayList<>();
		List<Organization> organizations =
				PartyDAO.getInstance(getSession()).findOrganizationsByTaxNumber(taxNumber, true);
		// Only organization units are checked for the role; the organizations themselves are not.
		for (Party party : organizations) {
			for (Party orgUnit : party.getOrganizationUnits()) {
				addIfQuasaraCustomer(quasaraCustomers, orgUnit);
			}
		}
		return quasaraCustomers;
	}

	private void addIfQuasaraCustomer(List<QuasaraCustomer> quasaraCustomers, Party party) {
		QuasaraCustomer quasaraCustomer =
				(QuasaraCustomer) party.getRole(QuasaraCustomer.class);
		// Active means installed and not yet ended; roles with no installation date are skipped.
		if (quasaraCustomer != null && quasaraCustomer.getInstallationDate() != null &&
				quasaraCustomer.getEndOfUse() == null) {
			quasaraCustomers.add(quasaraCustomer);
		}
	}

	@Override
	protected void updateData() {
		// HashMap order is unspecified, so rows are processed in no fixed order.
		for (Map.Entry<WorkstationData, MapWorkstationRowPanel> entry : rows.entrySet()) {
			WorkstationData workstationData = entry.getKey();
			QuasaraCustomer selectedQuasaraCustomer =
					entry.getValue().getSelectedQuasaraCustomer();
			CustomerWorkstationOption selectedCustomerWorkstationOption =
					entry.getValue().getSelectedCustomerWorkstationOption();
			if (selectedCustomerWorkstationOption.isActionSpecific()) {
				CustomerWorkstationOption.Action action =
						selectedCustomerWorkstationOption.getAction();
				switch (action) {
					// The selected customer is used only here, as the owner of the new
					// workstation.
					case ADD_NEW:
						createNewCustomerWorkstation(workstationData, selectedQuasaraCustomer);
						break;
					case DELETE:
						markWorkstationAsDeleted(workstationData);
						break;
					case DO_NOT_TRACK:
						doNotTrackWorkstation(workstationData);
						break;
					case DO_NOTHING:
						break;
					default:
						throw new UnsupportedOperationException("Unknown action " + action);
				}
			} else {
				// A non-action option always carries a workstation, because isActionSpecific is
				// false only when action is null.
				updateUuidOnCustomerWorkstation(workstationData,
						selectedCustomerWorkstationOption.getCustomerWorkstation());
			}
		}
		// Fired only after every row succeeds. If one row throws, the changes already committed
		// for earlier rows stay in place.
		fireActionPerformed("UnknownWorkstationHandled");
	}

	private void doNotTrackWorkstation(WorkstationData workstationData) {
		webService.doNotTrackWorkstation(workstationData.getUuid());
	}

	private void markWorkstationAsDeleted(WorkstationData workstationData) {
		webService.setWorkstationDeleted(workstationData.getUuid());
	}

	private void updateUuidOnCustomerWorkstation(WorkstationData workstationData,
												 CustomerWorkstation selectedCustomerWorkstation) {
		Session session = findOrCreateSession();
		Transaction tx = session.beginTransaction();
		// Reloads the workstation into this session before changing it, because the option's
		// object came from an earlier load.
		selectedCustomerWorkstation = (CustomerWorkstation) HibernateUtils
				.loadInSession(session, selectedCustomerWorkstation);
		selectedCustomerWorkstation.setQuasaraUuid(workstationData.getUuid());
		selectedCustomerWorkstation.setProgramVersion(workstationData.getAppVersion());
		selectedCustomerWorkstation.save(session);
		// The database commit happens before the web service call, so a failing
		// setWorkstationKnown leaves the saved UUID in place.
		tx.commit();
		webService
				.setWorkstationKnown(workstationData.getUuid(), selectedCustomerWorkstation.getId());
	}

	private void createNewCustomerWorkstation(WorkstationData workstationData,
											  QuasaraCustomer selectedQuasaraCustomer) {
		Session session = findOrCreateSession();
		Transaction tx = session.beginTransaction();
		// Reloads the customer into this session before its workstation collection is changed.
		selectedQuasaraCustomer =
				(QuasaraCustomer) HibernateUtils.loadInSession(session, selectedQuasaraCustomer);
		CustomerWorkstation newCustomerWorkstation = new CustomerWorkstation();
		newCustomerWorkstation.setQuasaraUuid(workstationData.getUuid());
		newCustomerWorkstation.setName(workstationData.getName());
		newCustomerWorkstation.setProgramVersion(workstationData.getAppVersion());
		// The new workstation is saved through its owning customer rather than directly. Its id is
		// read after the commit so it can be passed to setWorkstationKnown.
		selectedQuasaraCustomer.getCustomerWorkstations().add(newCustomerWorkstation);
		selectedQuasaraCustomer.save(session);
		tx.commit();
		webService
				.setWorkstationKnown(workstationData.getUuid(), newCustomerWorkstation.getId());
	}


	@Override
	public boolean isModified() {
		// Always reports the form as unmodified, whatever the rows show.
		return false;
	}
}
