/*
 * Base form for issuing special receipts other than the start receipt: it shows the current
 * organisation unit, a workstation selector and an Issue button, while subclasses fix the receipt
 * type and supply title and confirmation text. Clicking Issue first makes a test signature with
 * the current workstation's smart card PIN, then asks for confirmation. On yes it checks that the
 * selected workstation already has a start receipt and then starts the issue process on a worker
 * thread through the parent class.
 */
package si.quasara.fiscalisation.aut.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.fiscalisation.aut.AutFiscalisationHelper;

public abstract class IssueNullReceiptForm extends IssueSpecialReceiptForm
{
    private JPanel mainPanel;
    private JPanel topPanel;
    private JPanel buttonsPanel;
    private MgTextField orgUnitNameField;
    private MgButton issueButton;
    private MgComboBox workstationComboBox;

    /**
     * Set once in the constructor from the subclass and passed unchanged to the worker thread when
     * issuing.
     */
    private SpecialInvoiceType type;

    public IssueNullReceiptForm( SpecialInvoiceType type )
    {
        // Creates the widgets first; initWorkstationComboBox and the org unit field below need
        // them to be non-null.
        this.$$$setupUI$$$();
        // getTitle is abstract and called from this constructor, so overrides must not depend on
        // subclass fields, which are not yet initialised here.
        this.putClientProperty( "title", this.getTitle() );

        // Checked only when assertions are enabled; START is excluded because issuing here
        // requires a start receipt to exist already.
        assert( type != null );
        assert( type != SpecialInvoiceType.START );

        this.type = type;

        // Fills and configures the combo box in the parent, which reaches it through
        // getWorkstationComboBox.
        this.initWorkstationComboBox();

        // Added to the BorderLayout set up by the parent constructor.
        this.add( this.mainPanel );

        // Display only: the field is made non-editable in setup and its text is never read back.
        this.orgUnitNameField.setText( Party.currentOrganizationUnit().getName() );

        this.issueButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                IssueNullReceiptForm.this.handleIssueAction();
            }
        } );
    }

    /**
     * Called from the constructor before subclass fields are set, so implementations should return
     * constant text.
     */
    protected abstract String getTitle();

    /**
     * Hands the parent the combo box created in the setup method, which initWorkstationComboBox
     * then fills.
     */
    @Override
    public MgComboBox getWorkstationComboBox()
    {
        return this.workstationComboBox;
    }

    /**
     * Nothing on this form depends on the chosen workstation, so a change needs no handling.
     */
    @Override
    protected void onWorkstationChanged()
    {
    }

    private void handleIssueAction()
    {
        // The test signature comes before the dialog, so if it throws the user is never asked and
        // nothing is issued.
        this.makeTestSignature();

        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
            this,
            this.getConfirmationMessage(),
            I18n.i18n( "IssueNullReceiptForm.NullReceipt.ConfirmationTitle", "Issue null receipt" ),
            MgOptionPane.OptionType.YES_NO_OPTION,
            MgOptionPane.MessageType.QUESTION_MESSAGE
        );

        // Any answer other than YES issues nothing.
        if ( answer == MgOptionPaneAnswer.YES )
        {
            this.issueSpecialReceipt();
        }
    }

    protected abstract String getConfirmationMessage();

    private void validateStartReceiptIssued()
    {
        // Checked for the selected workstation, which in Android service mode may differ from the
        // current one.
        boolean startReceiptIssued = AutFiscalisationHelper.isStartReceiptIssued( this.getSelectedWorkstation() );

        if ( ! startReceiptIssued )
        {
            throw new UserException( I18n.i18n( "IssueNullReceiptForm.StartReceiptNotIssued", "Start receipt not yet issued." ) );
        }
    }

    private void issueSpecialReceipt()
    {
        // Runs on the calling thread before the worker starts, so a missing start receipt surfaces
        // as a UserException and no thread is created.
        this.validateStartReceiptIssued();

        this.issueSpecialReceiptOnWorkerThread( this.type );
    }

    @Override
    protected String getSignatureCardPin()
    {
        // The PIN comes from the current workstation, not from the combo box selection.
        Workstation workstation = Workstation.currentWorkstation();

        return workstation.getSmartCardPin();
    }

    /**
     * Builds the widget tree: a three-row grid with the fields on top, a spacer taking spare
     * height and the button row at the bottom.
     */
    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        topPanel = new JPanel();
        topPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Org. unit:");
        topPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orgUnitNameField = new MgTextField();
        orgUnitNameField.setEditable(false);
        // The Dimension is the preferred size: 150 pixels wide, with -1 leaving the height to the
        // layout.
        topPanel.add(orgUnitNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Workstation:");
        topPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        // The separator spans both columns of row 2, below the workstation row.
        topPanel.add(separator1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        workstationComboBox = new MgComboBox();
        topPanel.add(workstationComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        issueButton = new MgButton();
        issueButton.setText("Issue Receipt");
        issueButton.setZz_i18n("IssueNullReceiptForm.IssueButton");
        buttonsPanel.add(issueButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        // The spacer in column 0 takes spare width, pushing the Issue button to the right.
        buttonsPanel.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        mgLabel2.setLabelFor(workstationComboBox);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
