/*
 * Bank-account variant of DifferencesForm: it lists the register accounts the organization lacks
 * and the organization's accounts the register lacks, each with its bank name. Its Update button
 * hands the current result to updater.updateOrganization and moves to the next candidate. It
 * supplies no save-previous label, so this form has no checkbox.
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

/**
 * Dialog for handling difference between bank accounts of organization in system
 * and list of accounts obtained from register
 */
public class BankAccountDiffForm extends DifferencesForm<BankAccountsMatchResult> {
    
    public BankAccountDiffForm(List<BankAccountsMatchResult> updateCandidates, PartiesRegisterUpdater updater) {
        super (updateCandidates, updater);
    }

    @Override
    protected void performAfterCurrentCandidateUpdated() {
        
    }

    @Override
    String getDifferenceDescription(BankAccountsMatchResult differences) {
        Set<BankAccountNumber> missingAccounts = differences.getMissingAccounts();
        Set<BankAccountNumber> invalidAccounts = differences.getInvalidAccounts();
        String missingAccountsText = buildAccountsListText(missingAccounts);
        String invalidAccountsText = buildAccountsListText(invalidAccounts);
        
        // Each section appears only when its set is non-empty, with a blank line between them only
        // when both appear; with one missing and no invalid account the text is two newlines, the
        // missing-accounts heading, the account line and a newline.
        String description = "\n\n";
        if (!missingAccounts.isEmpty()) {
            description += I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.MissingBankAccounts", "Missing accounts in Advantik:") + "\n" +
                   missingAccountsText + "\n";
            if (!invalidAccounts.isEmpty()) {
                description += "\n";
            }
        }
        if (!invalidAccounts.isEmpty()) {
            description += I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.InvalidBankAccounts", "Invalid accounts in Advantik:") + "\n" +
                    invalidAccountsText + "\n";
        }
        return description;
    }
    
    /**
     * Formats each account as its identifier followed by the bank name in parentheses, or a
     * bank-not-found text when getBank returns null, and joins the lines with newlines; line order
     * follows the set's iteration order.
     */
    private String buildAccountsListText(Set<BankAccountNumber> accounts) {
        List<String> accountStrings = new ArrayList<String>();
        for (BankAccountNumber account : accounts) {
            Bank bank = account.getBank();
                accountStrings.add(
                        account.getIdentifier() + " (" + 
                        (bank == null ?
                            I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.BankNotFound", "Bank not found") : 
                            bank.getName()) + ")"
                );
        }
        return StringUtils.build(accountStrings, "\n");
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<MgButton>();
        
        MgButton updateButton = new MgButton(I18n.i18n("PartiesRegisterUpdater.BankAccountsUpdater.UpdateButton", "Update"));
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // No UpdateOptions are passed; the bank-account updater's onUpdateOrganization
                // does not read its options argument.
                updater.updateOrganization(getCurrentMatchResult(), null);
                showNextCandidate();
            }
        });
        buttons.add(updateButton);
        
        return buttons;
    }

    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        // A null label makes the base constructor skip the save-previous checkbox, so
        // isSavePreviousValue is false for this form.
        return null;
    }
}
