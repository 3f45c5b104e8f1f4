/*
 * Shows the workstations that the proxy web service reports as unknown, one table row per tax
 * number, with a Map edit action and a Do not track row action. loadData fetches the list, looks
 * up matching parties with one Hibernate query, and groups the records into
 * UnknownWorkstationsByTaxNumber objects that carry their party. The edit form removes its row
 * when it fires an action. Do not track asks for confirmation, reports each workstation to the web
 * service, then removes the row.
 */
package si.quasara.blagajna.proxy.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyManagementException;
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
    // loadData is evaluated as an argument to super, so the web service and the database are
    // queried every time this form is constructed.
    super(I18n.i18n("UnknownWorkstationsForm.Title", I18n.i18n("UnknownWorkstationsForm.Title", "Unknown workstations")), new JSuperTable(getTableColumnProviders()), loadData(), false, false, true, false);

    getEditAction().setActionI18n(I18n.actionI18n("UnknownWorkstationsForm.EditAction", "Map", "", "Map", "Map", "/icons16/Symbol Edit.png"));

    getSuperTable().addRowAction(new DoNotTrackAction());
  }

  @Override
  protected MapUnknownWorkstationsForm createEditForm() {
    MapUnknownWorkstationsForm form = new MapUnknownWorkstationsForm();
    // Any action event from the mapping form removes the group being edited from the table, so a
    // handled group disappears without reloading.
    form.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        getSuperTable().getSuperTableModel().removeElement(form.getEditData());
      }
    });
    return form;
  }

  @Override
  protected EditFormBundle<MapUnknownWorkstationsForm, UnknownWorkstationsByTaxNumber> createEditFormBundle(JComponent owner, boolean modal) {
    EditFormBundle<MapUnknownWorkstationsForm, UnknownWorkstationsByTaxNumber> editFormBundle = super.createEditFormBundle(owner, modal);
    // Saving through the bundle is turned off, so the mapping form's own action event is what
    // finishes the work on a row.
    editFormBundle.disableSave();
    return editFormBundle;
  }

  /**
   * Checked exceptions from setting up the web service client are rethrown as UserException.
   */
  private static Collection<UnknownWorkstationsByTaxNumber> loadData() {
    try {
      AdvantikProxyWebService webService = AdvantikProxyClient.getAdvantikProxyWebService();
      List<WorkstationData> unknownWorkstations = webService.getUnknownWorkstations();

      Map<String,Party> partiesForUnknownWorkstations = findPartiesForUnknownWorkstations(unknownWorkstations);

      Collection<UnknownWorkstationsByTaxNumber> unknownWorkstationsByTaxNumberCollection = new MapSummarizer<UnknownWorkstationsByTaxNumber, WorkstationData>() {
        @Override
        protected UnknownWorkstationsByTaxNumber newInstance(WorkstationData object) {
          // The map lookup returns null when no Party has this tax number, so such a group has no
          // parent organization.
          return new UnknownWorkstationsByTaxNumber(partiesForUnknownWorkstations.get(object.getTaxNumber()));
        }
      }.summarize(unknownWorkstations, "taxNumber");

      return unknownWorkstationsByTaxNumberCollection;
    } catch (NoSuchAlgorithmException e) {
      throw new UserException(e);
    } catch (KeyManagementException e) {
      throw new UserException(e);
    }
  }

  /**
   * Collects the distinct tax numbers and loads all parties matching any of them with a single
   * query, keyed by tax number.
   */
  private static Map<String, Party> findPartiesForUnknownWorkstations(List<WorkstationData> unknownWorkstations) {
    Set<String> taxNumbers = new HashSet<>();
    for(WorkstationData unknownWorkstation : unknownWorkstations) {
      taxNumbers.add(unknownWorkstation.getTaxNumber());
    }

    Map<String,Party> parties = new HashMap<>();
    // Returns early with an empty map, so no session is opened and no query with an empty IN list
    // is built.
    if (taxNumbers.isEmpty()) {
      return parties;
    }

    Session session = HibernateUtils.createSession();
    try {
      Query query = session.createQuery("FROM Party WHERE taxNumber IN (:taxNumbers)");
      query.setParameterList("taxNumbers", taxNumbers);
      for (Object rsObject : query.list()) {
        Party party = (Party) rsObject;
        // String.valueOf turns the party's tax number into a String key so it can be matched
        // against the workstations' tax numbers. If two parties share a tax number, the one listed
        // later replaces the earlier one.
        parties.put(String.valueOf(party.getTaxNumber()), party);
      }
    } finally {
      // The session is closed in finally, so it is released even when the query throws.
      session.close();
    }

    return parties;
  }

  /**
   * Each column's property path is read from the row object; for example, "summary" uses
   * getSummary and "parentOrganization.name" reads the name of the attached party.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    return Arrays.asList(
        new PropertyPathTableColumnProvider("taxNumber", I18n.i18n("UnknownWorkstationsForm.TaxNumber", "Tax number"), String.class, "taxNumber"),
        new PropertyPathTableColumnProvider("parentOrganizationName", I18n.i18n("UnknownWorkstationsForm.PartyName", "Party name"), String.class, "parentOrganization.name"),
        new PropertyPathTableColumnProvider("summary", I18n.i18n("UnknownWorkstationsForm.Summary", "Summary"), String.class, "summary"),
        new PropertyPathTableColumnProvider("types", I18n.i18n("UnknownWorkstationsForm.Types", "Types"), String.class, "types"),
        new PropertyPathTableColumnProvider("count", I18n.i18n("UnknownWorkstationsForm.Count", "Count"), Integer.class, "count")
    );
  }

  private class DoNotTrackAction extends JTableAndEditFormAction {
    public DoNotTrackAction() {
      super(UnknownWorkstationsForm.this, ActionGroup.EDIT, I18n.actionI18n("UnknownWorkstationsForm.DoNotTrack", "Do not track", "", "Do not track", "Do not track", "/icons16/Symbol Delete.png"), false, true, false);
    }

    @Override
    public void performAction(ActionEvent e) {
      UnknownWorkstationsByTaxNumber data = UnknownWorkstationsForm.this.getSelectedData();
      MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(UnknownWorkstationsForm.this, I18n.i18n("UnknownWorkstationsForm.DoNotTrackDialogMessage", "You will set {0} not to track.", data.getSummary()), I18n.i18n("UnknownWorkstationsForm.DoNotTrackDialogTitle", "Warning"), MgOptionPane.OptionType.OK_CANCEL_OPTION);
      if(answer.equals(MgOptionPaneAnswer.OK)) {
        try {
          AdvantikProxyWebService webService = AdvantikProxyClient.getAdvantikProxyWebService();
          // Sends one web service call per workstation UUID. If a call throws, the calls already
          // sent stay applied and the row is not removed.
          for (WorkstationData workstationData : data.getWorkstations()) {
            webService.doNotTrackWorkstation(workstationData.getUuid());
          }
          // The row is removed only after every workstation in the group has been reported.
          UnknownWorkstationsForm.this.getSuperTable().getSuperTableModel().removeElement(data);
        } catch (NoSuchAlgorithmException ex) {
          throw new UserException("Can not init WS client.");
        } catch (KeyManagementException ex) {
          throw new UserException("Can not init WS client.");
        }
      }
    }
  }
}
