/*
 * Drives a batch comparison of all operating organizations against the party register. When the
 * register feature is enabled, it lets the subclass prepare and then runs a background task with a
 * progress dialog. The task opens a session, looks up each organization whose eight-digit tax
 * number is unprefixed or SI-prefixed, and hands the register result to the subclass. Afterwards
 * it shows either a no-differences message or a modal form that walks through the subclass's
 * candidates. When the feature is disabled, a renewal form is shown instead.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.PartiesRegisterRenewalForm;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Post;
import si.quasara.blagajna.party.data.common.address.PostSlovenia;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public abstract class PartiesRegisterUpdater {

    //todo: move all UI references to subclasses!
    protected static final Set<String> ZIP_CODES_FOR_INITIAL_UPDATE = new HashSet<>();

    static {
        for (Post post : PostSlovenia.getAll()) {
            if (post.getCity().contains("-")) {
                ZIP_CODES_FOR_INITIAL_UPDATE.add(post.getZipCode());
            }
        }
    }

    protected PartiesRegisterUpdater() {
    }

    public void performUpdate() {
        if (Application.isPartiesRegisterEnabled()) {
            onUpdate();
        } else {
            showRenewalDialog();
        }
    }

    private void onUpdate() {
        // Runs before the task starts, so anything it asks the user is settled before any
        // organization is handled.
        initialize();

        LongRunningTaskUtils.runTask(null, new LongRunningTask() {

            public void run(ProgressCallBack progressCallBack) {

                // Each run owns its own session, which is closed in finally even when a lookup
                // throws.
                Session session = HibernateUtils.createSession();
                try {
                    onUpdateStarted(session);

                    List<Organization> organizations = PartyDAO.getInstance(session).findAllOperatingOrganizations();
                    BigDecimal organizationsListSize = new BigDecimal(organizations.size());

                    for (int i=0;i<organizations.size();i++) {
                        Organization organization = organizations.get(i);
                        String vatNumber = organization.getVatNumber();
                        // A null VAT number becomes an empty string, so the eight-digit check
                        // simply fails for it.
                        String taxNumber = StringUtils.extractDigits(StringUtils.emptyIfNull(vatNumber));

                        // Only eight-digit tax numbers are looked up, and never the default
                        // party's own number.
                        boolean checkNanet =
                            taxNumber.length() == 8 &&
                                !taxNumber.equals(StringUtils.extractDigits(Party.defaultParty().getVatNumber()));

                        // The number must either not begin with a letter or begin with SI, so
                        // 12345678 and SI12345678 are looked up but DE12345678 is skipped. The
                        // original string, prefix included, is what gets sent to the register.
                        if (checkNanet &&
                            (!StringUtils.startsWithAlphabeticCharacter(vatNumber)
                                || vatNumber.startsWith("SI"))) {
                            PartyRegisterData partyRegisterData = findInRegister(vatNumber);
                            // A tax number the register does not know arrives here as null, so
                            // handleParty must accept a null register record.
                            PartiesRegisterUpdater.this.handleParty(partyRegisterData, organization);

                            // The quotient keeps the dividend's zero scale, giving a whole
                            // percent: index 7 of 20 organizations gives 700 / 20 = 35. Progress
                            // only moves for organizations that were actually looked up.
                            int progressPercentage = new BigDecimal(i * 100).divide(organizationsListSize, 4)
                                .intValue();
                            progressCallBack.updateProgress(progressPercentage);
                        }
                    }
                } catch (SQLException e) {
                    // Checked SQL failures escape the task as unchecked exceptions.
                    throw new RuntimeException(e);
                } finally {
                    session.close();
                }
            }

            public String getTitle() {
                return I18n.i18n("PartiesRegisterUpdates.ProgressDialogTitle", "Parties register updater");
            }

            public String getMajorText() {
                return I18n.i18n("PartiesRegisterUpdates.AnalyzingData", "Analyzing data ...");
            }

            public String getMinorText() {
                return null;
            }

            public boolean isMinorTextVisible() {
                return false;
            }

            public void performAfterCompletion() {
                // Delegates to the outer method, so subclasses can override what happens once the
                // task completes.
                PartiesRegisterUpdater.this.performAfterCompletion();
            }
        });
    }

    protected abstract void onUpdateStarted(Session session);

    protected abstract void updateCandidate(Organization organization);

    protected abstract void handleParty(PartyRegisterData partyRegisterData, Organization organization);

    protected abstract void initialize();

    protected abstract int getCandidatesSize();

    protected abstract Organization getCandidateByIndex(int index);

    private PartyRegisterData findInRegister(String vatNumber) throws SQLException {
        return PartyRegistryService.getInstance().findPartyByVat(vatNumber);
    }

    protected void performAfterCompletion() {
        // With no candidates from the subclass, only a message is shown.
        if (getCandidatesSize() == 0) {
            showNoDifferenceDialog();
        } else {
            final MatchingForm form = getMatchingForm();
            form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            final MgDialog dialog = new MgDialog(null, si.quasara.common.i18n.I18n.i18n("PartiesRegisterUpdater.DifferenceFoundDialog.Title", "Organization update"), true, form);
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            // The form signals through action commands: Close disposes the dialog, and
            // NextCandidateShown repacks it so the dialog resizes to the new candidate's content.
            form.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("Close".equals(e.getActionCommand())) {
                        dialog.dispose();
                    } else if ("NextCandidateShown".equals(e.getActionCommand())) {
                        dialog.pack();
                    }
                }
            });

            // The first candidate is loaded before packing so the initial dialog size fits it; the
            // modal dialog then blocks until it is closed.
            form.showNextCandidate();

            dialog.pack();
            dialog.setVisible(true);
        }
    }

    protected abstract MatchingForm getMatchingForm();

    protected void showNoDifferenceDialog() {
        MgOptionPane
            .showMessageDialog(
                null,
                I18n.i18n("PartiesRegisterUpdater.NoDifferencesFoundDialog.Message",
                    "No differences found in register."));
    }

    private void showRenewalDialog() {
        final PartiesRegisterRenewalForm form = new PartiesRegisterRenewalForm();
        final MgDialog dialog = new MgDialog(null, form.getName(), true, form);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);

        form.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The dialog is disposed on every command. On OK the renewal string is validated,
                // and a failure surfaces as a UserException carrying the form's message.
                dialog.dispose();

                if ("OK".equals(e.getActionCommand())) {
                    boolean renewalSuccess = form.validateRenewalStringAndUpdateSetting();
                    if (!renewalSuccess) {
                        throw new UserException(form.getValidationErrorMessage());
                    }
                } else {
                    dialog.setVisible(false);
                }
            }

        });

        dialog.pack();
        dialog.setVisible(true);
    }
}
