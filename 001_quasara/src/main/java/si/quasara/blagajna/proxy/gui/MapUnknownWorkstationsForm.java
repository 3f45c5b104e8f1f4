/*
 * A Swing edit form in which a user links workstations that the proxy service reports as unknown,
 * grouped by one tax number, to customer workstation records. updateForm finds active customers
 * among the organization units of organizations with that tax number and builds one row panel for
 * each reported workstation. A change in either combo box of any row starts a pass that gathers
 * the existing records chosen in all rows and gives that set to every row. updateData then goes
 * through the rows and either runs the chosen action or writes the workstation's UUID onto the
 * chosen existing record, and finally fires "UnknownWorkstationHandled". Database changes are
 * committed before the web service is told a workstation is known.
 */
package si.quasara.blagajna.proxy.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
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

    /**
     * Obtained in the constructor. A failed lookup throws UserException, so the form is never
     * built without a client.
     */
    private AdvantikProxyWebService webService;

    /**
     * Replaced on every updateForm. Both handleSelectableOptions and updateData iterate it, in
     * HashMap order, which is not the order the rows are shown in.
     */
    private Map<WorkstationData, MapWorkstationRowPanel> rows;

    public MapUnknownWorkstationsForm() {
        super(I18n.i18n("MapUnknownWorkstationsForm.Title", "Map workstations"));
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        initWsClient();
        scrollPane = new JScrollPane();
        mainPanel.add(scrollPane);
        add(mainPanel);
    }

    private void initWsClient() {
        try {
            webService = AdvantikProxyClient.getAdvantikProxyWebService();
        }
        catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new UserException("Can not init WS client.");
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        UnknownWorkstationsByTaxNumber data = getData();
        // Reset before the customer check, so if that check throws, a later updateData finds no
        // rows and only fires the event.
        rows = new HashMap<>();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // Fails before any row is built. Active means an installation date is set and no end of
        // use (see addIfQuasaraCustomer).
        List<QuasaraCustomer> quasaraCustomers = getQuasaraCustomers(data.getTaxNumber());
        if (quasaraCustomers.isEmpty()) throw new UserException(I18n.i18n("MapUnknownWorkstationsForm.QuasaraCustomerNotFound", "No active quasara customer found for tax number {0}", data.getTaxNumber()));

        // Separators go between rows only, never before the first one.
        boolean isFirst = true;
        for (WorkstationData workstationData : data.getWorkstations()) {
            if (!isFirst) {
                JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
                panel.add(separator);
            }
            MapWorkstationRowPanel row = new MapWorkstationRowPanel(workstationData, quasaraCustomers);
            row.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only these two action commands trigger the recalculation; other events from
                    // the row are ignored.
                    if ("CustomerWorkstationComboBoxValueChanged".equals(e.getActionCommand()) || "MgCustomerComboBoxValueChanged".equals(e.getActionCommand()) ) {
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
        // Action-specific options such as ADD_NEW or DELETE are left out, so only options that
        // point to an existing customer workstation are gathered. Each row's own choice is
        // included, and every row receives the same set.
        Set<CustomerWorkstationOption> alreadySelectedCustomerWorkstationOptions = new HashSet<>();
        for (MapWorkstationRowPanel rowPanel : rows.values()) {
            CustomerWorkstationOption selectedCustomerWorkstationOption = rowPanel.getSelectedCustomerWorkstationOption();
            if (!selectedCustomerWorkstationOption.isActionSpecific()) {
                alreadySelectedCustomerWorkstationOptions.add(selectedCustomerWorkstationOption);
            }
        }
        for (MapWorkstationRowPanel rowPanel : rows.values()) {
            rowPanel.updateSelectableWorkstations(alreadySelectedCustomerWorkstationOptions);
        }
    }

    /**
     * Checks only the organization units of each matching organization, not the organization party
     * itself. The query runs in the form's session.
     */
    private List<QuasaraCustomer> getQuasaraCustomers(String taxNumber) {
        List<QuasaraCustomer> quasaraCustomers = new ArrayList<>();
        List<Organization> organizations = PartyDAO.getInstance(getSession()).findOrganizationsByTaxNumber(taxNumber, true);
        for (Party party : organizations) {
            for (Party orgUnit : party.getOrganizationUnits()) {
                addIfQuasaraCustomer(quasaraCustomers, orgUnit);
            }
        }
        return quasaraCustomers;
    }

    private void addIfQuasaraCustomer(List<QuasaraCustomer> quasaraCustomers, Party party) {
        QuasaraCustomer quasaraCustomer = party.getRole(QuasaraCustomer.class);
        // For example, a customer with an installation date and an end of use set is skipped, as
        // is one with no installation date.
        if (quasaraCustomer != null && quasaraCustomer.getInstallationDate() != null && quasaraCustomer.getEndOfUse() == null) {
            quasaraCustomers.add(quasaraCustomer);
        }
    }

    @Override
    protected void updateData() {
        // Each row is handled separately, with its own transaction or remote call. If one row
        // fails, rows already handled stay done and the event is not fired.
        for (Map.Entry<WorkstationData, MapWorkstationRowPanel> entry : rows.entrySet()) {
            WorkstationData workstationData = entry.getKey();
            QuasaraCustomer selectedQuasaraCustomer = entry.getValue().getSelectedQuasaraCustomer();
            CustomerWorkstationOption selectedCustomerWorkstationOption = entry.getValue().getSelectedCustomerWorkstationOption();
            if (selectedCustomerWorkstationOption.isActionSpecific()) {
                CustomerWorkstationOption.Action action = selectedCustomerWorkstationOption.getAction();
                switch (action) {
                    case DO_NOTHING: break;
                    case ADD_NEW:
                        createNewCustomerWorkstation(workstationData, selectedQuasaraCustomer);
                        break;
                    case DELETE:
                        markWorkstationAsDeleted(workstationData);
                        break;
                    case DO_NOT_TRACK:
                        doNotTrackWorkstation(workstationData);
                        break;
                    default:
                        // Reached only for an Action constant not listed above.
                        throw new UnsupportedOperationException("Unknown action " + action);
                }
            }
            else {
                // The chosen existing record is relinked to this workstation's UUID.
                updateUuidOnCustomerWorkstation(workstationData, selectedCustomerWorkstationOption.getCustomerWorkstation());
            }
        }
        fireActionPerformed("UnknownWorkstationHandled");
    }

    private void doNotTrackWorkstation(WorkstationData workstationData) {
        // Changes only the remote service; no local database record is touched.
        webService.doNotTrackWorkstation(workstationData.getUuid());
    }

    private void markWorkstationAsDeleted(WorkstationData workstationData) {
        webService.setWorkstationDeleted(workstationData.getUuid());
    }

    private void updateUuidOnCustomerWorkstation(WorkstationData workstationData, CustomerWorkstation selectedCustomerWorkstation) {
        Session session = findOrCreateSession();
        Transaction tx = session.beginTransaction();
            // The record is obtained through loadInSession for this session, and the returned
            // instance is the one changed and saved.
            selectedCustomerWorkstation = HibernateUtils.loadInSession(session, selectedCustomerWorkstation);
            selectedCustomerWorkstation.setQuasaraUuid(workstationData.getUuid());
            // Overwrites the stored program version with the version the workstation reported.
            selectedCustomerWorkstation.setProgramVersion(workstationData.getAppVersion());
            selectedCustomerWorkstation.save(session);
        tx.commit();
        // update only after successful transaction
        webService.setWorkstationKnown(workstationData.getUuid(), selectedCustomerWorkstation.getId());
    }

    /**
     * The new record is saved through its customer's collection, so its id is only read after the
     * commit and then sent to the service.
     */
    private void createNewCustomerWorkstation(WorkstationData workstationData, QuasaraCustomer selectedQuasaraCustomer) {
        Session session = findOrCreateSession();
        Transaction tx = session.beginTransaction();
            selectedQuasaraCustomer = HibernateUtils.loadInSession(session, selectedQuasaraCustomer);
            CustomerWorkstation newCustomerWorkstation = new CustomerWorkstation();
            newCustomerWorkstation.setQuasaraUuid(workstationData.getUuid());
            newCustomerWorkstation.setName(workstationData.getName());
            newCustomerWorkstation.setProgramVersion(workstationData.getAppVersion());
            selectedQuasaraCustomer.getCustomerWorkstations().add(newCustomerWorkstation);
            selectedQuasaraCustomer.save(session);
        tx.commit();
        // update only after successful transaction
        webService.setWorkstationKnown(workstationData.getUuid(), newCustomerWorkstation.getId());
    }

    @Override
    public boolean isModified() {
        // Always false, so the form never reports unsaved changes.
        return false;
    }
}
