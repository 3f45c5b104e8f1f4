/*
 * Builds and shows modal Swing message, confirmation and input dialogs, then reports which answer
 * the user chose. Each show method builds its own editor widget and passes it to a createPane
 * overload. All of those overloads end in one builder that lays out the icon, message, editor and
 * buttons inside an MgDialog. The show method then makes the dialog visible and reads the result
 * once setVisible returns. Every option button gets a listener that stores it as the pane's
 * clicked button and disposes the dialog. The answer is then read from an MgOptionPaneAnswer kept
 * as a client property on that button, while the nested OptionType supplies the ordered answer
 * sets, button texts and accelerators.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EnterBarcodeForm;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.blagajna.order.gui.edit.SalesChannelComboBox;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.ProductTypeGroupComboBox;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.FileUtils;

/**
 * Holds the state of one dialog: the MgDialog it controls, the button that closed it, and at most
 * one auto-clicked button. Instances come from createPane. The show methods read them back after
 * the dialog returns.
 */
public class MgOptionPane extends Component {

    private static final Logger LOG = Logger.getLogger(MgOptionPane.class);

    /**
     * Sentinel that getValue returns until setValue stores something else.
     */
    public static final Object UNINITIALIZED_VALUE = "uninitializedValue";

    /**
     * Delay in milliseconds, here five seconds, before an autoClose pane disposes its dialog. If
     * the timer closes the dialog, no button was clicked, so the answer reads as NO_ANSWER.
     */
    public static final int AUTO_CLOSE_MILLIS = 5000;

    /**
     * Indicates the user has not yet made a value selection.
     */
    private Object value = UNINITIALIZED_VALUE;

    /**
     * Built by createPane. The show methods read the answer straight after setVisible returns, so
     * they depend on this dialog being modal.
     */
    private MgDialog dialog;

    public static final String VALUE_PROPERTY = "value";

    /**
     * Set by each option button's listener just before that listener disposes the dialog. It stays
     * null when the window frame or the autoClose timer closes the dialog, and getOptionPaneAnswer
     * maps that null to NO_ANSWER.
     */
    private MgButton clickedButton;

    /**
     * The single MgAutoClickedButton among this pane's buttons, if there is one. createPane starts
     * its countdown and rejects a second one. showComboBoxDialog stops the countdown when the
     * combo fires an action.
     */
    private MgAutoClickedButton autoClickButton;

    public MgOptionPane(MgDialog dialog) {
        this.dialog = dialog;
    }

    public static void showMessageDialog(JComponent parentComponent, String message) {
        showMessageDialog(parentComponent, message, null);
    }

    public static void showMessageDialog(JComponent parentComponent, String message, String title) {
        showMessageDialog(parentComponent, message, title, MessageType.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(JComponent parentComponent, String message, String title, MessageType messageType) {
        showMessageDialog(parentComponent, message, title, messageType, null);
    }

    /**
     * A message dialog is a confirmation dialog with only an OK button. The answer is dropped, so
     * the caller cannot tell pressing OK from closing the window.
     */
    public static void showMessageDialog(JComponent parentComponent, String message, String title, MessageType messageType, Icon icon) {
        showConfirmDialog(parentComponent, message, title, OptionType.OK_OPTION, messageType, icon);
    }


    /**
     * Asks a yes/no/cancel question with the question icon and the default question title.
     */
    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String content) {
        return showConfirmDialog(parentComponent, content, false);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String content, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, content, null, OptionType.YES_NO_CANCEL_OPTION, isDontShowThisMessageAgainCheckBoxVisible);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String content, String title, OptionType optionType) {
        return showConfirmDialog(parentComponent, content, title, optionType, false);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String content, String title, OptionType optionType, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, content, title, optionType, MessageType.QUESTION_MESSAGE, isDontShowThisMessageAgainCheckBoxVisible);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType) {
        return showConfirmDialog(parentComponent, false, message, title, optionType, messageType);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, boolean autoClose, String message, String title, OptionType optionType, MessageType messageType) {
        return showConfirmDialog(parentComponent, autoClose, message, title, optionType, messageType, false);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, false, message, title, optionType, messageType, isDontShowThisMessageAgainCheckBoxVisible);
    }

    /**
     * With no default answer and no icon, the builder later makes the first button the default and
     * takes the icon from the message type.
     */
    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, boolean autoClose, String message, String title, OptionType optionType, MessageType messageType, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, autoClose, message, title, optionType, messageType, null, null, isDontShowThisMessageAgainCheckBoxVisible);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType, MgOptionPaneAnswer defaultAnswer) {
        return showConfirmDialog(parentComponent, message, title, optionType, messageType, defaultAnswer, false);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType, MgOptionPaneAnswer defaultAnswer, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, message, title, optionType, messageType, defaultAnswer, null, isDontShowThisMessageAgainCheckBoxVisible);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType, Icon icon) {
        return showConfirmDialog(parentComponent, message, title, optionType, messageType, icon, false);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType, Icon icon, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, message, title, optionType, messageType, null, icon, isDontShowThisMessageAgainCheckBoxVisible);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, String message, String title, OptionType optionType, MessageType messageType, MgOptionPaneAnswer defaultAnswer, Icon icon, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        return showConfirmDialog(parentComponent, false, message, title, optionType, messageType, defaultAnswer, icon, isDontShowThisMessageAgainCheckBoxVisible);
    }

    public static MgOptionPaneAnswer showConfirmDialog(JComponent parentComponent, boolean autoClose, String message, String title, OptionType optionType, MessageType messageType, MgOptionPaneAnswer defaultAnswer, Icon icon, boolean isDontShowThisMessageAgainCheckBoxVisible) {
        // When the checkbox is offered, a remembered answer skips the dialog completely. Nothing
        // is shown and nothing is logged for that call.
        if(isDontShowThisMessageAgainCheckBoxVisible) {
            // The title is part of the property key, so remembering an answer cannot work without
            // one.
            if(title == null) {
                throw new IllegalArgumentException("If you set isDontShowThisMessageAgainCheckBoxVisible to true, you must also set the title!");
            }
            // Answers are stored in the current user's internal properties under the prefix plus
            // the title. For example, the title "Delete order" gives the key
            // "MgOptionPane.RememberedAnswer.Delete order". So answers are kept per user and
            // shared by every dialog that uses the same title.
            MgOptionPaneAnswer rememberedAnswer = User.currentUser().getInternalProperties().getEnumProperty("MgOptionPane.RememberedAnswer." + title, MgOptionPaneAnswer.class, null);
            if(rememberedAnswer != null) {
                return rememberedAnswer;
            }
        }
        // The checkbox is always created but only passed to the pane when the flag is set. The
        // pane places it as the bottom-most component, beneath both the icon and the buttons.
        MgCheckBox dontShowThisMessageAgainCheckBox = new MgCheckBox(I18n.widgetI18n("MgOptionPane.DontShowThisMessageAgainCheckBox", "Don't show this message again."));
        MgOptionPane pane = createPane(parentComponent, autoClose, message, title, null, optionType, messageType, defaultAnswer, icon, isDontShowThisMessageAgainCheckBoxVisible ? dontShowThisMessageAgainCheckBox : null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer optionPaneAnswer = pane.getOptionPaneAnswer();
        // An answer is stored only when the box is ticked and the answer reports itself memorable.
        // Any other result means the next call shows the dialog again.
        if(isDontShowThisMessageAgainCheckBoxVisible && dontShowThisMessageAgainCheckBox.isSelected() && optionPaneAnswer.isMemorable()) {
            User.currentUser().getInternalProperties().setProperty("MgOptionPane.RememberedAnswer." + title, optionPaneAnswer);
        }
        return optionPaneAnswer;
    }

    /**
     * OK returns whatever date the chooser holds at that moment. Cancel, closing the window or any
     * other result throws AbortActionException instead of returning null.
     */
    public static Date showDateInputDialog(JComponent parentComponent, String message, String title, Date initialValue) throws AbortActionException {
        JDateChooser dateField = new JDateChooser();
        dateField.setDate(initialValue);
        MgOptionPane pane = createPane(parentComponent, message, title, dateField, OptionType.OK_CANCEL_OPTION, MessageType.QUESTION_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            return dateField.getDate();
        }
        throw new AbortActionException();
    }

    public static SalesChannel showSalesCodeInputDialog(JComponent parentComponent, SalesChannel currentSalesCode) {
        SalesChannelComboBox salesChannelComboBox = new SalesChannelComboBox();
        salesChannelComboBox.setSalesChannel(currentSalesCode);
        Dimension minimumSize = salesChannelComboBox.getMinimumSize();
        // Forces the width to 400 and keeps the combo's computed height. The same Dimension is
        // used as both minimum and preferred size, so the pane lays the combo out at that width.
        minimumSize.setSize(400.0, minimumSize.getHeight());
        salesChannelComboBox.setMinimumSize(minimumSize);
        salesChannelComboBox.setPreferredSize(minimumSize);
        MgOptionPane pane = createPane(parentComponent, I18n.i18n("SalesCode.SelectSalesCodeDialogMessage", "Select sales code"),
                I18n.i18n("SalesCode.SelectSalesCodeDialogTitle", "Sales code"), salesChannelComboBox, OptionType.OK_CANCEL_OPTION, MessageType.QUESTION_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            return salesChannelComboBox.getSalesChannel();
        }
        // Any answer other than OK, including closing the window, returns null.
        return null;
    }


    public static PartySummary showPartyInputDialog(JComponent parentComponent, String message, String title, PartySummary currentParty) {
        JPartySummaryField partySummaryField = new JPartySummaryField();
        partySummaryField.setPartySummary(currentParty);

        // The party field is the editor. Its value is read only after an OK click and is null for
        // every other answer.
        MgOptionPane pane = createPane(parentComponent, message, title, partySummaryField, OptionType.OK_CANCEL_OPTION, MessageType.QUESTION_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            return partySummaryField.getPartySummary();
        }
        return null;
    }


    public static ProductTypeGroup showProductTypeGroupDialog(JComponent parentComponent, String message, String title) throws AbortActionException {
        ProductTypeGroupComboBox productTypeGroupComboBox = new ProductTypeGroupComboBox();
        // Uses the warning icon, and the title "Warning" when title is null. Any answer except OK
        // throws AbortActionException.
        MgOptionPane pane = createPane(parentComponent, message, title, productTypeGroupComboBox, OptionType.OK_CANCEL_OPTION, MessageType.WARNING_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            return productTypeGroupComboBox.getProductTypeGroup();
        }
        throw new AbortActionException();
    }

    public static TaxType showTaxTypeInputDialog(JComponent parentComponent, String message, String title, List<TaxType> taxTypes) throws AbortActionException {
        MgComboBox taxTypesField = new MgComboBox();
        // The renderer gets the TaxType.NoVAT text, and a null entry is put first in the list. So
        // OK can return null as a real choice, while cancel throws instead of returning null.
        taxTypesField.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT")));
        // Clears whatever the combo starts with, so its list is exactly null followed by taxTypes
        // in their given order.
        taxTypesField.removeAllItems();
        taxTypesField.addItem(null);
        taxTypesField.addItems(taxTypes);
        MgOptionPane pane = createPane(parentComponent, message, title, taxTypesField, OptionType.OK_CANCEL_OPTION, MessageType.WARNING_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            return (TaxType) taxTypesField.getSelectedItem();
        }
        throw new AbortActionException();
    }

    public static OrderPreparationPoint showOrderPreparationPointDialog(JComponent parentComponent, String message, String title, List<OrderPreparationPoint> orderPreparationPoints) throws AbortActionException {
        MgComboBox orderPreparationPointField = new MgComboBox();
        orderPreparationPointField.setRenderer(MgListCellRenderer.createNameRenderer());
        // A leading null entry works as in the tax type dialog. Because cancel throws, a null
        // return always comes from an OK click.
        orderPreparationPointField.addItem(null);
        orderPreparationPointField.addItems(orderPreparationPoints);
        MgOptionPane pane = createPane(parentComponent, message, title, orderPreparationPointField, OptionType.OK_CANCEL_OPTION, MessageType.WARNING_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            return (OrderPreparationPoint) orderPreparationPointField.getSelectedItem();
        }
        throw new AbortActionException();
    }

    public static FileChooserDialogAnswer showFileChooserDialog(JComponent parentComponent, String message, String title, FileExtensionFilter filter) {
        return showFileChooserDialog(parentComponent, message, title, filter, false);
    }

    public static FileChooserDialogAnswer showFileChooserDialog(JComponent parentComponent, String message, String title, FileExtensionFilter filter, boolean showEncodingOption) {
        MgFileBrowseField fileBrowseField = new MgFileBrowseField();
        // With no filter every file type is accepted. With a filter, the chosen file later has the
        // filter's extension ensured before it is returned.
        if(filter == null) {
            fileBrowseField.setAcceptAllFileFilterUsed(true);
        } else {
            fileBrowseField.setFileFilter(filter);
        }

        MgComboBox encodingField = new MgComboBox();
        // Offers every charset name the running JVM reports, preselecting "windows-1250".
        encodingField.addItems(Charset.availableCharsets().keySet());
        encodingField.setDefaultSelectedItem("windows-1250");

        JPanel editorComponent = new JPanel();
        editorComponent.setLayout(new BoxLayout(editorComponent, BoxLayout.Y_AXIS));
        editorComponent.add(fileBrowseField);
        // The encoding row appears only when asked for. The OK branch reads the combo either way,
        // so a hidden combo still gives its default selection.
        if(showEncodingOption) {
            JPanel encodingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            encodingPanel.add(new MgLabel("Encoding: "));
            encodingPanel.add(encodingField);
            editorComponent.add(encodingPanel);
        }

        MgOptionPane pane = createPane(parentComponent, message, title, editorComponent, OptionType.OK_CANCEL_OPTION, MessageType.QUESTION_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        if(answer == MgOptionPaneAnswer.OK) {
            // The selected name is turned back into a Charset with Charset.forName. The encoding
            // is null only when the combo has no selection.
            Charset selectedEncoding = encodingField.getSelectedItem() == null ? null : Charset.forName(String.valueOf(encodingField.getSelectedItem()));
            // ensureExtensionIsSet is applied only when a filter was given. Without a filter the
            // file from the browse field is returned as it is.
            File file = filter != null ? FileUtils.ensureExtensionIsSet(fileBrowseField.getFile(), filter.getExtension()) : fileBrowseField.getFile();
            return new FileChooserDialogAnswer(file, selectedEncoding);
        }
        // Cancel or close returns an answer object with a null file and a null encoding, not null
        // itself, so callers must check the file.
        return new FileChooserDialogAnswer(null, null);
    }

    public static String showTextInputDialog(JComponent parentComponent, String message, String title) {
        return showTextInputDialog(parentComponent, message, title, null);
    }

    public static String showTextInputDialog(JComponent parentComponent, String message, String title, String defaultValue) {
        MgTextField textField = new MgTextField();
        // A null default leaves the field at its initial text.
        if(defaultValue != null) {
            textField.setText(defaultValue);
        }
        MgOptionPane pane = createPane(parentComponent, message, title, textField, OptionType.OK_CANCEL_OPTION, MessageType.WARNING_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        // Only OK returns the typed text. Every other answer returns null.
        return answer == MgOptionPaneAnswer.OK ? textField.getText() : null;
    }
    public static Integer showIntegerInputDialog(JComponent parentComponent, String message, String title, Integer defaultValue) {
        MgIntegerField integerField = new MgIntegerField();
        if(defaultValue != null) {
            integerField.setValue(defaultValue);
        }

        JPanel editorComponent = new JPanel(new BorderLayout());
        editorComponent.add(integerField, BorderLayout.CENTER);
        // The numeric keypad goes below the field only when a current workstation exists and has
        // its on-screen keyboard enabled. The keypad is bound to integerField.
        if(Workstation.currentWorkstation() != null && Workstation.currentWorkstation().isOnscreenKeyboardEnabled()) {
            editorComponent.add(new NumPadPanel(integerField), BorderLayout.SOUTH);
        }

        MgOptionPane pane = createPane(parentComponent, message, title, editorComponent, OptionType.OK_CANCEL_OPTION, MessageType.WARNING_MESSAGE, null, null);
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        // OK returns the field's value, which can itself be null. Any other answer returns null as
        // well.
        return answer == MgOptionPaneAnswer.OK ? integerField.getValue() : null;
    }

    public static MgRadioButton showRadioButtonDialog(JComponent parentComponent, String message, String title, List<MgRadioButton> buttons) {
        // An empty list throws before anything is shown.
        if(buttons.isEmpty()) {
            throw new IllegalArgumentException("Buttons list is empty!");
        }

        MgRadioButton firstButton = buttons.get(0);
        // Selecting the first button before grouping makes it the initial choice. ButtonGroup.add
        // deselects any later button that arrives already selected, so a preselected entry further
        // down the list does not win.
        firstButton.setSelected(true);

        JPanel editPanel = new JPanel();
        editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.Y_AXIS));
        ButtonGroup radioGroup = new ButtonGroup();
        for (MgRadioButton button : buttons) {
            radioGroup.add(button);
            editPanel.add(button);
        }

        MgOptionPane pane = createPane(parentComponent, message, title, editPanel, OptionType.OK_CANCEL_OPTION, MessageType.QUESTION_MESSAGE, null, null);
        pane.dialog.setVisible(true);

        // Returns the first selected button when OK is clicked. Cancel or close returns null.
        if(pane.getOptionPaneAnswer() == MgOptionPaneAnswer.OK) {
            for (MgRadioButton button : buttons) {
                if(button.isSelected()) {
                    return button;
                }
            }
        }
        return null;
    }

    public static void showEnterBarcodeDialog(JComponent parentComponent, EnterBarcodeForm.BarcodeEntryCallback callback, String title, String onNullOrEmptyValueMessage, String message) {
        // Uses no validator and a quantity of 1.
        showEnterBarcodeDialog(parentComponent, callback, title, onNullOrEmptyValueMessage, message, null, 1);
    }

    public static void showEnterBarcodeDialog(JComponent parentComponent, EnterBarcodeForm.BarcodeEntryCallback callback, String title, String onNullOrEmptyValueMessage, String message, final EnterBarcodeForm.BarcodeEntryValidator validator, int quantity) {
        // This dialog is built directly instead of through createPane. The entered barcode reaches
        // the caller only through the callback, and this method returns nothing.
        final EnterBarcodeForm form = new EnterBarcodeForm(callback, onNullOrEmptyValueMessage, message, validator, quantity);
        final MgDialog dialog = new MgDialog(parentComponent, title, true, form);
        dialog.pack();
        dialog.setSizeAndPositionSaveable(false);
        dialog.setResizable(false);
        // The form decides when entry is finished. Its action event is what closes the dialog,
        // since the dialog has no option buttons.
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    public static void showCustomContentDialog(JComponent parentComponent, String title, DialogContentComponent content) {
        showCustomContentDialog(parentComponent, title, content, false);
    }

    public static void showCustomContentDialog(JComponent parentComponent, String title, DialogContentComponent content, boolean resizable) {
        final MgDialog dialog = new MgDialog(parentComponent, title, true, content.getContentComponent());
        dialog.pack();
        // A fixed-size dialog also stops saving its size and position. A resizable one keeps
        // MgDialog's own settings.
        if(!resizable) {
            dialog.setSizeAndPositionSaveable(false);
            dialog.setResizable(false);
        }
        // The dialog is handed to the content before it is shown, so the content can close it. The
        // caller reads any result from the content after setVisible returns.
        content.setDialog(dialog);
        dialog.setVisible(true);
    }

    public static <E> E showComboBoxDialog(JComponent parentComponent, final String message, final String title, final Collection<E> items) {
        return showComboBoxDialog(parentComponent, message, title, items, null);
    }

    public static <E> E showComboBoxDialog(JComponent parentComponent, final String message, final String title, final Collection<E> items, final E initialValue) {
        return showComboBoxDialog(parentComponent, message, title, items, initialValue, MgListCellRenderer.createNameRenderer());
    }

    /**
     * Passing an explicit null for the buttons makes the main overload build standard OK and
     * Cancel buttons.
     */
    public static <E> E showComboBoxDialog(JComponent parentComponent, final String message, final String title, final Collection<E> items, final E initialValue, ListCellRenderer renderer) {
        return showComboBoxDialog(parentComponent, message, title, items, initialValue, renderer, null);
    }

    public static <E> E showComboBoxDialog(JComponent parentComponent, final String message, final String title, final Collection<E> items, final E initialValue, MgButton... optionButtons) {
        return showComboBoxDialog(parentComponent, message, title, items, initialValue, MgListCellRenderer.createNameRenderer(), optionButtons);
    }

    public static <E> E showComboBoxDialog(JComponent parentComponent, final String message, final String title, final Collection<E> items, final E initialValue, ListCellRenderer renderer, MgButton... optionButtons) {
        // The items are copied into an array when the method is called. Later changes to the
        // collection do not reach the combo.
        final MgComboBox comboBox = new MgComboBox(items.toArray());
        // A null initial value selects the first item when there is one. An empty collection
        // leaves the combo with nothing selected.
        if(initialValue == null) {
            if(comboBox.getItemCount() > 0) {
                comboBox.setSelectedIndex(0);
            }
        } else {
            comboBox.setSelectedItem(initialValue);
        }
        comboBox.setRenderer(renderer);
        // A null button array gives an OK/Cancel pane. Custom buttons go straight to the
        // button-based builder with no icon, so the question icon is used and the first button
        // becomes the default.
        final MgOptionPane pane = optionButtons == null ?
                createPane(parentComponent, message, title, comboBox, OptionType.OK_CANCEL_OPTION, MessageType.QUESTION_MESSAGE, null, null) :
                createPane(parentComponent, false, message, title, comboBox, MessageType.QUESTION_MESSAGE, null, null, null, optionButtons);

        // The pane's countdown is already running when this listener is added. The combo's next
        // action event, such as a changed selection, stops it so the auto-click cannot confirm a
        // choice the user is still making.
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(pane.autoClickButton != null) {
                    pane.autoClickButton.stopCountdown();
                }
            }
        });
        pane.dialog.setVisible(true);
        MgOptionPaneAnswer answer = pane.getOptionPaneAnswer();
        // The item is returned only when the clicked button carries OK as its answer. A custom
        // button made without this class's factories carries no answer, so it yields null. The
        // cast assumes the items really are of type E.
        return answer == MgOptionPaneAnswer.OK ? (E) comboBox.getSelectedItem() : null;
    }

    public static MgOptionPane createPane(JComponent parentComponent, String message, String title, JComponent editorComponent, OptionType optionType, MessageType messageType, MgOptionPaneAnswer defaultAnswer, Icon icon) {
        // Adds no bottom-most component.
        return createPane(parentComponent, message, title, editorComponent, optionType, messageType, defaultAnswer,icon, null);
    }

    public static MgOptionPane createPane(JComponent parentComponent,
                                          String message,
                                          String title,
                                          JComponent editorComponent,
                                          OptionType optionType,
                                          MessageType messageType,
                                          MgOptionPaneAnswer defaultAnswer,
                                          Icon icon,
                                          JComponent bottomMostComponent) {
        // Turns auto-close off.
        return createPane(parentComponent, false, message, title, editorComponent, optionType, messageType, defaultAnswer, icon, bottomMostComponent);
    }

    public static MgOptionPane createPane(JComponent parentComponent,
                                          boolean autoClose,
                                          String message,
                                          String title,
                                          JComponent editorComponent,
                                          OptionType optionType,
                                          MessageType messageType,
                                          MgOptionPaneAnswer defaultAnswer,
                                          Icon icon,
                                          JComponent bottomMostComponent) {
        MgButton defaultButton = null;
        List<MgButton> list = new ArrayList<MgButton>();
        // Creates one button per possible answer, in the option type's order, which is also their
        // left-to-right order in the dialog. For example, YES_NO_CANCEL_OPTION with defaultAnswer
        // NO gives Yes, No and Cancel buttons, and No becomes the default.
        for (MgOptionPaneAnswer answer : optionType.possibleAnswers) {
            MgButton button = createButton(optionType.getText(answer), optionType.getAccelerator(answer), answer);
            // When defaultAnswer is null or not in the set, nothing matches. The builder then
            // falls back to the first button.
            if(answer == defaultAnswer) {
                defaultButton = button;
            }
            list.add(button);
        }
        return createPane(parentComponent, autoClose, message, title, editorComponent, messageType, icon, bottomMostComponent, defaultButton, list.toArray(new MgButton[list.size()]));
    }

    public static MgButton showDialog(JComponent parentComponent, String message, MessageType messageType, MgButton defaultButton, MgButton... optionButtons) {
        // The title is taken from the message type, and no editor is shown.
        return showDialog(parentComponent, message, getTitle(messageType), null, messageType, defaultButton, optionButtons);
    }

    public static MgButton showDialog(JComponent parentComponent, String message, String title, MessageType messageType, MgButton defaultButton, MgButton... optionButtons) {
        return showDialog(parentComponent, message, title, null, messageType, defaultButton, optionButtons);
    }

    public static MgButton showDialog(JComponent parentComponent,
                                      String message,
                                      String title,
                                      JComponent editorComponent,
                                      MessageType messageType,
                                      MgButton defaultButton,
                                      MgButton... optionButtons) {
        // The icon is taken from the message type.
        return showDialog(parentComponent, message, title, editorComponent, messageType, getIcon(messageType), defaultButton, optionButtons);
    }

    public static MgButton showDialog(JComponent parentComponent,
                                      String message,
                                      String title,
                                      JComponent editorComponent,
                                      MessageType messageType,
                                      Icon icon,
                                      MgButton defaultButton,
                                      MgButton... optionButtons) {
        // Returns the clicked button, or null when the window was closed without clicking one.
        MgOptionPane pane = createPane(parentComponent, message, title, editorComponent, messageType, icon, defaultButton, optionButtons);
        pane.dialog.setVisible(true);
        // Ko to izkleče vrednost gumba, se ta dialog že zapre!
        return pane.clickedButton;
    }

    public static MgOptionPane createPane(JComponent parentComponent,
                                          String message,
                                          String title,
                                          JComponent editorComponent,
                                          MessageType messageType,
                                          Icon icon,
                                          MgButton defaultButton,
                                          MgButton... optionButtons) {
        // Adds no bottom-most component.
        return createPane(parentComponent, message, title, editorComponent, messageType, icon, null, defaultButton, optionButtons);
    }

    public static MgOptionPane createPane(JComponent parentComponent,
                                          String message,
                                          String title,
                                          JComponent editorComponent,
                                          MessageType messageType,
                                          Icon icon,
                                          JComponent bottomMostComponent,
                                          MgButton defaultButton,
                                          MgButton... optionButtons) {
        // Turns auto-close off.
        return createPane(parentComponent, false, message, title, editorComponent, messageType, icon, bottomMostComponent, defaultButton, optionButtons);
    }

    public static MgOptionPane createPane(JComponent parentComponent,
                                          boolean autoClose,
                                          String message,
                                          String title,
                                          JComponent editorComponent,
                                          MessageType messageType,
                                          Icon icon,
                                          JComponent bottomMostComponent,
                                          MgButton defaultButton,
                                          MgButton... optionButtons) {
        // A missing icon or title falls back to the one for the message type. A missing default
        // becomes the first button, so with OK/Cancel and no default, Enter clicks OK.
        if(icon == null) {
            icon = getIcon(messageType);
        }
        if(title == null) {
            title = getTitle(messageType);
        }
        if(defaultButton == null && optionButtons.length > 0) {
            defaultButton = optionButtons[0];
        }
        final MgDialog dialog = new MgDialog(parentComponent, title, true);
        // Closing the frame disposes the dialog, which ends the modal wait with clickedButton
        // still null. The dialog's size is fixed and is not saved between uses.
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setSizeAndPositionSaveable(false);
        dialog.setResizable(false);

        final MgOptionPane pane = new MgOptionPane(dialog);

        JPanel contentPanel = new JPanel();
        // The content panel holds the icon in the west and the center panel in the center, with an
        // optional bottom-most row in the south. The center panel stacks the message at the top,
        // the editor in the west and the buttons at the bottom.
        contentPanel.setLayout(new BorderLayout(10, 5));

        JLabel iconLabel = new JLabel(icon);
        // Top alignment keeps the icon beside the first line of a tall message instead of
        // centering it.
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        contentPanel.add(iconLabel, BorderLayout.WEST);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        // Every pane logs its title and message at info level, input dialogs included.
        LOG.info("Creating pane: " + title + "; " + message);
        MultiLineLabelPanel messagePanel = new MultiLineLabelPanel(message);
        centerPanel.add(messagePanel, BorderLayout.NORTH);

        // The WEST position lets the editor keep its preferred width instead of stretching across
        // the panel. Focus is requested for it here, before the dialog is shown.
        if(editorComponent != null) {
            editorComponent.requestFocus();
            centerPanel.add(editorComponent, BorderLayout.WEST);
        }
        contentPanel.add(centerPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        // Lets the arrow keys move focus between the option buttons.
        MgWidgetUtils.addArrowKeysToFocusTraversal(buttonPanel);
        for (MgButton button : optionButtons) {
            buttonPanel.add(button);
            // At most one auto-clicked button is allowed, and a second one throws
            // IllegalStateException. Its countdown starts here, while the pane is still being
            // built and before the dialog is visible.
            if(button instanceof AutoButton) {
                if(pane.autoClickButton != null) {
                    throw new IllegalStateException("Only one auto clicked button is supported.");
                }
                pane.autoClickButton = (MgAutoClickedButton) button;
                pane.autoClickButton.startCountdown();
            }
            // Each button records itself as the pane's clicked button before disposing the dialog.
            // The show methods rely on that order when they read the answer after setVisible
            // returns.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pane.clickedButton = (MgButton) e.getSource();
                    pane.dialog.dispose();
                }
            });
        }
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        contentPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        pane.dialog.setContentPane(contentPanel);
        // The root pane's default button is clicked by Enter. It takes focus only when there is no
        // editor, so an editor keeps the focus requested for it earlier.
        if(defaultButton != null) {
            pane.dialog.getRootPane().setDefaultButton(defaultButton);
            if(editorComponent == null) {
                defaultButton.requestFocus();
            }
        }
        // Added to the content panel rather than the center panel, so it spans the icon column
        // too.
        if(bottomMostComponent != null) {
            contentPanel.add(bottomMostComponent, BorderLayout.SOUTH);
        }
        // Packing after every part is added makes the dialog fit its content. It is then centered
        // on its owner.
        pane.dialog.pack();
        pane.dialog.setLocationRelativeTo(pane.dialog.getOwner());

        // A background thread disposes the dialog after AUTO_CLOSE_MILLIS, and any exception,
        // interruption included, is ignored. The thread runs even if the user answered first; if
        // the timer closes the dialog, clickedButton stays null and the answer is NO_ANSWER.
        if(autoClose) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(AUTO_CLOSE_MILLIS);
                        pane.dialog.dispose();
                    } catch (Exception e) {
                        // Do nothing...
                    }
                }
            }).start();
        }
        return pane;
    }

    private static Icon getIcon(MessageType messageType) {
        // PLAIN_MESSAGE and INFORMATION_MESSAGE both fall through to the information icon. Every
        // icon is requested with the same argument, 48.
        switch (messageType) {
            case QUESTION_MESSAGE:
                return AdvantikConstants.getIcon("Symbol Help", 48);
            case ERROR_MESSAGE:
                return AdvantikConstants.getIcon("Symbol Error", 48);
            case WARNING_MESSAGE:
                return AdvantikConstants.getIcon("Symbol Exclamation 1", 48);
            default:
                return AdvantikConstants.getIcon("Symbol Information", 48);
        }
    }

    /**
     * Utility method for getting the translated title for a message type.
     */
    public static String getTitle(MessageType messageType) {
        // PLAIN_MESSAGE falls to the generic "Message" title. The warning title reuses the
        // UserExceptionDialog.Title key.
        switch (messageType) {
            case QUESTION_MESSAGE:
                return I18n.i18n("MgOptionPane.Title.Question", "Question");
            case ERROR_MESSAGE:
                return I18n.i18n("MGOptionPane.Title.Error", "Error");
            case WARNING_MESSAGE:
                return I18n.i18n("UserExceptionDialog.Title", "Warning");
            case INFORMATION_MESSAGE:
                return I18n.i18n("MgOptionPane.Title.Information", "Information");
            default:
                return I18n.i18n("MgOptionPane.Title.Message", "Message");
        }
    }

    /**
     * These factories make buttons for showDialog that carry their answer, so
     * getOptionPaneAnswer(button) can read it back. The text and accelerator lookups ignore the
     * OptionType instance, so the constant used here does not change the result.
     */
    public static MgButton createYesButton() {
        return createButton(OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.YES),
                OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.YES),
                MgOptionPaneAnswer.YES);
    }

    public static MgButton createNoButton() {
        return createButton(OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.NO),
                OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.NO),
                MgOptionPaneAnswer.NO);
    }

    public static MgButton createOkButton() {
        return createButton(OptionType.OK_CANCEL_OPTION.getText(MgOptionPaneAnswer.OK),
                OptionType.OK_CANCEL_OPTION.getAccelerator(MgOptionPaneAnswer.OK),
                MgOptionPaneAnswer.OK);
    }

    /**
     * clickTimeout is passed to MgAutoClickedButton unchanged. createPane accepts only one such
     * button per pane.
     */
    public static MgAutoClickedButton createOkAutoClickedButton(int clickTimeout) {
        return createAutoClickedButton(OptionType.OK_CANCEL_OPTION.getText(MgOptionPaneAnswer.OK),
                OptionType.OK_CANCEL_OPTION.getAccelerator(MgOptionPaneAnswer.OK),
                MgOptionPaneAnswer.OK, clickTimeout);
    }

    public static MgButton createCancelButton() {
        return createButton(OptionType.OK_CANCEL_OPTION.getText(MgOptionPaneAnswer.CANCEL),
                OptionType.OK_CANCEL_OPTION.getAccelerator(MgOptionPaneAnswer.CANCEL),
                MgOptionPaneAnswer.CANCEL);
    }

    public static MgButton createSkipButton() {
        return createButton(OptionType.YES_NO_SKIP_OPTION.getText(MgOptionPaneAnswer.SKIP),
                OptionType.YES_NO_SKIP_OPTION.getAccelerator(MgOptionPaneAnswer.SKIP),
                MgOptionPaneAnswer.SKIP);
    }

    public static MgButton createSkipAlwaysButton() {
        return createButton(OptionType.YES_NO_SKIP_SKIP_ALWAYS_OPTION.getText(MgOptionPaneAnswer.SKIP_ALWAYS),
                OptionType.YES_NO_SKIP_SKIP_ALWAYS_OPTION.getAccelerator(MgOptionPaneAnswer.SKIP_ALWAYS),
                MgOptionPaneAnswer.SKIP_ALWAYS);
    }

    /**
     * The answer is typed Object here, but getOptionPaneAnswer later casts it to
     * MgOptionPaneAnswer.
     */
    private static MgButton createButton(WidgetI18n widgetI18n, KeyStroke accelerator, Object answer) {
        MgButton button = new MgButton(widgetI18n);
        SetAcceleratorAndAnswer(button, accelerator, answer);
        return button;
    }

    private static MgAutoClickedButton createAutoClickedButton(WidgetI18n widgetI18n, KeyStroke accelerator, Object answer, int clickTimeout) {
        MgAutoClickedButton button = new MgAutoClickedButton(widgetI18n, clickTimeout);
        SetAcceleratorAndAnswer(button, accelerator, answer);
        return button;
    }

    private static void SetAcceleratorAndAnswer(MgButton button, KeyStroke accelerator, Object answer) {
        // Only OK and CANCEL have accelerators. The other answers get null here and are left
        // without one.
        if(accelerator != null) {
            button.setAccelerator(accelerator);
        }
        // This key must match the one getOptionPaneAnswer reads.
        button.putClientProperty("MgOptionPane.Answer", answer);
    }

    public static MgOptionPaneAnswer getOptionPaneAnswer(MgButton button) {
        // A button with no stored answer yields null.
        return (MgOptionPaneAnswer) button.getClientProperty("MgOptionPane.Answer");
    }

    /**
     * Returns the value last given to setValue, or UNINITIALIZED_VALUE if it was never called.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object newValue) {
        value = newValue;
    }

    public MgDialog getDialog() {
        return dialog;
    }

    public MgOptionPaneAnswer getOptionPaneAnswer() {
        MgButton button = clickedButton;
        // Reads the field once. A pane closed without a button click reports NO_ANSWER instead of
        // null.
        return button == null ? MgOptionPaneAnswer.NO_ANSWER : getOptionPaneAnswer(button);
    }

    public MgButton getClickedButton() {
        return clickedButton;
    }

    /**
     * Content for showCustomContentDialog: it supplies the component to show and receives the
     * dialog before it opens.
     */
    public interface DialogContentComponent {
        public Container getContentComponent();
        public void setDialog(MgDialog dialog);
    }

    /**
     * Selects the default icon and title. PLAIN_MESSAGE has no icon of its own.
     */
    public static enum MessageType {
        ERROR_MESSAGE,
        INFORMATION_MESSAGE,
        WARNING_MESSAGE,
        QUESTION_MESSAGE,
        PLAIN_MESSAGE
    }

    /**
     * An ordered set of answers that createPane turns into buttons. Its text and accelerator
     * lookups do not depend on which answers the set holds.
     */
    public static class OptionType {

        public static final OptionType YES_NO_OPTION = new OptionType(MgOptionPaneAnswer.YES, MgOptionPaneAnswer.NO);

        public static final OptionType YES_NO_CANCEL_OPTION = new OptionType(MgOptionPaneAnswer.YES, MgOptionPaneAnswer.NO, MgOptionPaneAnswer.CANCEL);

        public static final OptionType YES_NO_SKIP_OPTION = new OptionType(MgOptionPaneAnswer.YES, MgOptionPaneAnswer.NO, MgOptionPaneAnswer.SKIP);

        public static final OptionType YES_NO_SKIP_SKIP_ALWAYS_OPTION = new OptionType(MgOptionPaneAnswer.YES, MgOptionPaneAnswer.NO, MgOptionPaneAnswer.SKIP, MgOptionPaneAnswer.SKIP_ALWAYS);

        public static final OptionType OK_CANCEL_OPTION = new OptionType(MgOptionPaneAnswer.OK, MgOptionPaneAnswer.CANCEL);

        public static final OptionType OK_OPTION = new OptionType(MgOptionPaneAnswer.OK);

        public static final OptionType CANCEL_OPTION = new OptionType(MgOptionPaneAnswer.CANCEL);

        /**
         * The order of this array is the order in which the buttons appear.
         */
        private MgOptionPaneAnswer[] possibleAnswers;

        /**
         * Keeps a reference to the given array as it is, without copying it.
         */
        public OptionType(MgOptionPaneAnswer... possibleAnswers) {
            this.possibleAnswers = possibleAnswers;
        }

        public WidgetI18n getText(MgOptionPaneAnswer answer) {
            switch (answer) {
                case OK:
                    // In POS mode the OK button takes its text from a separate key, with the same
                    // fallback text.
                    String translationKey = MgWidgetUtils.isPosMode() ? "MgOptionPane.OKButtonPos" : "MgOptionPane.OKButton";
                    return I18n.widgetI18n(translationKey, "&OK");
                case CANCEL:
                    return I18n.widgetI18n("MgOptionPane.CancelButton", "&Cancel");
                case YES:
                    return I18n.widgetI18n("MgOptionPane.YesButton", "&Yes");
                case NO:
                    return I18n.widgetI18n("MgOptionPane.NoButton", "&No");
                case SKIP:
                    return I18n.widgetI18n("MgOptionPane.SkipButton", "&Skip");
                case SKIP_ALWAYS:
                    return I18n.widgetI18n("MgOptionPane.SkipAlwaysButton", "&Skip always");
                // Any other answer, such as NO_ANSWER, has no button text.
                default:
                    return null;
            }
        }

        public KeyStroke getAccelerator(MgOptionPaneAnswer answer) {
            // Escape triggers Cancel and F9 triggers OK. Every other answer has no accelerator.
            if(answer == MgOptionPaneAnswer.CANCEL) {
                return KeyStroke.getKeyStroke("ESCAPE");
            } else if(answer == MgOptionPaneAnswer.OK) {
                return KeyStroke.getKeyStroke("F9");
            }
            return null;
        }
    }


}
