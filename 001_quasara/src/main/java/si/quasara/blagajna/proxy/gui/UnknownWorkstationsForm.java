/*
 * Lists workstations that the proxy web service reports as unknown, grouped into one table row per
 * tax number, and lets the user map a group or stop tracking it. The constructor loads data once:
 * the workstation list comes from the web service, the matching parties come from the database in
 * one query, and a summarizer folds the workstations into rows. Both row actions remove the
 * handled row from the table model themselves. Mapping removes it when the edit form fires its
 * action, and do-not-track removes it after the service calls finish.
 */
package si.quasara.blagajna.proxy.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.advantik.proxy.AdvantikProxyWebService;
import si.quasara.advantik.proxy.data.WorkstationData;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditFormBundle;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.proxy.AdvantikProxyClient;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.MapSummarizer;

public class UnknownWorkstationsForm extends JTableAndEditForm<MapUnknownWorkstationsForm, UnknownWorkstationsByTaxNumber> {

    public UnknownWorkstationsForm() {
        super(I18n.i18n("UnknownWorkstationsForm.Title", I18n.i18n("UnknownWorkstationsForm.Title", "Unknown workstations")), 
                new JSuperTable(getTableColumnProviders()),
                loadData(), false, false, true, false);
        getEditAction().setActionI18n(I18n.actionI18n("UnknownWorkstationsForm.EditAction", "Map", "", "Map", "Map", "/icons16/Symbol Edit.png"));
        getSuperTable().addRowAction(new DoNotTrackAction());
    }

    @Override
    protected MapUnknownWorkstationsForm createEditForm() {
        MapUnknownWorkstationsForm form = new MapUnknownWorkstationsForm();
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The row being edited leaves the table whenever the map form reports an action,
                // so a mapped group is not offered again without reloading.
                getSuperTable().getSuperTableModel().removeElement(form.getEditData());
            }
        });
        return form;
    }

    @Override
    protected EditFormBundle<MapUnknownWorkstationsForm, UnknownWorkstationsByTaxNumber> createEditFormBundle(JComponent owner, boolean modal) {
        EditFormBundle<MapUnknownWorkstationsForm, UnknownWorkstationsByTaxNumber> editFormBundle = super.createEditFormBundle(owner, modal);
        // The bundle's own save is turned off; this form only drops rows through the listener
        // added in createEditForm.
        editFormBundle.disableSave();
        return editFormBundle;
    }

    private static Collection<UnknownWorkstationsByTaxNumber> loadData() {
        try {
            AdvantikProxyWebService webService = AdvantikProxyClient.getAdvantikProxyWebService();
            List<WorkstationData> unknownWorkstations = webService.getUnknownWorkstations();

            // Workstations whose tax number has no party get a null entry here, so their row is
            // built with a null party.
            final Map<String, Party> partiesForUnknownWorkstations = findPartiesForUnknownWorkstations(unknownWorkstations);

            // The summarizer is given the property name taxNumber, and newInstance creates each
            // group's row from the party looked up by that workstation's tax number.
            return new MapSummarizer<UnknownWorkstationsByTaxNumber, WorkstationData>() {
                @Override
                protected UnknownWorkstationsByTaxNumber newInstance(WorkstationData object) {
                    return new UnknownWorkstationsByTaxNumber(partiesForUnknownWorkstations.get(object.getTaxNumber()));
                }
            }.summarize(unknownWorkstations, "taxNumber");
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            // Key store and SSL setup errors from building the web service client reach the user
            // as a UserException.
            throw new UserException(ex);
        }
    }

    private static Map<String, Party> findPartiesForUnknownWorkstations(List<WorkstationData> unknownWorkstations) {
        Set<String> taxNumbers = new HashSet<>();
        for (WorkstationData unknownWorkstation : unknownWorkstations) {
            taxNumbers.add(unknownWorkstation.getTaxNumber());
        }
        Map<String, Party> parties = new HashMap<>();
        // With no tax numbers, no session is opened and no IN query with an empty list is run; an
        // empty map is returned.
        if (taxNumbers.isEmpty()) {
            return parties;
        }
        Session session = HibernateUtils.createSession();
        try {
            Query query = session.createQuery("FROM Party WHERE taxNumber IN (:taxNumbers)");
            query.setParameterList("taxNumbers", taxNumbers);
            for (Object rsObject : query.list()) {
                Party party = (Party) rsObject;
                // Keys are the string form of the party's tax number so they match the String tax
                // numbers of the workstations; a second party with the same number replaces the
                // first.
                parties.put(String.valueOf(party.getTaxNumber()), party);
            }
        } finally {
            // Closed in finally so a failing query still releases the session.
            session.close();
        }
        return parties;
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // The party name column reads through the nested path parentOrganization.name, while the
        // others read direct properties of the row.
        return Arrays.asList(new PropertyPathTableColumnProvider("taxNumber", I18n.i18n("UnknownWorkstationsForm.TaxNumber", "Tax number"), String.class, "taxNumber"),
                new PropertyPathTableColumnProvider("parentOrganizationName", I18n.i18n("UnknownWorkstationsForm.PartyName", "Party name"), String.class, "parentOrganization.name"),
                new PropertyPathTableColumnProvider("summary", I18n.i18n("UnknownWorkstationsForm.Summary", "Summary"), String.class, "summary"),
                new PropertyPathTableColumnProvider("types", I18n.i18n("UnknownWorkstationsForm.Types", "Types"), String.class, "types"),
                new PropertyPathTableColumnProvider("count", I18n.i18n("UnknownWorkstationsForm.Count", "Count"), Integer.class, "count"));
    }

    /**
     * Row action that asks for confirmation and then tells the service to stop tracking every
     * workstation in the selected tax number group.
     */
    private class DoNotTrackAction extends JTableAndEditFormAction {

        public DoNotTrackAction() {
            super(UnknownWorkstationsForm.this, ActionGroup.EDIT, 
                    I18n.actionI18n("UnknownWorkstationsForm.DoNotTrack", "Do not track", "", "Do not track", "Do not track", "/icons16/Symbol Delete.png"), 
                    false, true, false);
        }

        @Override
        public void performAction(ActionEvent e) {
            UnknownWorkstationsByTaxNumber data = UnknownWorkstationsForm.this.getSelectedData();

            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    UnknownWorkstationsForm.this, 
                    I18n.i18n("UnknownWorkstationsForm.DoNotTrackDialogMessage", "You will set {0} not to track.", data.getSummary()), 
                    I18n.i18n("UnknownWorkstationsForm.DoNotTrackDialogTitle", "Warning"), 
                    MgOptionPane.OptionType.OK_CANCEL_OPTION);

            // Cancel or any other answer leaves both the service and the table untouched.
            if (answer.equals(MgOptionPaneAnswer.OK)) {
                try {
                    AdvantikProxyWebService webService = AdvantikProxyClient.getAdvantikProxyWebService();
                    // One service call is made per workstation uuid, so a group with a count of 3
                    // sends three calls.
                    for (WorkstationData workstationData : data.getWorkstations()) {
                        webService.doNotTrackWorkstation(workstationData.getUuid());
                    }
                    // The row is removed only after every call has returned without an exception.
                    UnknownWorkstationsForm.this.getSuperTable().getSuperTableModel().removeElement(data);
                } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
                    throw new UserException("Can not init WS client.");
                }
            }
        }
    }
}
