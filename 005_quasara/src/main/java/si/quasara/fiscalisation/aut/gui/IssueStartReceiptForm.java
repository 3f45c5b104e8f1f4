/*
 * Builds a panel with a workstation picker along the top and an issue button along the bottom, and
 * wires the button to the receipt flow. The base reads the picker through getWorkstationComboBox
 * and the PIN through getSignatureCardPin, while the button handler calls the inherited steps in a
 * fixed order.
 */
package si.quasara.fiscalisation.aut.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

/**
 * Issues the start receipt that begins a workstation's receipt chain. The null-receipt form excludes
 * START, since it requires a start receipt already issued, so this form stands on the special-receipt
 * base itself: a test signature, a confirmation, then the base's issue on a worker thread.
 */
public class IssueStartReceiptForm extends IssueSpecialReceiptForm
{
    /**
     * Owned by this form and handed to the base only through the getWorkstationComboBox override.
     */
    private final MgComboBox workstationComboBox = new MgComboBox();

    public IssueStartReceiptForm()
    {
        this.putClientProperty( "title", I18n.i18n( "IssueNullReceiptForm.StartReceipt.Title", "Issue start receipt" ) );

        JPanel topPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        topPanel.add( new MgLabel( "Workstation:" ) );
        topPanel.add( this.workstationComboBox );
        // Inherited fill of the picker, run once in the constructor after the picker is placed in
        // the top panel.
        this.initWorkstationComboBox();

        MgButton issueButton = new MgButton();
        issueButton.setText( "Issue Receipt" );
        issueButton.setZz_i18n( "IssueNullReceiptForm.IssueButton" );
        issueButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                IssueStartReceiptForm.this.handleIssueAction();
            }
        } );
        JPanel buttonsPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttonsPanel.add( issueButton );

        this.add( topPanel, BorderLayout.NORTH );
        this.add( buttonsPanel, BorderLayout.SOUTH );
    }

    @Override
    public MgComboBox getWorkstationComboBox()
    {
        return this.workstationComboBox;
    }

    /**
     * Left empty, so a change of workstation in the picker triggers no update in this form.
     */
    @Override
    protected void onWorkstationChanged()
    {
    }

    @Override
    protected String getSignatureCardPin()
    {
        // The PIN comes from the current workstation, not from the workstation chosen in the
        // picker.
        return Workstation.currentWorkstation().getSmartCardPin();
    }

    private void handleIssueAction()
    {
        this.makeTestSignature();

        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
            this,
            I18n.i18n( "IssueNullReceiptForm.StartReceipt.ConfirmationMessage", "Are you sure you want to issue start receipt?" ),
            I18n.i18n( "IssueNullReceiptForm.StartReceipt.Title", "Issue start receipt" ),
            MgOptionPane.OptionType.YES_NO_OPTION,
            MgOptionPane.MessageType.QUESTION_MESSAGE
        );
        // Any answer but YES, such as NO or closing the dialog, ends here and nothing is issued.
        if ( answer != MgOptionPaneAnswer.YES )
        {
            return;
        }

        // START is the only receipt type this form ever passes to the inherited issue.
        this.issueSpecialReceiptOnWorkerThread( SpecialInvoiceType.START );
    }
}
