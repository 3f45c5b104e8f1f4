/*
 * Shows each queued organization's bank-account difference as two optional lists, missing accounts
 * and invalid accounts, with each entry's bank name. There is no save-previous option. Its single
 * Update button passes the current result to the updater with null options and then moves to the
 * next candidate.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

public class BankAccountDiffForm extends DifferencesForm<BankAccountsMatchResult> {

    public BankAccountDiffForm(List<BankAccountsMatchResult> updateCandidates,
                               MatchingPartiesRegisterUpdater updater) {
        super(updateCandidates, updater);
    }

    @Override
    protected void performAfterCurrentCandidateUpdated() {
    }

    @Override
    String getDifferenceDescription(BankAccountsMatchResult matchResult) {
        Set<BankAccountNumber> missingAccounts = matchResult.getMissingAccounts();
        Set<BankAccountNumber> invalidAccounts = matchResult.getInvalidAccounts();

        String missingAccountsText = buildAccountsListText(missingAccounts);
        String invalidAccountsText = buildAccountsListText(invalidAccounts);

        String description = "\n\n";
        // Example: one missing account and no invalid ones gives "\n\n", the missing heading,
        // "\n", the account line and "\n". The extra blank line is added only when both lists are
        // non-empty.
        if (!missingAccounts.isEmpty()) {
            description +=
                    I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.MissingBankAccounts",
                            "Missing accounts in Advantik:") + "\n" + missingAccountsText + "\n";
            if (!invalidAccounts.isEmpty()) {
                description += "\n";
            }
        }
        if (!invalidAccounts.isEmpty()) {
            description +=
                    I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.InvalidBankAccounts",
                            "Invalid accounts in Advantik:") + "\n" + invalidAccountsText + "\n";
        }

        return description;
    }

    private String buildAccountsListText(Set<BankAccountNumber> accounts) {
        List<String> accountStrings = new ArrayList<>();
        for (BankAccountNumber account : accounts) {
            Bank bank = account.getBank();
            // Each line is the identifier followed by the bank name in parentheses, or by the
            // bank-not-found text when the account has no bank.
            accountStrings.add(account.getIdentifier() + " (" + (bank == null ?
                    I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.BankNotFound", "Bank not found") :
                    bank.getName()) + ")");
        }
        return StringUtils.build(accountStrings, "\n");
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<>();
        MgButton updateButton = new MgButton(I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.UpdateButton", "Update"));
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MatchingPartiesRegisterUpdater)updater).updateOrganization(getCurrentMatchResult(), null);
                showNextCandidate();
            }
        });
        buttons.add(updateButton);
        return buttons;
    }

    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        // Null makes the base form omit the checkbox, so isSavePreviousValue reports false.
        return null;
    }
}
