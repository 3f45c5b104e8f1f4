/*
 * Edits one Communication through the auto-binding base form, where each component's bound
 * property names the entity property it shows. With a CaseForm, a new record takes its customer
 * and initiator from the case, and the form does not save or commit on its own. Without a
 * CaseForm, the form saves and commits itself. A Swing Timer ticks once a second while a call is
 * being timed. Each tick refreshes the duration label and the duration field, and
 * additionalUpdateData writes that field into the entity. The VoIP call is only held for callers.
 */
package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.voip.VoipCall;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.CommunicationType;

/**
 * Edits one communication. Inside a case form a new communication takes the case's customer and
 * is saved with the case. Choosing an initiator fires "InitiatorSelected".
 */
public class CommunicationForm extends AutoBindingObjectAbstractEditForm<Communication> {
    /**
     * Created in $$$setupUI$$$, so none of these may be used before the constructor has called it.
     */
    private JPanel mainPanel;
    private JDateChooser timestampChooser;
    private MgEnumComboBox<CommunicationType> typeComboBox;
    private JPartyField initiatorField;
    private JPartyField recipientField;
    private JPartyField customerField;
    private MgTextField contactTextField;
    private MgLabel durationLabel;
    private MgButton startButton;
    private MgButton stopButton;
    private MgTextArea transcriptTextArea;

    /**
     * Null for a standalone form; it decides the defaults of a new record and whether this form
     * saves itself.
     */
    private final CaseForm caseForm;
    /**
     * Only stored and returned; nothing in this form reads it.
     */
    private VoipCall voipCall;
    /**
     * The last duration shown, and the value written into the entity; it changes only through
     * showDuration.
     */
    private Duration duration;
    /**
     * Start of the timed period; it stays null until startDurationTimer is called, so Stop before
     * Start changes nothing.
     */
    private Date durationStart;
    /**
     * A Swing Timer runs its listener on the event thread, so each tick can set the label
     * directly.
     */
    private final Timer durationTimer;

    public CommunicationForm() {
        // No case form: the form works standalone and saves its own entity.
        this(null);
    }

    public CommunicationForm(CaseForm caseForm) {
        super(Communication.class);
        this.caseForm = caseForm;
        // Creates every component, so it must precede the lines below that use them.
        $$$setupUI$$$();
        typeComboBox.setEnumClass(CommunicationType.class);
        // PHONE_CALL is given as the combo box's default item.
        typeComboBox.setDefaultSelectedItem(CommunicationType.PHONE_CALL);
        // True only without a case form; inside a case, saving is left to the case.
        setSaveEntityAndCommitTransaction(caseForm == null);
        // Each tick measures again from durationStart to now instead of adding a second, so late
        // ticks cause no drift. For example, with a start at 10:00:00, a tick at 10:00:05 shows
        // five seconds.
        durationTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDuration(new Duration(durationStart, new Date()));
            }
        });
        initiatorField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Turns any action of the initiator field into this form's own "InitiatorSelected"
                // command for its listeners.
                CommunicationForm.this.fireActionPerformed("InitiatorSelected");
            }
        });
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Starts from the moment of the press; pressing again restarts from the new time
                // and drops the earlier start.
                startDurationTimer(new Date());
            }
        });
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Stop fixes the duration at the moment of the press.
                stopDurationTimer();
            }
        });
        add(mainPanel);
    }

    @Override
    public void setDataAndUpdateForm(Communication tableData, boolean isClone) {
        // Stopped first, so a tick still counting for the previous record cannot overwrite the
        // duration of the one being loaded.
        durationTimer.stop();
        // Null means a new record; the defaults below apply only then, never to an existing record
        // or a clone.
        if (tableData == null) {
            tableData = new Communication();
            if (caseForm != null) {
                // The case's customer becomes the customer, and its contact person becomes the
                // initiator.
                tableData.setCustomer(caseForm.getCustomer());
                tableData.setInitiator(caseForm.getContactPerson());
            }
            // Without a logged-in user the recipient stays empty; otherwise it is that user's
            // party.
            if (!User.currentUser().isNull()) {
                tableData.setRecipient(User.currentUser().getParty());
            }
        }
        super.setDataAndUpdateForm(tableData, isClone);
        // The duration label has no bound property, so it is set here. This also replaces the
        // duration field, so the previous record's value cannot be saved with this one.
        showDuration(tableData.getDuration());
    }

    @Override
    protected void additionalUpdateData() {
        // A running timer is stopped here so that the time up to this moment is captured before
        // being written.
        if (durationTimer.isRunning()) {
            stopDurationTimer();
        }
        // Writes the duration held by the form; it is null if none was shown.
        getData().setDuration(duration);
    }

    public void setVoipCall(VoipCall voipCall) {
        this.voipCall = voipCall;
    }

    public VoipCall getVoipCall() {
        return voipCall;
    }

    public Party getInitiator() {
        return initiatorField.getParty();
    }

    public void setInitiator(Party initiator) {
        initiatorField.setParty(initiator);
    }

    public void setCustomer(Party customer) {
        // Changes only the field; the entity is not touched here.
        customerField.setParty(customer);
    }

    public void initializeWithCurrentUserAsInitiator() {
        // Makes the logged-in user's party the initiator.
        initiatorField.setParty(User.currentUser().getParty());
    }

    public void setCommunicationType(CommunicationType type) {
        typeComboBox.setSelectedItem(type);
    }

    public void setTimestamp(Date timestamp) {
        timestampChooser.setDate(timestamp);
    }

    public void setTranscript(String transcript) {
        transcriptTextArea.setText(transcript);
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        contactTextField.setText(contactPhoneNumber);
    }

    public void setDuration(Duration duration) {
        // Sets both the shown and the saved duration, but leaves the timer alone; a running timer
        // replaces it at its next tick.
        showDuration(duration);
    }

    public void setStartAndStopButtonsVisible(boolean visible) {
        // Both buttons are shown or hidden together.
        startButton.setVisible(visible);
        stopButton.setVisible(visible);
    }

    /**
     * Counts the duration from the given start once per second until stopped or saved.
     */
    public void startDurationTimer(Date start) {
        // The start may lie in the past, for example when a call began earlier; a start 30 seconds
        // ago shows 30 seconds at once.
        durationStart = start;
        // Shows the duration at once instead of waiting a second for the first tick.
        showDuration(new Duration(start, new Date()));
        durationTimer.start();
    }

    private void stopDurationTimer() {
        durationTimer.stop();
        // With Stop pressed before any Start, the shown duration stays as it was.
        if (durationStart != null) {
            showDuration(new Duration(durationStart, new Date()));
        }
    }

    private void showDuration(Duration duration) {
        // Keeps the field and the label in step; null clears the label and makes the saved
        // duration null.
        this.duration = duration;
        durationLabel.setText(duration == null ? "" : duration.toString());
    }

    public void requestFocusInCustomerField() {
        customerField.requestFocusInWindow();
    }

    public void requestFocusInTranscriptField() {
        transcriptTextArea.requestFocusInWindow();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // An 8 by 4 grid: labels sit in column 0 and values span columns 1 to 3. In the duration
        // row, columns 1 to 3 hold the duration label, Start and Stop.
        mainPanel.setLayout(new GridLayoutManager(8, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel timestampLabel = new MgLabel();
        timestampLabel.setText("Time:");
        mainPanel.add(timestampLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        timestampChooser = new JDateChooser();
        // Each bound property name links a component to the Communication property of that name.
        // durationLabel has none, which is why the duration goes through additionalUpdateData.
        timestampChooser.setBoundProperty("timestamp");
        // Lets the chooser take a time of day as well as a date.
        timestampChooser.setTimeEnabled(true);
        mainPanel.add(timestampChooser, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        mainPanel.add(typeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgEnumComboBox<CommunicationType>();
        typeComboBox.setBoundProperty("type");
        mainPanel.add(typeComboBox, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel initiatorLabel = new MgLabel();
        initiatorLabel.setText("Initiator:");
        mainPanel.add(initiatorLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        initiatorField = new JPartyField();
        initiatorField.setBoundProperty("initiator");
        // A preferred width of 250 pixels, with the field allowed to grow horizontally; the
        // customer and contact fields use the same pattern.
        mainPanel.add(initiatorField, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel recipientLabel = new MgLabel();
        recipientLabel.setText("Recipient:");
        mainPanel.add(recipientLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        recipientField = new JPartyField();
        recipientField.setBoundProperty("recipient");
        mainPanel.add(recipientField, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel customerLabel = new MgLabel();
        customerLabel.setText("Customer:");
        mainPanel.add(customerLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerField = new JPartyField();
        customerField.setBoundProperty("customer");
        mainPanel.add(customerField, new GridConstraints(4, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel contactLabel = new MgLabel();
        contactLabel.setText("Contact:");
        mainPanel.add(contactLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        contactTextField = new MgTextField();
        contactTextField.setBoundProperty("contact");
        mainPanel.add(contactTextField, new GridConstraints(5, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel durationTitleLabel = new MgLabel();
        durationTitleLabel.setText("Duration:");
        mainPanel.add(durationTitleLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        durationLabel = new MgLabel();
        // A minimum width of 80 pixels keeps the Start and Stop buttons from shifting as the
        // duration text changes length.
        mainPanel.add(durationLabel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        startButton = new MgButton();
        startButton.setText("Start");
        mainPanel.add(startButton, new GridConstraints(6, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        stopButton = new MgButton();
        stopButton.setText("Stop");
        mainPanel.add(stopButton, new GridConstraints(6, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel transcriptLabel = new MgLabel();
        transcriptLabel.setText("Transcript:");
        mainPanel.add(transcriptLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane transcriptScrollPane = new JScrollPane();
        mainPanel.add(transcriptScrollPane, new GridConstraints(7, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        transcriptTextArea = new MgTextArea();
        transcriptTextArea.setBoundProperty("transcript");
        // Six visible rows; longer transcripts scroll inside transcriptScrollPane.
        transcriptTextArea.setRows(6);
        transcriptScrollPane.setViewportView(transcriptTextArea);
        // Links each label to its component for accessibility and mnemonic focus.
        timestampLabel.setLabelFor(timestampChooser);
        typeLabel.setLabelFor(typeComboBox);
        initiatorLabel.setLabelFor(initiatorField);
        recipientLabel.setLabelFor(recipientField);
        customerLabel.setLabelFor(customerField);
        contactLabel.setLabelFor(contactTextField);
        transcriptLabel.setLabelFor(transcriptTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns mainPanel, which the constructor also adds to this form.
        return mainPanel;
    }
}
