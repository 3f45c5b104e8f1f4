/*
 * Edits a party's set of phone numbers through the generic MultiSomethingPanel, with
 * PhoneNumberHelper translating between form rows and the party's PhoneNumber entities. Each row's
 * input is wrapped in a panel that can carry Call and SMS buttons, depending on whether VoIP and
 * the SMS module are enabled. Because that wrapper replaces the plain text field, findTextField
 * digs the text field back out of it. Every add and update runs PhoneNumberValidator before it
 * touches the party or entity.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.sms.SmsAction;
import si.quasara.blagajna.voip.CallAction;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgTextField;

public class PhoneNumbersPanel<PARTY extends Party>
        extends si.quasara.blagajna.party.gui.MultiSomethingPanel<PARTY, PhoneNumber, PhoneNumberType>
{
    public PhoneNumbersPanel()
    {
        super(new PhoneNumberHelper());
    }

    public String getTitle()
    {
        return I18n.i18n("PartyBasicsForm.PhoneNumbersPanel.Title", "Phone numbers");
    }


    // override-amo, da dodamo Call in Sms gumb
    @Override
    protected JComponent createField()
    {
        // The superclass field is cast to MgTextField. It is added first so that findTextField can
        // reach it as child 0.
        MgTextField textField = (MgTextField) super.createField();
        // The small column count keeps the preferred width low, and the CENTER region stretches
        // the field over whatever space the buttons leave.
        textField.setColumns(5);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(textField, BorderLayout.CENTER);
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        if (AdvantikVoipUtils.isVoipEnabled()) {
            MgButton callButton = new MgButton(I18n.i18n("PhoneNumbersPanel.CallButton", "Call"));
            callButton.setAction(new CallAction()
            {
                @Override
                protected String getPhoneNumber()
                {
                    // The number is read when the action runs, not when the button is built, so
                    // the call uses whatever is currently typed.
                    return textField.getText();
                }
            });
            buttonsPanel.add(callButton);
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SMS_SENDER)) {
            MgButton smsButton = new MgButton(I18n.i18n("PhoneNumbersPanel.SmsButton", "SMS"));
            smsButton.setAction(new SmsAction(this)
            {
                @Override
                protected String getPhoneNumber()
                {
                    // Like the call action, this reads the field's current text at the moment of
                    // sending.
                    return textField.getText();
                }
            });
            buttonsPanel.add(smsButton);
        }
        // The button strip is attached only when at least one button was added, so with neither
        // feature enabled the field stands alone.
        if (buttonsPanel.getComponentCount() > 0) {
            panel.add(buttonsPanel, BorderLayout.EAST);
        }
        return panel;
    }

    @Override
    protected MgTextField findTextField(JComponent fieldComponent)
    {
        // This relies on createField adding the text field before any other child of the wrapper
        // panel.
        return (MgTextField) fieldComponent.getComponent(0);
    }


    private static class PhoneNumberHelper
            extends MultiSomethingPanel.Helper<PhoneNumber, PhoneNumberType>
    {
        @Override
        public PhoneNumber addEntity(Party party, PhoneNumberType type, String text, String comment)
        {
            // Validation comes first, so an invalid number throws before anything is added to the
            // party's set.
            validateNumber(text);
            PhoneNumber phoneNumber = new PhoneNumber(type, text, comment);
            party.getPhoneNumbers().add(phoneNumber);
            return phoneNumber;
        }

        @Override
        public void updateEntity(PhoneNumber entity, PhoneNumberType type, String text, String comment)
        {
            // If validation fails, the entity keeps its old type, number and comment, because the
            // validator throws before any setter runs.
            validateNumber(text);
            entity.setType(type);
            entity.setNumber(text);
            entity.setComment(comment);
        }

        private void validateNumber(String number)
        {
            new PhoneNumberValidator().validate(number);
        }

        @Override
        public void removeEntity(Party party, PhoneNumber entity)
        {
            party.getPhoneNumbers().remove(entity);
        }

        @Override
        public Set<PhoneNumber> getEntities(Party party)
        {
            return party.getPhoneNumbers();
        }

        @Override
        public PhoneNumberType[] getTypes()
        {
            return PhoneNumberType.values();
        }

        @Override
        public PhoneNumberType getType(PhoneNumber entity)
        {
            return entity.getType();
        }

        @Override
        public String getText(PhoneNumber entity)
        {
            return entity.getNumber();
        }

        @Override
        public String getCommentText(PhoneNumber entity)
        {
            return entity.getComment();
        }

        @Override
        public PhoneNumberType defaultType()
        {
            // New rows start with the PHONE type.
            return PhoneNumberType.PHONE;
        }

        @Override
        public boolean isCommentInUse()
        {
            // Enables the comment input for every phone number row.
            return true;
        }
    }
}
