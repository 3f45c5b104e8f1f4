/*
 * Runs one pass that compares operating organizations with the parties register, and lets
 * subclasses decide what counts as a difference and how to fix it. performUpdate checks that the
 * register is enabled and refreshes it, then calls initialize. It then starts a long-running task
 * that opens a Hibernate session and a register database connection, looks up each organization by
 * VAT number and passes the register record to handleParty. When the task finishes,
 * performAfterCompletion shows either a no-differences message or a modal matching form that walks
 * through candidates via getCandidatesSize, getCandidateByIndex and updateCandidate.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.party.PartiesRegisterRenewalForm;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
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
import si.quasara.common.util.StringUtils;

public abstract class PartiesRegisterUpdater {

	/**
	 * Filled once at class load with the zip code of every Slovenian post whose city name contains
	 * a hyphen.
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
	 * Opened when matching starts and closed when it ends.
	 */
	private Connection connection;

	protected PartiesRegisterUpdater() {
	}

	private void checkForRegisterUpdates() {
		// Both calls complete before onUpdate, so any register upgrade is applied before matching
		// begins.
		UpgradeManager.getInstance().refreshFromUpgradeServer();
		UpgradeManager.getInstance().performPartiesRegisterUpgrade(null);
	}

	/**
	 * Perform update.
	 */
	public void performUpdate() {

		// Without an enabled register no matching runs, and the user is offered a renewal dialog
		// instead.
		if (Application.isPartiesRegisterEnabled()) {
			checkForRegisterUpdates();
			onUpdate();
		} else {
			showRenewalDialog();
		}
	}

	private void onUpdate() {

		// Subclass setup runs on the calling thread before the task starts, so any dialog it shows
		// is answered first.
		initialize();

		LongRunningTaskUtils.runTask(
				null,
				new LongRunningTask() {

					@Override
					public void run(ProgressCallBack progressCallBack) {

						Session session = HibernateUtils.createSession();

						try {
							// The connection is kept in a field because findInRegister reads it;
							// it exists only while run executes.
							connection = PartiesRegisterUtils.connectToDatabase();
							onUpdateStarted(session);

							List<Organization> organizations = PartyDAO.getInstance(session).findAllOperatingOrganizations();

							BigDecimal organizationsListSize = new BigDecimal(organizations.size());

							for (int i = 0; i < organizations.size(); i++) {

								Organization organization = organizations.get(i);

								String vatNumber = organization.getVatNumber();

								// Organizations whose VAT digits equal the default party's are
								// skipped, so the own company is never looked up. A null VAT
								// number is treated as empty.
								if (!StringUtils.extractDigits(StringUtils.emptyIfNull(vatNumber)).equals(StringUtils.extractDigits(Party.defaultParty().getVatNumber()))) {
									PartyRegisterData partyRegisterData = findInRegister(vatNumber);

									handleParty(partyRegisterData, organization);

									// Progress uses integer division rounded half up. For example,
									// i = 2 of 3 organizations gives 200 / 3 = 66.67, reported as
									// 67. Progress is updated only for organizations that were
									// looked up.
									int progressPercentage = new BigDecimal(i * 100).divide(organizationsListSize, RoundingMode.HALF_UP).intValue();
									progressCallBack.updateProgress(progressPercentage);
								}
							}
						} catch (SQLException e) {
							throw new RuntimeException(e);
						} finally {
							// Both resources are released even when matching fails, and the
							// connection field is reset to null even if closing it throws.
							session.close();
							if (connection != null) {
								try {
									connection.close();
								} catch (SQLException e) {
									throw new RuntimeException(e);
								} finally {
									connection = null;
								}
							}
						}
					}

					@Override
					public String getTitle() {
						return I18n.i18n("PartiesRegisterUpdates.ProgressDialogTitle", "Parties register updater");
					}

					@Override
					public String getMajorText() {
						return I18n.i18n("PartiesRegisterUpdates.AnalyzingData", "Analyzing data ...");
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
						// Delegates to the outer class's performAfterCompletion, which subclasses
						// may override.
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
		return PartiesRegisterUtils.findPartyByVat(connection, vatNumber);
	}

	protected void performAfterCompletion() {

		// The candidates are those gathered by handleParty during the task.
		if (getCandidatesSize() == 0) {
			showNoDifferenceDialog();
		} else {
			MatchingForm form = getMatchingForm();

			form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
			final MgDialog dialog = new MgDialog(
					null,
					si.quasara.common.i18n.I18n.i18n("PartiesRegisterUpdater.DifferenceFoundDialog.Title", "Organization update"),
					true,
					form);

			dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
			// "Close" disposes the dialog; "NextCandidateShown" repacks it so the dialog fits the
			// new candidate's content.
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ("Close".equals(e.getActionCommand())) {
						dialog.dispose();
					} else if ("NextCandidateShown".equals(e.getActionCommand())) {
						dialog.pack();
					}
				}
			});

			// The first candidate is loaded before the first pack, so the initial size fits it.
			// The modal dialog then blocks here until it is closed.
			form.showNextCandidate();
			dialog.pack();
			dialog.setVisible(true);
		}
	}

	protected abstract MatchingForm getMatchingForm();

	protected void showNoDifferenceDialog() {
		MgOptionPane.showMessageDialog(null,
				I18n.i18n("PartiesRegisterUpdater.NoDifferencesFoundDialog.Message", "No differences found in register."));
	}

	private void showRenewalDialog() {

		final PartiesRegisterRenewalForm form = new PartiesRegisterRenewalForm();
		final MgDialog dialog = new MgDialog(
				null,
				form.getName(),
				true,
				form);

		dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
		form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();

				// On OK the renewal string is validated and stored. A failed validation raises a
				// UserException with the form's message, after the dialog is already disposed. Any
				// other command only hides the dialog.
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
