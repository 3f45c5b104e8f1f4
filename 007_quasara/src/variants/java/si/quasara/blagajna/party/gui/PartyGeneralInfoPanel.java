/*
 * Edits the general details of one party, either a person or an organization, in a Swing panel,
 * and the constructor fixes which widgets show from the two mode flags and global settings.
 * updateForm loads an entity into the widgets and isModified compares them with it. validateForm
 * and updateData check the input and write it back, with side effects when VAT liability changes
 * or when the default party's tax number changes. Document listeners keep the derived name fields
 * in step with the names being typed, coordinated by two shared flags. A changed VAT id on focus
 * loss, or the register button, looks the party up in the parties register, and subclasses decide
 * how found data fills the form and which country's tax rules apply.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.lassanacard.LassanaCardPlugin;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.order.gui.edit.DocumentFilterForm;
import si.quasara.blagajna.party.PartiesRegisterForm;
import si.quasara.blagajna.party.PartiesRegisterRenewalForm;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.identifier.LabelOnReceiptValidator;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidator;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidatorFactory;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils.SearchCriteria;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgDialog.CloseOperation;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPane.OptionType;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.common.I18n.widgetI18n;
import static si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER;
import static si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER;
import static si.quasara.common.gui.mgwidget.MgWidgetUtils.getScrollPane;
import static si.quasara.common.util.StringUtils.emptyIfNull;
import static si.quasara.common.util.StringUtils.extractDigits;
import static si.quasara.common.util.StringUtils.isEmptyOrNull;
import static si.quasara.common.util.StringUtils.removeSpaces;
import static si.quasara.common.util.StringUtils.toTitleCase;
import static si.quasara.common.util.StringUtils.toTitleCaseAllWords;

/**
 * Generic over the party kind so that updateForm, updateData and isModified take and return the
 * concrete entity. The isPerson flag given to the constructor must match PARTY, because person
 * mode casts data to Person and organization mode casts it to Organization; a mismatch fails with
 * a ClassCastException.
 */
public abstract class PartyGeneralInfoPanel<PARTY extends Party> extends JPanel {

    /**
     * The same key registers the code field with the FormCustomizer in the constructor and is read
     * back by the static isCodeFieldVisible, so both uses must stay in step.
     */
    private static final String CODE_FIELD_FORM_CUSTOMIZER_KEY = "codeField";

    private MgTextField firstNameField;
    private MgTextField nickNameField;
    private MgTextField lastNameField;
    private JSeparator separator2;
    private MgLabel nameLabel;
    private MgTextField nameField;
    private MgTextArea fullOrganizationNameTextArea;
    private MgTextField vatIdField;
    private MgLabel codeLabel;
    private MgTextField codeField;
    private JSeparator separator1;
    private JDateChooser birthDateChooser;
    private MgTextField placeOfBirthTextField;
    private MgComboBox genderComBox;
    private CountryField citizenshipField;
    private JPanel mainPanel;
    private MgButton partyDirectoryButton;
    private MgLabel taxNumberLabel;
    private MgCheckBox vatLiableCheckBox;
    private MgCheckBox foreignOperatorCheckBox;
    private MgCheckBox useFullNameAtRegisterUpdatesCheckBox;
    private MgTextField labelOnReceiptField;

    /**
     * Fixed at construction; it chooses the person or organization widgets, the validation run and
     * the entity type that updateData creates.
     */
    private boolean isPerson;
    /**
     * In POS mode the nickname and label-on-receipt fields are hidden, and updateData adds a
     * duplicate VAT check.
     */
    private boolean isPosMode;
    /**
     * While true, edits in the source name fields are copied into the derived name fields. It is
     * recomputed on focus gain and cleared by any manual edit of a derived field.
     */
    private boolean autoUpdateFullName;
    /**
     * Set only while a listener writes a derived field, so that the derived field's own listener
     * can tell the write is programmatic and leave autoUpdateFullName on.
     */
    private boolean updatingFullName;

    /**
     * Id of the party being edited, passed to the duplicate VAT checks; null when the panel holds
     * a new or cloned party.
     */
    private Long partyId;
    private String currentVatId; //the one saved in db
    /**
     * Filled only by updateForSelectedRoles and never cleared in this class; updateData reads it
     * to decide whether the label on receipt is validated.
     */
    private Set<HardcodedPartyRoleTypeType> enabledHardcodedRoleTypes = new HashSet<>();
    /**
     * One-shot switch: validateTaxNumberDuplicatesInPosMode clears it, so the next focus loss with
     * a changed VAT value skips its checks, and that same event sets it back to true.
     */
    private boolean isVatTextFieldFocusLostEnabled = true;

    /**
     * The layout is built first, because every widget field used below is created there.
     * Visibility of each widget then follows from the two flags, global settings and the card
     * plugin, and a field is registered with the FormCustomizer only when it is shown.
     */
    public PartyGeneralInfoPanel(boolean isPerson, boolean isPosMode) {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);

        birthDateChooser.setDayOfWeekEnabled(false);
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        boolean isFiscalisation = globalSettings.isFiscalisationNeeded();

        this.isPerson = isPerson;
        this.isPosMode = isPosMode;
        genderComBox.addItems(Gender.values());
        genderComBox.setRenderer(new LocalizedListCellRenderer(""));
        genderComBox.setDefaultSelectedItem(Gender.NOTKNOWN);
        
        // The tax label tracks the checkbox: ticked shows the VAT ID caption, unticked shows the
        // tax ID caption. For a person the checkbox is hidden and the person caption is set just
        // below.
        vatLiableCheckBox.addStateChangedListener(new GuiFieldListener() {
            @Override
            public void stateChanged(GuiField guiField) {
                taxNumberLabel.setWidgetI18n(vatLiableCheckBox.isSelected() ?
                        widgetI18n("PartyBasicsForm.VatIdLabel", "VAT ID:") :
                        widgetI18n("PartyBasicsForm.TaxNumberLabel", "Tax ID:"));
            }
        });
        
        if (isPerson) {
            initPersonNameFields();
            this.taxNumberLabel.setWidgetI18n(widgetI18n("PartyBasicsForm.PersonTaxNumberLabel",
                    "Tax ID:"));
        } else {
            initOrganizationNameFields();
        }

        useFullNameAtRegisterUpdatesCheckBox.setVisible(!isPerson);
        // The register button shows only for organizations, only when the default party is in
        // Slovenia, and only when the register is enabled or is not set to be hidden after expiry.
        boolean showPartyDirectoryField = !isPerson
                && Party.isDefaultPartyInSlovenia()
                && (Application.isPartiesRegisterEnabled() || !globalSettings.isHidePartiesRegisterAfterExpire());
        partyDirectoryButton.setVisible(showPartyDirectoryField);
        partyDirectoryButton.addActionListener(new PartyGeneralInfoPanel.OrganizationDirectoryButtonActionListener());

        // Gender and birth date appear for persons only when the configured card plugin is an
        // instance of this one plugin class.
        boolean isLassanaCardPlugin = CardPluginFactory.getCardPlugin() instanceof LassanaCardPlugin;
        firstNameField.setVisible(isPerson);
        lastNameField.setVisible(isPerson);
        // The single-line name field is hidden in both modes. For persons it still holds "first
        // last"; for organizations the full-name area is the visible name.
        nameField.setVisible(false);
        foreignOperatorCheckBox.setVisible(isPerson && Party.isDefaultPartyInSlovenia() &&
                GlobalSettings.getInstance().isUseForeignOperators());

        FormCustomizer formCustomizer = FormCustomizer.getInstance(this, PartyGeneralInfoPanel.class.getName());

        boolean nickNameFieldVisible = isPerson && !isPosMode;
        boolean genderFieldVisible = isPerson && isLassanaCardPlugin;
        boolean birthDateFieldVisible = isPerson && isLassanaCardPlugin;

        // Example: a person in POS mode, with fiscalisation on and a default party whose isNjamko
        // is false, gets no VAT field, while the same person outside POS mode does. Organizations
        // always get it.
        boolean vatIdFieldVisible = !isPerson || (isFiscalisation && !isPosMode) || Party.defaultParty().isNjamko();

        // Place of birth and citizenship stay hidden in every mode, yet updateForm, updateData and
        // isModified still read and write them.
        placeOfBirthTextField.setVisible(false);
        citizenshipField.setVisible(false);
        genderComBox.setVisible(genderFieldVisible);
        birthDateChooser.setVisible(birthDateFieldVisible);

        nickNameField.setVisible(nickNameFieldVisible);
        if (nickNameFieldVisible) {
            formCustomizer.registerField("nickName", nickNameField);
        }

        vatIdField.setVisible(vatIdFieldVisible);
        if (vatIdFieldVisible) {
            formCustomizer.registerField("vatIdField", vatIdField);
        }

        boolean codeOnOrganizationOptionVisible = globalSettings.isCodeOnOrganizationOptionVisible();
        // The code field is registered under the shared key only when the global option shows it;
        // whether it can be edited comes from the organization unit setting instead.
        if (codeOnOrganizationOptionVisible) {
            formCustomizer.registerField(CODE_FIELD_FORM_CUSTOMIZER_KEY, codeField);
        }
        codeField.setVisible(codeOnOrganizationOptionVisible);
        codeField.setEnabled(OrganizationUnitSettings.getInstance().isCodeOnOrganizationOptionEnabled());
        vatLiableCheckBox.setVisible(!isPerson);

        fullOrganizationNameTextArea.setVisible(!isPerson);
        // The text area sits inside a scroll pane, so the pane has to be hidden too or an empty
        // frame would remain for persons.
        getScrollPane(fullOrganizationNameTextArea).setVisible(!isPerson);

        // Each separator shows only for persons and only when the section it divides has a visible
        // field. These checks read the visibility set above, so they must stay after those calls.
        separator1.setVisible(isPerson && vatIdField.isVisible());
        separator2.setVisible(isPerson && (birthDateChooser.isVisible()
                || placeOfBirthTextField.isVisible()
                || citizenshipField.isVisible()
                || genderComBox.isVisible()));

        // The text present when focus arrives is remembered, so tabbing through an unchanged VAT
        // field triggers neither the duplicate check nor the register lookup.
        vatIdField.addFocusListener(new FocusAdapter(){
            private String vatIdWhenFocusGained = "";

            @Override
            public void focusGained(FocusEvent e) {
                vatIdWhenFocusGained = vatIdField.getText();
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!vatIdWhenFocusGained.equals(vatIdField.getText())) {
                    // When a save-time duplicate check has cleared the flag, this one
                    // changed-value focus loss is skipped and the flag restored, so checking
                    // resumes with the next change.
                    if (isVatTextFieldFocusLostEnabled) {
                        checkDuplicatedVatNumbersAndShowDialog();
                        findPartyByVatIdInPartyDirectory();
                    } else {
                        isVatTextFieldFocusLostEnabled = true;
                    }
                }
            }
        });
        // Constructor default only; updateForSelectedRoles later resets this visibility from the
        // USER role.
        labelOnReceiptField.setVisible(!isPosMode);
    }

    /**
     * Runs only for organizations, only when the register is enabled and only when the trimmed
     * value is at least eight characters long. It opens and closes its own register connection and
     * offers the first match to fill the form.
     */
    private void findPartyByVatIdInPartyDirectory() {
        if (isPerson) {
            return;
        }

        String filedValue = vatIdField.getText().trim();
        if (filedValue.length() < 8 || !Application.isPartiesRegisterEnabled()) {
            return;
        }

        try {
            Connection connection = PartiesRegisterUtils.connectToDatabase();
            try {
                //Find parties by VAT ID
                List<PartyRegisterData> resultList = PartiesRegisterUtils.findParties(SearchCriteria.VATNUMBER,
                        filedValue, connection);
                if (!resultList.isEmpty()) {
                    // Only the first match is offered. The user must confirm before
                    // updateFormFromPartyDirectory overwrites the form.
                    PartyRegisterData partyData = resultList.get(0);

                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this, i18n(
                            "PartyBasicsForm.PartyFoundInPartiesRegisterDialog",
                            "Would you like update form with data from party: {0}", partyData.getName()),
                            i18n("PartyBasicsForm.PartyFoundInPartiesRegisterDialogTitle",
                                    "Party found in party directory"),
                            OptionType.YES_NO_OPTION);

                    if (answer == MgOptionPaneAnswer.YES) {
                        updateFormFromPartyDirectory(partyData);
                    }
                }
            } finally {
                // Closed in finally, so the connection is released even when the search or the
                // dialog throws.
                connection.close();
            }
        } catch (SQLException ex) {
            // SQL failures are passed on unchecked, so they propagate out of the focus listener or
            // out of setPartyName.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Organization mode: typing in the short name copies it into the full name, but only if the
     * two matched when the short name gained focus. Once the full name is edited by hand, copying
     * stops.
     */
    private void initOrganizationNameFields() {
        nameLabel.setWidgetI18n(widgetI18n("PartyBasicsForm.NameLabel.Organization", "Short name:"));

        nameField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // Example: both fields read "Abc" when focus arrives, so auto mode turns on, and
                // typing "Abc d" makes the full name "Abc d" as well.
                if (autoUpdateFullName) {
                    // The guard brackets the write so the full-name listener below sees a
                    // programmatic change; finally clears it even if setText throws.
                    updatingFullName = true;
                    try {
                        fullOrganizationNameTextArea.setText(nameField.getText());
                    } finally {
                        updatingFullName = false;
                    }
                }
            }
        });

        fullOrganizationNameTextArea.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // A change not made by the copy above is a manual edit, which turns auto mode off
                // until the next focus gain finds both fields equal again.
                if (!updatingFullName) {
                    autoUpdateFullName = false;
                }
            }
        });

        nameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                autoUpdateFullName = nameField.getText().equals(fullOrganizationNameTextArea.getText());
            }
        });
    }

    /**
     * Person mode: first and last name feed both the full-name field and the label on receipt as
     * "first last".
     */
    private void initPersonNameFields() {
        nameLabel.setWidgetI18n(widgetI18n("PartyBasicsForm.NameLabel.Person", "Full name:"));

        MgSimpleDocumentListener firstAndLastNameFieldListener = new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                if (autoUpdateFullName) {
                    updatingFullName = true;
                    try {
                        // Example: first "John" and last "Doe" give "John Doe" in both fields.
                        // With the last name empty the result keeps a trailing space, "John ".
                        nameField.setText(firstNameField.getText() + " " + lastNameField.getText());
                        labelOnReceiptField.setText(firstNameField.getText() + " " + lastNameField.getText());
                    } finally {
                        updatingFullName = false;
                    }
                }
            }
        };

        firstNameField.getDocument().addDocumentListener(firstAndLastNameFieldListener);
        lastNameField.getDocument().addDocumentListener(firstAndLastNameFieldListener);

        nameField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // A manual edit of either derived field stops the copying until a name field
                // regains focus under the rule below.
                if (!updatingFullName) {
                    autoUpdateFullName = false;
                }
            }
        });

        labelOnReceiptField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                if (!updatingFullName) {
                    autoUpdateFullName = false;
                }
            }
        });

        FocusAdapter firstAndLastNameFieldFocusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // The source is whichever name field gained focus. Auto mode resumes if that field
                // is empty or if the full name still equals the concatenation, so a hand-edited
                // full name is kept.
                JTextField textField = (JTextField) e.getSource();
                autoUpdateFullName = textField.getText().isEmpty()
                        || nameField.getText().equals(firstNameField.getText() + " " + lastNameField.getText());
            }
        };

        firstNameField.addFocusListener(firstAndLastNameFieldFocusListener);
        lastNameField.addFocusListener(firstAndLastNameFieldFocusListener);
    }

    /**
     * Names are replaced only when they differ beyond spaces and letter case, so the user's own
     * formatting of the same name survives. The VAT number and the liability box are always
     * overwritten.
     */
    public void updateFormFromPartyRegister(PartyRegisterData data) {
        if (!isSimilarString(nameField.getText(), data.getName())) {
            nameField.setText(data.getName());
        }
        if (!isSimilarString(fullOrganizationNameTextArea.getText(), data.getFullName())) {
            fullOrganizationNameTextArea.setText(data.getFullName());
        }
        vatIdField.setText(data.getVatNumber());
        vatLiableCheckBox.setSelected(data.isVatLiable());
    }

    private boolean isSimilarString(String string1, String string2) {
        // Example: "Abc  Trade" and "ABCTRADE" both become "AbcTrade" or "ABCTRADE" without spaces
        // and compare equal ignoring case, so the field is left as typed.
        return removeSpaces(string1).equalsIgnoreCase(removeSpaces(string2));
    }

    /**
     * Sets the text directly without any focus event, so no duplicate check or register lookup
     * runs from this call.
     */
    public void setPartyVatId(String partyVatId) {
        vatIdField.setText(partyVatId);
    }

    /**
     * Uses the validator returned for a null country, while the save-time checks use
     * getMainAddressCountry. partyId is the party being edited, or null for a new one.
     */
    private void checkDuplicatedVatNumbersAndShowDialog() {
        TaxNumberValidatorFactory.getValidator(null).
                checkDuplicatesAndShowDialog(vatIdField.getText(), partyId);
    }

    /**
     * Acts only when the change crosses YES, that is stored YES to anything else or anything else
     * to YES. For the default party it first refuses if un-invoiced dispatch documents exist. It
     * then offers to rewrite purchaser summaries when sales orders show the old status. When the
     * default party becomes NO, it also offers to clear output tax from all products.
     */
    private void checkAndUpdateVatLiable(Session session, Organization data, VatLiableType vatLiableType) {
        if ((data.getVatLiableType() == VatLiableType.YES && vatLiableType != VatLiableType.YES)
                || (data.getVatLiableType() != VatLiableType.YES && vatLiableType == VatLiableType.YES)) {
            if (data.isDefaultParty()) {
                validateUninvoicedDispatchDocumentsExist(data);
            }
            // The order check runs in its own session, and the user is asked only if at least one
            // such order exists.
            boolean salesOrdersExist = salesOrdersWithWrongVatLiableExist(data, vatLiableType);
            if (salesOrdersExist && MgOptionPane.showConfirmDialog(this, i18n(
                    "OrganizationBasicsForm.VatLiableChangedMessage",
                    "Party's VAT liable status has changed. Would you like to update existing orders " +
                            "where this party is a purchaser?"),
                    i18n("OrganizationBasicsForm.VatLiableChangedTitle", "VAT Liable Changed"),
                    OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
                // The bulk update runs in the caller's session, so it is committed or rolled back
                // together with the party save.
                updatePartySummariesVatNumberAndLiableType(session, data,
                        vatIdField.getText(), vatLiableType);
            }
            if (data.isDefaultParty() && vatLiableType == VatLiableType.NO) {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this, i18n(
                        "OrganizationBasicsForm.VatLiableChanged.TaxesOnProducts",
                        "You changed default party not to be VAT liable.\nDo you want to remove output tax from all products?"),
                        i18n("OrganizationBasicsForm.VatLiableChangedTitle", "VAT Liable Changed"),
                        OptionType.YES_NO_OPTION);
                if (answer == MgOptionPaneAnswer.YES) {
                    removeTaxesFromProducts();
                }
            }
        }
    }

    /**
     * Throws a BusinessException when any non-cancelled dispatch document of a non-cancelled order
     * matches the un-invoiced condition. That aborts checkAndUpdateVatLiable before any dialog is
     * shown. The query runs in the session MgWidgetUtils finds for this panel.
     */
    private void validateUninvoicedDispatchDocumentsExist(Organization data) {
        Session session = MgWidgetUtils.getSession(this);
        Query query = session.createQuery("SELECT DISTINCT d FROM DispatchDocument d JOIN d.order o " +
                "WHERE d.cancelled = false " +
                "AND o.status <> 'CANCELLED' " +
                DocumentFilterForm.createUninvoicedDispatchesCondition());
        List dispatchDocuments = query.list();
        if (!dispatchDocuments.isEmpty()) {
            throw new BusinessException(i18n("OrganizationBasicsForm.VatLiableChanged.DispatchDocumentsExist.Message",
                    "VAT liable status cannot be changed because un-invoiced dispatch documents exits."));
        }
    }

    private void removeTaxesFromProducts() {
        // Uses its own session and transaction, so the products lose their tax type at once,
        // whatever happens to the party save. On an exception the transaction is rolled back and
        // the exception is passed on to the caller.
        Session session = HibernateUtils.createSession();
        Transaction tx = session.beginTransaction();
        try {
            List<CatalogProduct> allCatalogProducts = CatalogProductDAO.getInstance(session).findAll();
            for (CatalogProduct product : allCatalogProducts) {
                // The products are managed by this session, so clearing the tax type is written by
                // the commit below without explicit save calls.
                product.setTaxType(null);
            }
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            throw new RuntimeException(e);
        } finally {
            session.close();
        }
    }

    /**
     * True when at least one sales order with this party as purchaser has a purchaser record still
     * marked with the opposite liability. Example: a new type of YES binds vatLiable to false, so
     * any such order marked not liable counts.
     */
    private boolean salesOrdersWithWrongVatLiableExist(Organization data, VatLiableType vatLiableType) {
        Session session = HibernateUtils.createSession();
        Integer count;
        try {
            // setMaxResults(1) keeps the query to a single row, so uniqueResult cannot fail on
            // several matches. No match yields null, which becomes false.
            count = (Integer) session.createQuery("SELECT 1 FROM SalesOrder so JOIN so.purchaser p "
                    + "WHERE so.purchaserParty = :party AND p.vatLiable = :vatLiable")
                    .setMaxResults(1)
                    .setParameter("party", data)
                    .setParameter("vatLiable", (vatLiableType != VatLiableType.YES))
                    .uniqueResult();
        } finally {
            session.close();
        }
        return (count != null && count == 1);
    }

    /**
     * Rewrites number and liability on every PartySummary of the party in one HQL statement. The
     * VAT text is passed exactly as it stands in the field.
     */
    private void updatePartySummariesVatNumberAndLiableType(Session session, Organization party,
                                                            String vat, VatLiableType vatLiableType) {
        session.createQuery("UPDATE PartySummary ps SET ps.vatNumber = :vat, "
                + "ps.vatLiable = :vatLiable WHERE ps.party = :party")
                .setParameter("vat", vat)
                .setParameter("vatLiable", vatLiableType.equals(VatLiableType.YES))
                .setParameter("party", party)
                .executeUpdate();
    }

    /**
     * A null entity resets the ids and, for organizations, unticks VAT liable, leaving the other
     * widgets as they are. With isClone the id and VAT number are dropped while every other value
     * is loaded, so the copy saves as a new party with an empty VAT field.
     */
    public void updateForm(PARTY data, boolean isClone) {
        if (data == null) {
            if (!isPerson) {
                vatLiableCheckBox.setSelected(false);
            }
            currentVatId = null;
            partyId = null;
        } else {
            partyId = isClone ? null : data.getId();
            codeField.setText(data.getCode());
            nameField.setText(data.getName());
            currentVatId = data.getVatNumber();
            vatIdField.setText(isClone ? "" : currentVatId);
            // The VAT field and register button are locked for the default party unless the
            // current user is hardcoded.
            vatIdField.setEnabled(User.currentUser().isHardcoded() || !data.equals(Party.defaultParty()));
            partyDirectoryButton.setEnabled(User.currentUser().isHardcoded() || !data.equals(Party.defaultParty()));

            if (isPerson) {
                Person person = (Person) data;
                firstNameField.setText(person.getFirstName());
                lastNameField.setText(person.getLastName());
                nickNameField.setText(person.getNickName());
                labelOnReceiptField.setText(data.getLabelOnReceipt());
                birthDateChooser.setDate(person.getBirthDate());
                genderComBox.setSelectedItem(person.getGender());
                placeOfBirthTextField.setText(person.getPlaceOfBirth());
                citizenshipField.setSelectedItem(person.getCitizenship());
                foreignOperatorCheckBox.setSelected(person.isForeignOperator());
                // For persons this overrides the setting above: the field is editable for clones,
                // for persons without a stored VAT number, or for hardcoded users.
                boolean vatFieldEnabled = isClone || isEmptyOrNull(data.getVatNumber())
                        || User.currentUser().isHardcoded();
                vatIdField.setEnabled(vatFieldEnabled);
            } else {
                // The organization's name goes into the visible full-name area; nameField was also
                // filled above but stays hidden.
                fullOrganizationNameTextArea.setText(data.getName());
                vatLiableCheckBox.setSelected(data.isVatLiable());
                useFullNameAtRegisterUpdatesCheckBox.setSelected(data.useFullNameAtRegisterUpdates());
            }
        }
        updateCodeLabel(data);
    }

    /**
     * The label reads "Org. unit ident" only when data is the current organization unit and that
     * unit is in Croatia; for a null party and every other party it reads "Code". validateCode
     * applies its stricter rules in exactly the same case.
     */
    private void updateCodeLabel(PARTY data) {
        if ((data == null) || !(Party.isCurrentOrganizationUnitInCroatia() && data.equals(Party.currentOrganizationUnit()))) {
            codeLabel.setText(i18n("Party.PersonBasicsForm.CodeLabel.Text", "Code:"));
        } else {
            codeLabel.setText(i18n("Party.PersonBasicsForm.OrganisationUnitIdent", "Org. unit ident:"));
        }
    }

    /**
     * Only persons are checked: first, last and full name must each pass checkNotOrganization. The
     * data argument is not read.
     */
    public void validateForm(PARTY data) {
        if (isPerson) {
            checkNotOrganization(firstNameField.getText());
            checkNotOrganization(lastNameField.getText());
            checkNotOrganization(nameField.getText());
        }
    }

    /**
     * Pads the text with spaces, drops dots and collapses whitespace, so each marker matches only
     * as a whole word. Example: "Doe d.o.o." becomes " doe doo " and is rejected, while "Teddy"
     * becomes " teddy " and passes, because " dd " needs a space on both sides.
     */
    private void checkNotOrganization(String text) {
        text = " " + text.toLowerCase() + " ";
        text = text.replace(".", "");
        text = text.replaceAll("\\s+", " ");

        boolean containsOrganizationString = text.contains(" doo ")
                || text.contains(" sp ")
                || text.contains(" dno ")
                || text.contains(" dd ");

        if (containsOrganizationString) {
            throw new ValidationException(i18n("PartyGeneralInfoPanel.EnteringOrganizationAsPersonError",
                    "You are trying to enter an organization as a person. Please add it as an organization instead."));
        }
    }

    /**
     * Copies widget values into data, creating a Person or Organization when data is null. It runs
     * the validations and side effects in a fixed order and returns the entity for the caller to
     * save. The VAT number is trimmed before any check.
     */
    public PARTY updateData(Session session, PARTY data) {
        String code = codeField.getText();
        String vatId = vatIdField.getText().trim();

        TaxNumberValidator validator;
        if (isPerson) {
            String firstName = firstNameField.getText();
            String lastName = lastNameField.getText();
            // The stored full name is always rebuilt as "first last" here, whatever the hidden
            // name field holds.
            String name = firstNameField.getText() + " " + lastNameField.getText();
            Gender gender = (Gender) genderComBox.getSelectedItem();

            Person person;
            if (data == null) {
                person = new Person(firstName, lastName, name, gender);
                data = (PARTY) person;
            } else {
                person = (Person) data;
                person.setFirstName(firstName);
                person.setLastName(lastName);
                data.setName(name);
                person.setGender(gender);
            }
            // The label on receipt is validated only outside POS mode and only when
            // updateForSelectedRoles has enabled the USER role.
            if (!isPosMode && enabledHardcodedRoleTypes.contains(HardcodedPartyRoleTypeType.USER)) {
                LabelOnReceiptValidator.validate(session, person, labelOnReceiptField);
            }
            data.setLabelOnReceipt(labelOnReceiptField.getText().trim());
            person.setForeignOperator(foreignOperatorCheckBox.isSelected());
            person.setBirthDate(birthDateChooser.getDate());
            // Nickname uniqueness is checked before the new nickname is written to the entity.
            validateNickNameNotInUse(session, person, nickNameField);
            person.setNickName(nickNameField.getText());
            person.setPlaceOfBirth(placeOfBirthTextField.getText());
			Country citizenship = (Country) citizenshipField.getSelectedItem();
			// When no citizenship is chosen, it falls back to the country of the subclass's main
			// address.
			person.setCitizenship(citizenship == null ? getMainAddressCountry() : citizenship);
            validator = TaxNumberValidatorFactory.getValidator(getMainAddressCountry());
        } else {
			String fullName = fullOrganizationNameTextArea.getText();

            Organization organization;
            if (data == null) {
                // A new organization takes its code through the constructor. It skips the code
                // check and the VAT-liable change handling, which run only for an existing entity.
                organization= new Organization(code, fullName);
                data = (PARTY) organization;
            } else {
                organization = (Organization) data;
                validateCode(data, code);
                organization.setName(fullName);

                // Must run before setVatLiableType below, because it compares the stored type with
                // the new one.
                checkAndUpdateVatLiable(session, organization, vatLiableCheckBox.isSelected() ? VatLiableType.YES
                        : VatLiableType.NO);
            }
            organization.setUseFullNameAtRegisterUpdates(useFullNameAtRegisterUpdatesCheckBox.isSelected());
            validator = TaxNumberValidatorFactory.getValidator(getMainAddressCountry());
            organization.setVatLiableType(vatLiableCheckBox.isSelected() ? VatLiableType.YES : VatLiableType.NO);
        }
        // A failure here throws a FieldValidationException pointing at the VAT field, using the
        // country validator chosen above.
        validateTaxNumber(vatId, validator);
		// Must run before setVatNumber, because it compares the new value with the number still
		// stored on data.
		resetWorkstationsIdIfNecessary(data, vatId);

        data.setCode(code);
        data.setVatNumber(vatId);

        return data;
    }

	/**
	 * When the default party's tax number changes in its digits, every workstation gets a new
	 * random UUID, saved in a separate session whose transaction is committed at once. Example:
	 * "12 345 678" to "12345678" keeps the same digits and resets nothing. A new party with no id
	 * never matches.
	 */
	private void resetWorkstationsIdIfNecessary(PARTY data, String vatId) {
		boolean isDefaultParty = data.getId() != null && data.getId().equals(Party.defaultParty().getId());
		boolean isTaxNumberChanged = !extractDigits(emptyIfNull(vatId))
				.equals(extractDigits(emptyIfNull(data.getVatNumber())));
		if (isDefaultParty && isTaxNumberChanged) {
			Session session = HibernateUtils.createSession();
			try {
				WorkstationDAO workstationDAO = WorkstationDAO.getInstance(session);
				session.beginTransaction();
				for (Workstation workstation : workstationDAO.findAll()) {
					workstation.setQuasaraUuid(UUID.randomUUID().toString());
					workstation.save(session);
				}
				session.getTransaction().commit();
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Any other person already using the same non-empty nickname raises an error tied to the
	 * nickname field. For a new person the id is null, so every match counts as another person.
	 */
	private void validateNickNameNotInUse(Session session, Person person, MgTextField nickNameField) {
		String nickName = nickNameField.getText();
		if (nickName == null || isEmptyOrNull(nickName)) {
			return;
		}

		Query query = session.createQuery("SELECT p FROM Person p WHERE p.nickName = :nickname");
		query.setParameter("nickname", nickName);

		@SuppressWarnings("unchecked")
		List<Person> sameNicnamePersons = query.list();

		for (Person sameNicnamePerson : sameNicnamePersons) {
			if (!sameNicnamePerson.getId().equals(person.getId())) {
				throw new FieldValidationException(i18n("PartyGeneralInfoPanel.NicnameAlreadyInUse",
						"Nicname is already in use by {0}",
						sameNicnamePerson.getFirstName() + " " + sameNicnamePerson.getLastName()), nickNameField);
			}
		}
	}

    /**
     * Checks the format first, then consistency with the VAT-liable box, then POS-mode duplicates.
     * Any ValidationException is rethrown as a FieldValidationException on the VAT field so the
     * message attaches there.
     */
    private void validateTaxNumber(String vatId, TaxNumberValidator validator) {
        try {
            validator.validate(vatId);
            validator.checkVatLiabilityAndNumber(vatId, vatLiableCheckBox.isSelected());
            validateTaxNumberDuplicatesInPosMode();
        } catch (ValidationException e) {
            throw new FieldValidationException(e.getLocalizedMessage(), vatIdField);
        }
    }

    private void validateTaxNumberDuplicatesInPosMode() {
        if (isPosMode) {
            // Clearing the flag first makes the next changed-value focus loss on the VAT field
            // skip its own duplicate dialog and register lookup once.
            isVatTextFieldFocusLostEnabled = false;
            TaxNumberValidatorFactory.getValidator(getMainAddressCountry())
                    .validateNoDuplicates(vatIdField.getText(), partyId);
        }
    }

    /**
     * Applies only to the current organization unit in Croatia: the code must be non-empty,
     * alphanumeric and start with a letter. Example: "A12" passes, "12A" fails on its first
     * character, and "" fails as missing.
     */
    private void validateCode(PARTY data, String code) {
        if (Party.isCurrentOrganizationUnitInCroatia() && data.equals(Party.currentOrganizationUnit())) {
            if (code == null || code.isEmpty()) {
                throw new FieldValidationException(i18n("PartyGeneralInfoPanel.CodeIsMandatoryForCroDefaultParty",
                        "Alphanumeric sode is mandatory for default party."), codeField);
            }
            if (!StringUtils.isAlphaNumeric(code) || !Character.isLetter(code.charAt(0))) {
                throw new FieldValidationException(i18n("PartyGeneralInfoPanel.InvalidCodeForCroDefaultParty",
                        "Code for default party should be alphanumeric."), codeField);
            }
        }
    }

    /**
     * For a new party, reports whether anything was entered. For an existing one, compares each
     * widget with the stored value through ObjectUtils.isDifferent. A differing code counts in
     * both modes.
     */
    public boolean isModified(PARTY data) {
        if (data == null) {
            if (codeField.isEntered()) {
                return true;
            }
            if (isPerson) {
                return firstNameField.isEntered() || lastNameField.isEntered() 
                        || genderComBox.isModified() 
                        || birthDateChooser.isEntered() || placeOfBirthTextField.isEntered()
						|| nickNameField.isEntered() || labelOnReceiptField.isEntered()
						|| citizenshipField.isModified();
            } else {
                // A new organization counts as modified when a full name was entered or the
                // register-name box is ticked.
                return fullOrganizationNameTextArea.isEntered() || useFullNameAtRegisterUpdatesCheckBox.isSelected();
            }
        } else {
            if (ObjectUtils.isDifferent(codeField.getText(), data.getCode())) {
                return true;
            }
            if (isPerson) {
                Person person = (Person)data;
                return ObjectUtils.isDifferent(firstNameField.getText(), person.getFirstName())
                        || ObjectUtils.isDifferent(lastNameField.getText(), person.getLastName())
                        || ObjectUtils.isDifferent(genderComBox.getSelectedItem(), person.getGender())
                        || ObjectUtils.isDifferent(birthDateChooser.getDate(), person.getBirthDate())
                        || ObjectUtils.isDifferent(placeOfBirthTextField.getText(), person.getPlaceOfBirth())
                        || ObjectUtils.isDifferent(citizenshipField.getSelectedItem(), person.getCitizenship())
						|| ObjectUtils.isDifferent(nickNameField.getText(), person.getNickName())
						|| ObjectUtils.isDifferent(labelOnReceiptField.getText(), person.getLabelOnReceipt());
            } else {
                Organization organization = (Organization)data;
                return ObjectUtils.isDifferent(fullOrganizationNameTextArea.getText(), organization.getName())
                        || ObjectUtils.isDifferent(useFullNameAtRegisterUpdatesCheckBox.isSelected(),
                            organization.useFullNameAtRegisterUpdates());
            }
        }
    }

    /**
     * Returns the hidden single-line name, which for persons holds "first last" as kept in step by
     * the listeners.
     */
    public String getPartyName() {
        return nameField.getText();
    }

    public String getPartyCode() {
        return codeField.getText();
    }
    
    /**
     * For persons the text is title-cased and split at its first space. For organizations, text
     * that validates as a Slovenian tax number becomes the VAT id and is looked up instead of
     * becoming the name.
     */
    public void setPartyName(String partyName) {
        if (isPerson) {
            if (partyName == null) {
                firstNameField.setText("");
                lastNameField.setText("");
                nameField.setText("");
            } else {
                partyName = toTitleCaseAllWords(partyName);
                int spaceIndex = partyName.indexOf(' ');
                // Example: "Mary Ann Doe" gives first name "Mary" and last name "Ann Doe". A
                // single word fills only the first name.
                firstNameField.setText(spaceIndex == -1 ? partyName : partyName.substring(0, spaceIndex));
                lastNameField.setText(spaceIndex == -1 ? "" : partyName.substring(spaceIndex + 1));
                nameField.setText(partyName);
            }
        } else {
            if (!checkIfNameIsVatNumber(partyName)) {
                fullOrganizationNameTextArea.setText(toTitleCase(partyName));
            } else {
                setPartyVatId(partyName);
                findPartyByVatIdInPartyDirectory();
            }
        }
    }

    /**
     * Tried only when the default party is in Slovenia and the register is enabled. Any exception
     * from the validator means the text is not a tax number.
     */
    private boolean checkIfNameIsVatNumber(String name) {
        if (!Party.defaultParty().isInSlovenia() || !Application.isPartiesRegisterEnabled()) {
            return false;
        }
        
        try {
            TaxNumberValidatorFactory.getValidator(Country.SLOVENIA).validate(name);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Adds USER or CUSTOMER for matching hardcoded roles and ignores all other roles. The
     * label-on-receipt field then shows exactly when USER is in the set, overriding the
     * constructor's setting.
     */
    public void updateForSelectedRoles(Set<PartyRoleType> enabledPartyRoleTypes) {
        for (PartyRoleType partyRoleType : enabledPartyRoleTypes) {
            if (partyRoleType.isHardcodedType(USER)) {
                enabledHardcodedRoleTypes.add(USER);
            } else if (partyRoleType.isHardcodedType(CUSTOMER)) {
                enabledHardcodedRoleTypes.add(CUSTOMER);
            }
        }
        labelOnReceiptField.setVisible(enabledHardcodedRoleTypes.contains(USER));
    }

    /**
     * Asks once, and only if some summary's name differs from the party's name, then renames every
     * summary; a "No" leaves them all unchanged. It compares against data.getName(), so it sees a
     * new name only after updateData has set it.
     */
    public void updateNameOnPartySummaries(PARTY data) {
        boolean hasChanges = false;

        for (PartySummary partySummary : data.getSummaries()) {
            if (ObjectUtils.isDifferent(partySummary.getName(), data.getName())) {
                hasChanges = true;
                break;
            }
        }

        if (hasChanges && MgOptionPane.showConfirmDialog(this, i18n("PartyBasicsForm.PartyNameChangedMessage",
                "Name has changed, would you like to update all existing invoices?"),
                i18n("PartyBasicsForm.PartyNameChangedTitle", "Name Changed"),
                OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {
            for (PartySummary partySummary : data.getSummaries()) {
                partySummary.setName(data.getName());
            }
        }
    }

    /**
     * Subclass hook that copies register data into the form. It is called after a confirmed VAT
     * lookup and after a party is picked in the register dialog.
     */
    protected abstract void updateFormFromPartyDirectory(PartyRegisterData data);

    /**
     * Country of the party's main address as held by the subclass form. It picks the tax validator
     * and supplies the default citizenship.
     */
    protected abstract Country getMainAddressCountry();

    /**
     * Static, so callers can ask the FormCustomizer about the code field without building a panel.
     */
    public static boolean isCodeFieldVisible() {
        return FormCustomizer.isFieldVisible(PartyGeneralInfoPanel.class.getName(), CODE_FIELD_FORM_CUSTOMIZER_KEY);
    }

    // Builds the form layout and creates all widgets.
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        JPanel panel1 = new JPanel();
        // Rows from top to bottom: 0 VAT label, field and register button; 1 VAT-liable and
        // register-name boxes; 2 foreign operator; 3 separator; 4 first name; 5 last name; 6 name;
        // 7 label on receipt; 8 full name; 9 nickname; 10 code; 11 separator; 12 gender and
        // citizenship; 13 birth date and place; 14 a spacer.
        panel1.setLayout(new GridLayoutManager(15, 4, new Insets(0, 3, 3, 3), 5, 5));
        // GridConstraints arguments are, in order: row, column, row span, column span, anchor,
        // fill, horizontal and vertical size policy, minimum, preferred and maximum size, indent,
        // and the parent-layout flag.
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("First name:");
        mgLabel1.setZz_i18n("Party.PersonBasicsForm.FirstNameLabel");
        panel1.add(mgLabel1, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        firstNameField = new MgTextField();
        firstNameField.setBoundProperty("firstName");
        firstNameField.setColumns(20);
        firstNameField.setRequired(true);
        panel1.add(firstNameField, new GridConstraints(4, 1, 1, 3, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Nickname:");
        mgLabel2.setZz_i18n("Party.PersonBasicsForm.NicknameLabel");
        panel1.add(mgLabel2, new GridConstraints(9, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        nickNameField = new MgTextField();
        nickNameField.setBoundProperty("nickName");
        nickNameField.setColumns(7);
        panel1.add(nickNameField,
                new GridConstraints(9, 1, 1, 1, 0, 1, 4, 0, null, new Dimension(100, -1), null, 0, false));
        separator2 = new JSeparator();
        panel1.add(separator2, new GridConstraints(11, 0, 1, 4, 0, 3, 0, 0, null, null, null, 0, false));
        nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        nameLabel.setZz_i18n("PartyBasicsForm.OrganizationNameLabel");
        panel1.add(nameLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        nameField = new MgTextField();
        nameField.setBoundProperty("name");
        nameField.setRequired(true);
        nameField.setText("");
        panel1.add(nameField, new GridConstraints(6, 1, 1, 3, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Full name:");
        mgLabel3.setZz_i18n("PartyBasicsForm.FullOrganizationNameLabel");
        panel1.add(mgLabel3, new GridConstraints(8, 0, 1, 1, 9, 0, 0, 4, null, null, null, 0, false));
        JScrollPane scrollPane1 = new JScrollPane();
        // The scroll pane asks for a preferred height of 70 pixels and leaves the width, given as
        // -1, to the layout.
        panel1.add(scrollPane1,
                new GridConstraints(8, 1, 1, 3, 0, 3, 4, 0, null, new Dimension(-1, 70), null, 0, false));
        fullOrganizationNameTextArea = new MgTextArea();
        fullOrganizationNameTextArea.setBoundProperty("name");
        fullOrganizationNameTextArea.setColumns(20);
        fullOrganizationNameTextArea.setRows(3);
        scrollPane1.setViewportView(fullOrganizationNameTextArea);
        taxNumberLabel = new MgLabel();
        taxNumberLabel.setText("VAT ID:");
        taxNumberLabel.setZz_i18n("PartyBasicsForm.VatIdLabel");
        panel1.add(taxNumberLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        vatIdField = new MgTextField();
        vatIdField.setColumns(5);
        vatIdField.setEnabled(true);
        vatIdField.setRequired(false);
        vatIdField.setUpperCase(true);
        panel1.add(vatIdField, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        separator1 = new JSeparator();
        panel1.add(separator1, new GridConstraints(3, 0, 1, 4, 0, 3, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Date of birth:");
        mgLabel4.setZz_i18n("Party.PersonBasicsForm.DateOfBirthLabel");
        panel1.add(mgLabel4, new GridConstraints(13, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        birthDateChooser = new JDateChooser();
        panel1.add(birthDateChooser, new GridConstraints(13, 1, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Place of birth:");
        mgLabel5.setZz_i18n("Party.PersonBasicsForm.PlaceOfBirthLabel");
        panel1.add(mgLabel5, new GridConstraints(13, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        placeOfBirthTextField = new MgTextField();
        placeOfBirthTextField.setColumns(10);
        panel1.add(placeOfBirthTextField, new GridConstraints(13, 3, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Gender:");
        mgLabel6.setZz_i18n("Party.PersonBasicsForm.GenderLabel");
        panel1.add(mgLabel6, new GridConstraints(12, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        genderComBox = new MgComboBox();
        panel1.add(genderComBox, new GridConstraints(12, 1, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Citizenship:");
        mgLabel7.setZz_i18n("Party.PersonBasicsForm.CitizenshipLabel");
        panel1.add(mgLabel7, new GridConstraints(12, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        citizenshipField = new CountryField();
        panel1.add(citizenshipField, new GridConstraints(12, 3, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        partyDirectoryButton = new MgButton();
        partyDirectoryButton.setText("Party directory");
        partyDirectoryButton.setZz_i18n("PartyForm.PartiesRegisterButton");
        panel1.add(partyDirectoryButton, new GridConstraints(0, 2, 1, 2, 8, 0, 5, 0, null, null, null, 0, false));
        codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        panel1.add(codeLabel, new GridConstraints(10, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        codeField = new MgTextField();
        codeField.setBoundProperty("code");
        codeField.setColumns(5);
        codeField.setEnabled(true);
        codeField.setRequired(false);
        panel1.add(codeField, new GridConstraints(10, 1, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        vatLiableCheckBox = new MgCheckBox();
        vatLiableCheckBox.setText("Vat liable");
        vatLiableCheckBox.setZz_i18n("Party.OrganizationBasicsForm.VATLiableCheckBox");
        panel1.add(vatLiableCheckBox, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(14, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
        foreignOperatorCheckBox = new MgCheckBox();
        foreignOperatorCheckBox.setText("Foreign operator");
        foreignOperatorCheckBox.setZz_i18n("Party.OrganizationBasicsForm.ForeignOperatorCheckBox");
        panel1.add(foreignOperatorCheckBox, new GridConstraints(2, 1, 1, 2, 8, 0, 3, 0, null, null, null, 0, false));
        useFullNameAtRegisterUpdatesCheckBox = new MgCheckBox();
        useFullNameAtRegisterUpdatesCheckBox.setText("Use long name at register updates");
        useFullNameAtRegisterUpdatesCheckBox.setZz_i18n("Party.OrganizationBasicsForm.UseLongNamesAtRegisterUpdates");
        panel1.add(useFullNameAtRegisterUpdatesCheckBox,
                new GridConstraints(1, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Label on receipt:");
        mgLabel8.setZz_i18n("UserSimpleForm.LabelOnReceiptLabel");
        panel1.add(mgLabel8, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        labelOnReceiptField = new MgTextField();
        labelOnReceiptField.setBoundProperty("labelOnReceipt");
        labelOnReceiptField.setColumns(7);
        panel1.add(labelOnReceiptField, new GridConstraints(7, 1, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
        MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Last name:");
        mgLabel9.setZz_i18n("Party.PersonBasicsForm.LastNameLabel");
        panel1.add(mgLabel9, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        lastNameField = new MgTextField();
        lastNameField.setBoundProperty("lastName");
        lastNameField.setColumns(20);
        panel1.add(lastNameField, new GridConstraints(5, 1, 1, 3, 0, 1, 4, 0, null, null, null, 0, false));
        // Each label is linked to its field with setLabelFor, once both widgets exist.
        mgLabel1.setLabelFor(firstNameField);
        mgLabel2.setLabelFor(nickNameField);
        nameLabel.setLabelFor(nameField);
        mgLabel3.setLabelFor(fullOrganizationNameTextArea);
        taxNumberLabel.setLabelFor(vatIdField);
        mgLabel4.setLabelFor(birthDateChooser);
        mgLabel5.setLabelFor(placeOfBirthTextField);
        mgLabel6.setLabelFor(genderComBox);
        mgLabel7.setLabelFor(citizenshipField);
        codeLabel.setLabelFor(codeField);
        mgLabel8.setLabelFor(labelOnReceiptField);
        mgLabel9.setLabelFor(lastNameField);
    }

    /**
     * Returns the same mainPanel that the constructor adds to this panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Handles the register button. Access comes from the register being enabled or from the
     * current user being hardcoded.
     */
    private class OrganizationDirectoryButtonActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // When access is missing the renewal dialog comes first, and access is then checked
            // again, so a renewal that enables the register opens the search form in the same
            // click.
            if (!isPartyRegistryAccessible()) {
                showRenewalDialog();
            }
            if (isPartyRegistryAccessible()) {
                showPartyRegistryForm();
            }
        }

        private boolean isPartyRegistryAccessible() {
            return Application.isPartiesRegisterEnabled() || User.currentUser().isHardcoded();
        }

        private void showRenewalDialog() {
            final PartiesRegisterRenewalForm form = new PartiesRegisterRenewalForm();
            final MgDialog dialog = new MgDialog(PartyGeneralInfoPanel.this,
                    form.getName(), true, form);
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    // On OK, an invalid renewal string raises a UserException with the form's
                    // message after the dialog is disposed. Any other command only hides the
                    // already disposed dialog.
                    if ("OK".equals(e.getActionCommand())) {
                        if (!form.validateRenewalStringAndUpdateSetting()) {
                            throw new UserException(form.getValidationErrorMessage());
                        }
                    } else {
                        dialog.setVisible(false);
                    }
                }
            });
            dialog.pack();
            dialog.setVisible(true);
        }

        private void showPartyRegistryForm() {
            final PartiesRegisterForm form = new PartiesRegisterForm();
            // The VAT id seeds the search when present; the name is used only when the VAT field
            // is empty.
            if (!vatIdField.getText().isEmpty()) {
                form.setSearchVatId(vatIdField.getText());
            } else if (!nameField.getText().isEmpty()) {
                form.setSearchName(nameField.getText());
            }
            final MgDialog dialog = new MgDialog(PartyGeneralInfoPanel.this,
                    i18n("PartiesRegister.PartiesRegisterForm", "Parties register"), true, form);
            dialog.setDefaultCloseOperation(CloseOperation.DISPOSE_ON_CLOSE);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        PartyRegisterData data = form.getSelectedParty();
                        // OK with no selection changes nothing. Otherwise the form is filled
                        // through the subclass hook and the VAT number is checked for duplicates,
                        // because filling the field raises no focus event.
                        if (data != null) {
                            updateFormFromPartyDirectory(data);
                            checkDuplicatedVatNumbersAndShowDialog();
                        }
                    }
                }
            });
            dialog.pack();
            dialog.setVisible(true);
        }
    }
}
