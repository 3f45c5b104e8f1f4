/*
 * Name variant of DifferencesForm: it shows the current name next to the register's short and full
 * names and offers two update buttons, one per name form. Each button passes the
 * save-previous-name choice and the chosen form to the updater before moving to the next
 * candidate. The short-name button is enabled for a candidate only when its register data reports
 * a short name.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.WidgetI18n;

public class NameDifferencesForm extends DifferencesForm<NameMatchResult> {
    
    /**
     * Both buttons are assigned in getActionButtons during the base constructor; since neither
     * field has an initializer, those assignments are kept.
     */
    private MgButton updateWithShortNameButton;
    
    private MgButton updateWithFullNameButton;

    public NameDifferencesForm(List<NameMatchResult> updateCandidates, PartiesRegisterNameUpdater updater) {
        super(updateCandidates, updater);
    }
    
    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        return I18n.widgetI18n("PartiesRegisterUpdater.SavePreviousNameCheckBox", "save previous name");
    }
    
    @Override
    protected void performAfterCurrentCandidateUpdated() {
        // Called from showNextCandidate for every candidate, so the button's enabled state follows
        // the candidate on screen.
        boolean shortNameAvailable = getCurrentMatchResult().getPartyRegisterData().isShortNameAvailable();
        updateWithShortNameButton.setEnabled(shortNameAvailable);
    }
    
    @Override
    protected String getDifferenceDescription(NameMatchResult matchResult) {
        PartyRegisterData partyRegisterData = matchResult.getPartyRegisterData();
        // The short name line shows "/" when the register reports no short name, the same case in
        // which the short-name button is disabled.
        return "\n\n" + 
                I18n.i18n("PartiesRegisterUpdater.NameDifferenceFoundDialog.Old", "Current name:") + " " +
                matchResult.getOldValue() + "\n\n" + 
                I18n.i18n("PartiesRegisterUpdater.NameDifferenceFoundDialog.NewShort", "Short name in register:") + " " +  
                (partyRegisterData.isShortNameAvailable() ? partyRegisterData.getName() : "/") +
                "\n" +
                I18n.i18n("PartiesRegisterUpdater.NameDifferenceFoundDialog.NewFull", "Full name in register:") + " " +
                partyRegisterData.getFullName() + "\n";
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<MgButton>();
        
        updateWithShortNameButton = new MgButton(I18n.widgetI18n("PartiesRegisterUpdater.UpdateWithShortNameButton", "Update with &short name"));
        updateWithShortNameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                update(false);
                showNextCandidate();
            }
        });
        buttons.add(updateWithShortNameButton);
        
        updateWithFullNameButton = new MgButton(I18n.widgetI18n("PartiesRegisterUpdater.UpdateWithFullNameButton", "Update with &full name"));
        updateWithFullNameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                update(true);
                showNextCandidate();
            }
        });
        buttons.add(updateWithFullNameButton);
        
        return buttons;
    }
    
    /**
     * Builds options from the checkbox state at click time and sets whether the register's full or
     * short name is applied.
     */
    private void update(boolean updateWithFullName) {
        UpdateOptions options = new UpdateOptions(isSavePreviousValue());
        options.setUpdateWithFullName(updateWithFullName);
        updater.updateOrganization(getCurrentMatchResult(), options);
    }
}
