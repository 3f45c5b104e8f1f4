/*
 * Address variant of DifferencesForm: it shows the organization's stored full address beside the
 * register's. Its single Yes button hands the current result and the save-previous-address choice
 * to the updater, then advances to the next candidate; No and Cancel come from the base form.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.WidgetI18n;

public class AddressDifferencesForm extends DifferencesForm<AddressMatchResult> {
    
    /**
     * Assigned inside getActionButtons, which the base constructor calls before this class's field
     * initializers run; because the field has no initializer, that assignment is kept.
     */
    private MgButton updateButton;

    public AddressDifferencesForm(List<AddressMatchResult> updateCandidates, PartiesRegisterUpdater updater) {
        super(updateCandidates, updater);
    }

    @Override
    protected void performAfterCurrentCandidateUpdated() {
        
    }
    
    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        return I18n.widgetI18n("PartiesRegisterUpdater.SavePreviousAddressCheckBox", "save previous address");
    }

    @Override
    String getDifferenceDescription(AddressMatchResult matchResult) {
        // The existing address falls back to a no-address text when the organization has none,
        // while the register address is always read from getNewValue.
        return "\n\n" + 
                I18n.i18n("PartiesRegisterUpdater.AddressDifferenceFoundDialog.Old", "Existing Address:") + " " +
                (matchResult.getOldValue() != null ? 
                    matchResult.getOldValue().getFullAddress() : 
                    I18n.i18n("PartiesRegisterUpdater.AddressDifferenceFoundDialog.NoAddress", "Withoud address")) + "\n" + 
                I18n.i18n("PartiesRegisterUpdater.AddressDifferenceFoundDialog.New", "Address in register:") + " " +  
                matchResult.getNewValue().getFullAddress() + 
                "\n";
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<MgButton>();
        
        updateButton = new MgButton(MgOptionPane.OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.YES));
        updateButton.setAccelerator(MgOptionPane.OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.YES));
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Options are built at click time, so the checkbox state at that moment, not at
                // dialog creation, decides whether the old address is kept.
                UpdateOptions options = new UpdateOptions(isSavePreviousValue());
                updater.updateOrganization(getCurrentMatchResult(), options);
                showNextCandidate();
            }
        });
        buttons.add(updateButton);
        
        return buttons;
    }
}
