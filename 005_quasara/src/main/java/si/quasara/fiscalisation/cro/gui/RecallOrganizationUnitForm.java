/*
 * Builds its widgets in $$$setupUI$$$ and shows the current organization unit's name and code,
 * with the closing date set to now. The button runs recall, which checks the date, asks for
 * confirmation, then builds an OrganizationRegistrationRequest from the unit's main address and
 * sends it through the fiscalisation manager before telling the user it is done. Nothing is sent
 * when the date is empty or the answer is not YES.
 */
package si.quasara.fiscalisation.cro.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.cro.AddressLineParts;
import si.quasara.fiscalisation.cro.CroFiscalisationManager;
import si.quasara.fiscalisation.cro.OrganizationRegistrationRequest;

/**
 * Closes the business premise of the current organization unit at the fiscal service, from the
 * chosen date on.
 */
public class RecallOrganizationUnitForm extends JPanel {
    private JPanel mainPanel;
    private MgLabel businessPremiseLabel;
    private JDateChooser closingDateChooser;
    private MgButton recallButton;

    public RecallOrganizationUnitForm() {
        super(new BorderLayout());
        // Must run first, since it creates the panel and widgets the next lines use.
        $$$setupUI$$$();
        add(mainPanel);
        putClientProperty("title", I18n.i18n("RecallOrganizationUnitForm.Title", "Zatvaranje poslovnog prostora"));
        // The unit is read here only for the label; recall reads it again, so the data sent is
        // that of the unit current at click time.
        Party orgUnit = Party.currentOrganizationUnit();
        businessPremiseLabel.setText(orgUnit.getName() + " (" + orgUnit.getCode() + ")");
        closingDateChooser.setDate(new Date());
        recallButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                recall();
            }
        });
    }

    private void recall() {
        Date closingDate = closingDateChooser.getDate();
        // An empty date stops the recall with a ValidationException before any dialog is shown.
        if (closingDate == null) {
            throw new ValidationException(I18n.i18n("RecallOrganizationUnitForm.NoDate", "Enter the closing date!"));
        }
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                I18n.i18n("RecallOrganizationUnitForm.Confirmation", "Are you sure you want to close the business premise?"),
                I18n.i18n("RecallOrganizationUnitForm.Title", "Zatvaranje poslovnog prostora"),
                MgOptionPane.OptionType.YES_NO_OPTION);
        // Any answer other than YES sends nothing.
        if (answer != MgOptionPaneAnswer.YES) {
            return;
        }
        Party orgUnit = Party.currentOrganizationUnit();
        GeographicAddress address = orgUnit.getGeographicAddress(GeographicAddressType.MAIN);
        // The address line is split into street, house number and suffix; a line with no number
        // gives the whole line as street and null number and suffix.
        AddressLineParts addressLineParts = new AddressLineParts(address.getAddressLine());
        // The unit's description fills the opening-time field, the closing date fills the date the
        // closing applies from, and a missing municipality becomes null, which the client leaves
        // out.
        OrganizationRegistrationRequest request = new OrganizationRegistrationRequest(orgUnit.getVatNumber(),
                orgUnit.getCode(), addressLineParts.getStreet(), addressLineParts.getHouseNumber(),
                addressLineParts.getHouseNumberSuffix(), address.getPost().getZipCode(), address.getPost().getCity(),
                address.getMunicipality() == null ? null : address.getMunicipality().getName(), orgUnit.getDescription(),
                closingDate, CroFiscalisationManager.SOFTWARE_PROVIDER_ID);
        // The success message is only shown if this call returns without throwing.
        FiscalisationManagerFactory.getInstance().recallOrganizationUnit(request);
        MgOptionPane.showMessageDialog(this, I18n.i18n("RecallOrganizationUnitForm.Done", "The business premise is closed."));
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows and two columns with 10-pixel margins: premise label and value, date label
        // and chooser, then the button in the second column.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel premiseLabel = new MgLabel();
        premiseLabel.setText("Poslovni prostor:");
        premiseLabel.setZz_i18n("RecallOrganizationUnitForm.BusinessPremiseLabel");
        mainPanel.add(premiseLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        businessPremiseLabel = new MgLabel();
        mainPanel.add(businessPremiseLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel closingDateLabel = new MgLabel();
        closingDateLabel.setText("Datum zatvaranja:");
        closingDateLabel.setZz_i18n("RecallOrganizationUnitForm.ClosingDateLabel");
        mainPanel.add(closingDateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closingDateChooser = new JDateChooser();
        mainPanel.add(closingDateChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        recallButton = new MgButton();
        recallButton.setText("Zatvori poslovni prostor");
        recallButton.setZz_i18n("RecallOrganizationUnitForm.RecallButton");
        mainPanel.add(recallButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links the date label to the chooser it describes.
        closingDateLabel.setLabelFor(closingDateChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the designer's root panel, which the constructor also adds to this form.
        return mainPanel;
    }
}
