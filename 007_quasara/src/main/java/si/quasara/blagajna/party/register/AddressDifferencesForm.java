/*
 * Presents each queued address difference for an organization and lets the user accept the
 * register address or skip it. It gives the base form a save-previous-address option, a block
 * comparing old and new addresses, and one Yes button that passes the current match result to the
 * updater and then moves to the next candidate.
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
     * This field is assigned inside getActionButtons while the base constructor runs. It must keep
     * having no initializer, or that initializer would run afterwards and reset it to null.
     */
    private MgButton updateButton;

    public AddressDifferencesForm(List<AddressMatchResult> updateCandidates,
                                  MatchingPartiesRegisterUpdater updater) {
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
        // A null existing address shows the no-address text instead. The register address is
        // dereferenced directly, so a result that reaches this form needs a non-null new value.
        return "\n\n" + I18n.i18n("PartiesRegisterUpdater.AddressDifferenceFoundDialog.Old", "Existing Address:") +
                " " + (matchResult.getOldValue() != null ? matchResult.getOldValue().getFullAddress() :
                I18n.i18n("PartiesRegisterUpdater.AddressDifferenceFoundDialog.NoAddress", "Withoud address")) + "\n" +
                I18n.i18n("PartiesRegisterUpdater.AddressDifferenceFoundDialog.New", "Address in register:") +
                " " + matchResult.getNewValue().getFullAddress() + "\n";
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<>();
        updateButton = new MgButton(MgOptionPane.OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.YES));
        updateButton.setAccelerator(MgOptionPane.OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.YES));
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The checkbox is read at click time. Nothing clears it between candidates, so a
                // tick stays in force for the later updates too.
                UpdateOptions options = new UpdateOptions(isSavePreviousValue());
                ((MatchingPartiesRegisterUpdater)updater).updateOrganization(getCurrentMatchResult(), options);
                showNextCandidate();
            }
        });
        buttons.add(updateButton);
        return buttons;
    }

}
