/*
 * Shows each queued bank account match result as text and offers one action that applies it. The
 * description lists register accounts the organization lacks and organization accounts the
 * register does not list, each as a number with its bank name. The Update button passes the
 * current result to the updater's updateOrganization, which writes the changes in its own session,
 * and then moves on to the next candidate.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

public class BankAccountDiffForm extends DifferencesForm<BankAccountsMatchResult> {

    public BankAccountDiffForm(List<BankAccountsMatchResult> updateCandidates, MatchingPartiesRegisterUpdater updater) {
        super(updateCandidates, updater);
    }

    @Override
    protected void performAfterCurrentCandidateUpdated() {
    }

    @Override
    String getDifferenceDescription(BankAccountsMatchResult matchResult) {
        Set<BankAccount> missingAccounts = matchResult.getMissingAccounts();
        Set<BankAccount> invalidAccounts = matchResult.getInvalidAccounts();
        String missingAccountsText = buildAccountsListText(missingAccounts);
        String invalidAccountsText = buildAccountsListText(invalidAccounts);
        // Both blocks come after two leading newlines, so two empty sets return just those two
        // newlines. With one missing and one invalid account the text is the missing header, its
        // line, a blank line, and then the invalid header and its line, with each line ending in a
        // newline.
        String description = "\n\n";
        if (!missingAccounts.isEmpty()) {
            description += "" +
                    I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.MissingBankAccounts", "Missing accounts in Advantik:") +
                    "\n" +
                    missingAccountsText + "\n";
            if (!invalidAccounts.isEmpty()) description += "\n";
        }
        if (!invalidAccounts.isEmpty())
            description += I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.InvalidBankAccounts", "Invalid accounts in Advantik:") +
                    "\n" +
                    invalidAccountsText + "\n";
        return description;
    }

    private String buildAccountsListText(Set<BankAccount> accounts) {
        List<String> accountStrings = new ArrayList<>();
        for (BankAccount account : accounts) {
            Bank bank = account.getBank();
            // An account without a bank still gets a line, with a localized not-found text in
            // place of the bank name, so number 123 shows as "123 (Bank not found)" in the default
            // language.
            accountStrings.add(account.getNumber() + " (" + (bank == null ? I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.BankNotFound", "Bank not found") : bank.getName()) + ")");
        }
        return StringUtils.build(accountStrings, "\n");
    }

    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        return null;
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<>();
        MgButton updateButton = new MgButton(I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.UpdateButton", "Update"));
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MatchingPartiesRegisterUpdater) updater).updateOrganization(getCurrentMatchResult(), null);
                showNextCandidate();
            }
        });
        buttons.add(updateButton);
        return buttons;
    }
}
