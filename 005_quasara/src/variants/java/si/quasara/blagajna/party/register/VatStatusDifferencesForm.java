/*
 * Differences form for VAT liability. For each candidate it shows the stored and register
 * liability together with each side's VAT number. A single button applies the register values and
 * moves on to the next candidate. There is no save-previous option and no extra step after an
 * update.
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

public class VatStatusDifferencesForm extends DifferencesForm<VatStatusMatchResult> {

    private MgButton updateButton;

    public VatStatusDifferencesForm(List<VatStatusMatchResult> updateCandidates, PartiesRegisterUpdater updater) {
        super(updateCandidates, updater);
    }

    @Override
    protected void performAfterCurrentCandidateUpdated() {
    }

    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        // No label is returned because the VAT update never records a previous value.
        return null;
    }

    @Override
    String getDifferenceDescription(VatStatusMatchResult matchResult) {
         // The text starts with two blank lines, then the current block with liability and the
         // organization's VAT number, then the register block with liability and the register's
         // VAT number; both blocks reuse the same label keys.
         return "\n\n" + I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.CurrentData","Current data:")+"\n" +
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.VatLiable","Vat liable:") + " " + getVatLiableText(matchResult.getOldValue()) +"\n" +
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.VatNumber","Vat number:") + " " + matchResult.getOrganization().getVatNumber() +"\n\n" +
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.RegisterData","Data in register:")+"\n" +
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.VatLiable","Vat liable:") + " " + getVatLiableText(matchResult.getNewValue()) +"\n" +
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.VatNumber","Vat number:") + " " + matchResult.getPartyRegisterData().getVatNumber() +"\n";
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<>();
        // The text and accelerator come from the YES answer of a yes/no option pane, so this
        // button matches that standard button.
        updateButton = new MgButton(MgOptionPane.OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.YES));
        updateButton.setAccelerator(MgOptionPane.OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.YES));
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Options are passed as null because PartiesRegisterVatStatusUpdater never reads
                // them; the update is committed before the next candidate is shown.
                updater.updateOrganization(getCurrentMatchResult(),null);
                showNextCandidate();
            }
        });
        buttons.add(updateButton);
        return buttons;
    }

    /**
     * Maps the liability flag to one of two translated phrases.
     */
    private String getVatLiableText(boolean vatLiable) {
        return vatLiable ?
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.IsVatLiable","Is VAT liable") :
                I18n.i18n("PartiesRegisterUpdater.VatStatusDifferenceFoundDialog.IsNotVatLiable","Is not VAT liable");
    }


}
