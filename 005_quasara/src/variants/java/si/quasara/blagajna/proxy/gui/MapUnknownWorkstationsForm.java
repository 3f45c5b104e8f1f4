/*
 * Edit form for mapping reported workstations that share one tax number onto customer workstation
 * records. updateForm finds eligible customer roles in the organization units of organizations
 * with that tax number, then builds one row panel per reported workstation. Whenever a row's combo
 * selection changes, every row receives the set of existing customer workstations chosen so far.
 * updateData then goes through the rows. Depending on each selection, it creates a new record,
 * links the reported UUID to an existing record, or asks the web service to mark the workstation
 * deleted or untracked. Finally it fires UnknownWorkstationHandled.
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
     * Keyed by the reported workstation data, so it depends on WorkstationData equality. It is
     * rebuilt on each updateForm call and read by updateData, in no fixed order.
     */
    private Map<WorkstationData, MapWorkstationRowPanel> rows;

    public MapUnknownWorkstationsForm() {
        super(I18n.i18n("MapUnknownWorkstationsForm.Title", "Map workstations"));
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        // The web service client is created before any data is shown; if it fails, construction
        // aborts with a UserException.
        initWsClient();
        scrollPane = new JScrollPane();
        mainPanel.add(scrollPane);
        add(mainPanel);
    }

    private void initWsClient() {
        try {
            this.webService = AdvantikProxyClient.getAdvantikProxyWebService();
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

        // Checked before any row is built, so a tax number without an eligible customer stops the
        // form with a message naming that number.
        List<QuasaraCustomer> quasaraCustomers = getQuasaraCustomers(data.getTaxNumber());
        if (quasaraCustomers.isEmpty()) {
            throw new UserException(I18n.i18n("MapUnknownWorkstationsForm.QuasaraCustomerNotFound",
                    "No active quasara customer found for tax number {0}", new Object[]{data.getTaxNumber()}));
        }

        // Separators go only between rows, never before the first.
        boolean isFirst = true;
        for (WorkstationData workstationData : data.getWorkstations()) {
            if (!isFirst) {
                JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
                panel.add(separator);
            }
            MapWorkstationRowPanel row = new MapWorkstationRowPanel(workstationData, quasaraCustomers);
            row.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only the two combo-change commands refresh the selectable options; other
                    // events from a row are ignored.
                    if ("CustomerWorkstationComboBoxValueChanged".equals(e.getActionCommand()) ||
                            "MgCustomerComboBoxValueChanged".equals(e.getActionCommand())) {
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
        // Collects the workstation choices currently selected in all rows. Action choices are left
        // out because several rows may pick the same action. The whole set is then passed to every
        // row, including the row that holds each choice.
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
     * @param taxNumber Tax number of the Advantik workstation's organization.
     * @return Active quasara customers among organization units of active organizations with that tax number.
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

    /**
     * Accepts an organization unit only if it has the customer role with an installation date set
     * and no end-of-use date.
     */
    private void addIfQuasaraCustomer(List<QuasaraCustomer> quasaraCustomers, Party party) {
        QuasaraCustomer quasaraCustomer = (QuasaraCustomer) party.getRole(QuasaraCustomer.class);
        if (quasaraCustomer != null && quasaraCustomer.getInstallationDate() != null &&
                quasaraCustomer.getEndOfUse() == null) {
            quasaraCustomers.add(quasaraCustomer);
        }
    }

    @Override
    protected void updateData() {
        // Each row is applied through its own transaction or web call, so a failure part way
        // through leaves the earlier rows already committed.
        for (Map.Entry<WorkstationData, MapWorkstationRowPanel> entry : this.rows.entrySet()) {
            WorkstationData workstationData = entry.getKey();
            QuasaraCustomer selectedQuasaraCustomer = entry.getValue().getSelectedQuasaraCustomer();
            CustomerWorkstationOption selectedCustomerWorkstationOption = entry.getValue().getSelectedCustomerWorkstationOption();
            if (selectedCustomerWorkstationOption.isActionSpecific()) {
                CustomerWorkstationOption.Action action = selectedCustomerWorkstationOption.getAction();
                switch (action) {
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
                        throw new UnsupportedOperationException("Unknown action " + action);
                }
            } else {
                // A workstation choice links the reported UUID and application version to that
                // existing record.
                updateUuidOnCustomerWorkstation(workstationData, selectedCustomerWorkstationOption.getCustomerWorkstation());
            }
        }
        fireActionPerformed("UnknownWorkstationHandled");
    }

    private void doNotTrackWorkstation(WorkstationData workstationData) {
        webService.doNotTrackWorkstation(workstationData.getUuid());
    }

    private void markWorkstationAsDeleted(WorkstationData workstationData) {
        webService.setWorkstationDeleted(workstationData.getUuid());
    }

    private void updateUuidOnCustomerWorkstation(WorkstationData workstationData, CustomerWorkstation selectedCustomerWorkstation) {
        Session session = findOrCreateSession();
        // The database change is committed before the web service is told about the mapping, so
        // the remote side receives the id of a saved record.
        Transaction tx = session.beginTransaction();

        // Reattaches the record chosen in the combo to this session before changing it, because
        // the row's object was loaded elsewhere.
        selectedCustomerWorkstation = (CustomerWorkstation) HibernateUtils.loadInSession(session, selectedCustomerWorkstation);
        selectedCustomerWorkstation.setQuasaraUuid(workstationData.getUuid());
        selectedCustomerWorkstation.setProgramVersion(workstationData.getAppVersion());
        selectedCustomerWorkstation.save(session);

        tx.commit();

        webService.setWorkstationKnown(workstationData.getUuid(), selectedCustomerWorkstation.getId());
    }

    private void createNewCustomerWorkstation(WorkstationData workstationData, QuasaraCustomer selectedQuasaraCustomer) {
        Session session = findOrCreateSession();
        Transaction tx = session.beginTransaction();

        selectedQuasaraCustomer = (QuasaraCustomer) HibernateUtils.loadInSession(session, selectedQuasaraCustomer);
        CustomerWorkstation newCustomerWorkstation = new CustomerWorkstation();
        newCustomerWorkstation.setQuasaraUuid(workstationData.getUuid());
        newCustomerWorkstation.setName(workstationData.getName());
        newCustomerWorkstation.setProgramVersion(workstationData.getAppVersion());
        // The new record is added to the customer's collection and the customer is saved. Its id
        // is read after commit for the setWorkstationKnown call.
        selectedQuasaraCustomer.getCustomerWorkstations().add(newCustomerWorkstation);
        selectedQuasaraCustomer.save(session);

        tx.commit();

        webService.setWorkstationKnown(workstationData.getUuid(), newCustomerWorkstation.getId());
    }

    @Override
    public boolean isModified() {
        return false;
    }
}
