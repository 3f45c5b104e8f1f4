/*
 * Runs a register comparison over all operating organizations and lets the user apply the
 * differences. performUpdate refreshes the register from the upgrade server first, or shows a
 * renewal dialog when the register is not enabled. onUpdate calls the subclass's initialize, then
 * starts a long-running task that opens a Hibernate session and a register connection and looks up
 * each organization by VAT number. Minor differences are applied at once when the subclass allows
 * it, and the rest are collected. After the task, the collected candidates go to the subclass's
 * differences form in a modal dialog; forms receive this updater and call updateOrganization for
 * accepted candidates, as the VAT form does.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.party.PartiesRegisterRenewalForm;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.address.Post;
import si.quasara.blagajna.party.data.common.address.PostSlovenia;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class PartiesRegisterUpdater<T extends MatchResult,M extends PartyMatcher<T>> {

    /**
     * Zip codes of every post from PostSlovenia.getAll() whose city name contains a hyphen,
     * collected once when the class loads.
     */
    protected static final Set<String> ZIP_CODES_FOR_INITIAL_UPDATE = new HashSet<>();

    static {
        for (Post post : PostSlovenia.getAll()) {
            if (post.getCity().contains("-")) {
                ZIP_CODES_FOR_INITIAL_UPDATE.add(post.getZipCode());
            }
        }
    }

    /**
     * Opened when matching starts and closed when it ends, so each run holds its own register
     * connection for all its lookups.
     */
    private Connection connection;

    protected PartiesRegisterUpdater() {

    }

    private void checkForRegisterUpdates() {
        // Both calls finish before onUpdate starts, so matching begins only after the register
        // upgrade call returns.
        UpgradeManager.getInstance().refreshFromUpgradeServer();
        UpgradeManager.getInstance().performPartiesRegisterUpgrade(null);
    }

    public void performUpdate() {
        if (Application.isPartiesRegisterEnabled()) {
            checkForRegisterUpdates();
            onUpdate();
        }
        else {
            showRenewalDialog();
        }
    }

    private void onUpdate() {
        // Runs before runTask is called, so any dialog a subclass shows here, such as the name
        // question, comes before the progress dialog.
        initialize();
        // The run method fills this list and performAfterCompletion reads it; both anonymous-class
        // methods capture the same instance.
        List<T> updateCandidates = new ArrayList<>();
        LongRunningTaskUtils.runTask(null, new LongRunningTask() {
            @Override
            public void run(ProgressCallBack progressCallBack) {
                Session session = HibernateUtils.createSession();
                try {
                    // Kept in the field because findInRegister reads it; the finally block resets
                    // the field, so each run opens its own connection.
                    connection = PartiesRegisterUtils.connectToDatabase();
                    onBeforeMatching(session);
                    M partyMatcher = getPartyMatcher();
                    List<Organization> organizations = PartyDAO.getInstance(session).findAllOperatingOrganizations();
                    BigDecimal organizationsListSize = new BigDecimal(organizations.size());
                    for (int i=0; i<organizations.size(); i++) {
                        Organization organization = organizations.get(i);
                        PartyRegisterData partyRegisterData = findInRegister(organization.getVatNumber());
                        // Organizations whose VAT number is not found in the register produce no
                        // result at all.
                        if (partyRegisterData != null) {
                            T matchResult = partyMatcher.match(organization,partyRegisterData);
                            if (matchResult.hasDifference()) {
                                // A minor difference is applied immediately only when the subclass
                                // allows it; every other difference waits for the user in
                                // updateCandidates.
                                if (matchResult.isMinorDifference() && handleMinorDifferencesAutomatically()) {
                                    // Automatic updates never record the previous value, and they
                                    // keep the organization's stored full-name preference.
                                    UpdateOptions options = new UpdateOptions(false);
                                    options.setUpdateWithFullName(organization.useFullNameAtRegisterUpdates());
                                    updateOrganization(matchResult,options);
                                }
                                else {
                                    updateCandidates.add(matchResult);
                                }
                            }
                        }
                        // The 4 is BigDecimal's ROUND_HALF_UP rounding mode, and the quotient
                        // keeps the dividend's scale of 0. Example: with 3 organizations the loop
                        // reports 0, 33 and 67. Because i is read before the step, 100 is never
                        // reported here, and an empty list skips the loop, so there is no division
                        // by zero.
                        int progressPercentage = (new BigDecimal(i*100)).divide(organizationsListSize,4).intValue();
                        progressCallBack.updateProgress(progressPercentage);
                    }
                }
                catch (SQLException e) {
                    // SQL errors from connecting or from lookups are rethrown unchecked so they
                    // can leave run.
                    throw new RuntimeException(e);
                }
                finally {
                    // The session is closed first, then the register connection. The field is
                    // cleared even when closing the connection fails, and that failure is rethrown
                    // unchecked.
                    session.close();
                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                        finally {
                            connection = null;
                        }
                    }
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("PartiesRegisterUpdates.ProgressDialogTitle","Parties register updater");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("PartiesRegisterUpdates.AnalyzingData","Analyzing data ...");
            }

            @Override
            public String getMinorText() {
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
                // With no candidates only a message is shown; otherwise the subclass form opens in
                // a modal dialog.
                if (updateCandidates.isEmpty()) {
                    showNoDifferenceDialog();
                }
                else {
                    DifferencesForm form = getDifferencesForm(updateCandidates);
                    form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                    MgDialog dialog = new MgDialog(null, si.quasara.common.i18n.I18n.i18n("PartiesRegisterUpdater.DifferenceFoundDialog.Title","Organization update"),true,form);
                    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                    // "Close" disposes the dialog, and "NextCandidateShown" repacks it so its size
                    // fits the candidate just shown.
                    form.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if ("Close".equals(e.getActionCommand())) {
                                dialog.dispose();
                            }
                            else if ("NextCandidateShown".equals(e.getActionCommand())) {
                                dialog.pack();
                            }
                        }
                    });
                    // The first candidate is shown before the first pack so the dialog's initial
                    // size fits it.
                    form.showNextCandidate();
                    dialog.pack();
                    dialog.setVisible(true);
                }
            }
        });
    }

    protected abstract boolean handleMinorDifferencesAutomatically();

    protected abstract void initialize();

    protected abstract void onBeforeMatching(Session session);

    protected abstract void onUpdateOrganization(Session session, Organization organization, T matchResult, UpdateOptions options);

    protected abstract DifferencesForm getDifferencesForm(List<T> updateCandidate);

    protected abstract M getPartyMatcher();

    protected void showNoDifferenceDialog() {
        MgOptionPane.showMessageDialog(null,
                I18n.i18n("PartiesRegisterUpdater.NoDifferencesFoundDialog.Message","No differences found in register."));
    }

    /**
     * Opens its own session and reloads the organization into it, because candidates outlive the
     * matching session, which is already closed. The subclass changes the entity before the
     * transaction begins, the save and commit happen inside it, and the session is closed even
     * when saving fails.
     */
    protected void updateOrganization(T matchResult, UpdateOptions options) {
        Session session = HibernateUtils.createSession();
        try {
            Organization organization = (Organization) HibernateUtils.loadInSession(session,matchResult.getOrganization());
            onUpdateOrganization(session, organization, matchResult, options);
            Transaction tx = session.beginTransaction();
            organization.save(session);
            tx.commit();
        }
        finally {
            session.close();
        }
    }

    /**
     * Uses the connection opened during the matching task; outside that task the field is null.
     */
    private PartyRegisterData findInRegister(String vatNumber) throws SQLException {
        return PartiesRegisterUtils.findPartyByVat(connection,vatNumber);
    }

    /**
     * Any action disposes the dialog first. "OK" validates the renewal string and updates the
     * setting, throwing a UserException with the form's message if that fails; any other command
     * only hides the dialog.
     */
    private void showRenewalDialog() {
        PartiesRegisterRenewalForm form = new PartiesRegisterRenewalForm();
        MgDialog dialog = new MgDialog(null, form.getName(),true,form);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                if ("OK".equals(e.getActionCommand())) {
                    boolean renewalSuccess = form.validateRenewalStringAndUpdateSetting();
                    if (!renewalSuccess) {
                        throw new UserException(form.getValidationErrorMessage());
                    }
                }
                else {
                    dialog.setVisible(false);
                }
            }
        });
        dialog.pack();
        dialog.setVisible(true);
    }
}
