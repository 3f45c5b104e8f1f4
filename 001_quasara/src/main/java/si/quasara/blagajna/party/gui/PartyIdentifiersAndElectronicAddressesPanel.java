/*
 * Builds a panel that stacks the party's phone number, electronic address and bank account
 * sub-panels, each optional. Bank accounts are never shown for a person. The grid row count is
 * computed ahead of time from the enabled sections. The bank account section takes two rows,
 * because a label about the e-invoice bank account follows it. Sections that are not shown leave
 * null entries in panels, and updateForm and updateData skip those when passing party data to each
 * sub-panel.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.common.gui.mgwidget.MgLabel;

public class PartyIdentifiersAndElectronicAddressesPanel<PARTY extends Party> extends JPanel {

  private PhoneNumbersPanel<PARTY> phoneNumbersPanel;
  private ElectronicAddressesPanel<PARTY> electronicAddressesPanel;
  private BankAccountsPanel<PARTY> bankAccountsPanel;

  /**
   * Fixed order: phone numbers, electronic addresses, then bank accounts. Any of the three can be
   * null.
   */
  private MultiSomethingPanel[] panels;

  public PartyIdentifiersAndElectronicAddressesPanel(boolean isPerson) {
    this(isPerson, true, true, true);
  }

  public PartyIdentifiersAndElectronicAddressesPanel(boolean isPerson, boolean showPhoneNumbers, boolean showElectronicAddresses, boolean showBankAccounts) {
    final boolean mealRegistrationsEnabled =
      OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled()
      || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS);
    boolean showImportInfo = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DATA_IMPORT);
    boolean shouldShowBankAccounts = showBankAccounts && !isPerson;
    // Must match the number of add calls below. For example, a person with every flag on gets 1 +
    // 1 + 0 = 2 rows.
    final int rowCount = (showPhoneNumbers ? 1 : 0) + (showElectronicAddresses ? 1 : 0) + (shouldShowBankAccounts ? 2 : 0);
    // Two columns, a default horizontal gap (-1) and a vertical gap of 10 between the stacked
    // sections.
    setLayout(new GridLayoutManager(rowCount, 2, new Insets(0, 0, 0, 0), -1, 10));

    int row = 0;
    if (showPhoneNumbers) {
      phoneNumbersPanel = new PhoneNumbersPanel<PARTY>();
      phoneNumbersPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), phoneNumbersPanel.getTitle()));
      add(phoneNumbersPanel,
          new GridConstraints(row++, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));

    }
    if (showElectronicAddresses) {
      electronicAddressesPanel = new ElectronicAddressesPanel<PARTY>();
      electronicAddressesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                          electronicAddressesPanel.getTitle()));
      add(electronicAddressesPanel,
          new GridConstraints(row++, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));
    }
    if (shouldShowBankAccounts) {
      bankAccountsPanel = new BankAccountsPanel<PARTY>();
      bankAccountsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                   bankAccountsPanel.getTitle()));
      add(bankAccountsPanel,
          new GridConstraints(row++, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));
      // The e-invoice bank account label takes the row under the bank accounts list. It exists
      // only when bank accounts are shown.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      panel.add(new MgLabel(I18n.i18n("PartyBasicsForm.EInvoiceBankAccountMessageLabel.Text", "EInvoice bank account")));
      add(panel,
          new GridConstraints(row++, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));
    }
    panels = new MultiSomethingPanel[] { phoneNumbersPanel, electronicAddressesPanel, bankAccountsPanel };
  }

  public void updateForm(PARTY data, boolean isClone) {
    for (MultiSomethingPanel panel : panels) {
      if (panel != null) {
        panel.updateForm(data, isClone);
      }
    }
  }

  public void updateData(PARTY data) {
    for (MultiSomethingPanel panel : panels) {
      if (panel != null) {
        panel.updateData(data);
      }
    }
  }

  public BankAccountsPanel<PARTY> getBankAccountsPanel() {
    return bankAccountsPanel;
  }

  /**
   * Needs a panel built with showPhoneNumbers true, because phoneNumbersPanel is null otherwise.
   * The numbers are passed with true as the second argument.
   */
  public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers) {
    phoneNumbersPanel.updateForm(phoneNumbers, true);
  }

}
