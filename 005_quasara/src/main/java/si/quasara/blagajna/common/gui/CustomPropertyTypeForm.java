package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CustomPropertyTargetDAO;
import si.quasara.blagajna.common.dao.CustomPropertyTypeDAO;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.CustomPropertyOption;
import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.data.CustomPropertyTypeGroup;
import si.quasara.blagajna.common.data.CustomPropertyTypeType;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JImageField;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.Pair;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.util.ObjectUtils;

public class CustomPropertyTypeForm extends ObjectAbstractEditForm<CustomPropertyType> {

    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;
    private MgComboBox typeComboBox;
    private JSelectField targetsSelectField;
    private MgCheckBox multipleValuesCheckbox;
    private MgLabel optionsLabel;
    private JScrollPane optionsScrollPane;
    private MgLabel multipleValuesLabel;
    private JButton addOptionButton;
    private JButton removeOptionButton;
    private MgTextField codeField;
    private JSelectField selectField;

    private OptionsPanel optionsPanel;
    private StringsPanel stringsPanel;
    private ImagesPanel imagesPanel;

    public CustomPropertyTypeForm() {
        super(I18n.i18n("CustomPropertyTypeForm.Title", "CustomPropertyType"));
        $$$setupUI$$$();

        typeComboBox.addItems(CustomPropertyTypeType.values());
        typeComboBox.setRenderer(new LocalizedListCellRenderer());

        targetsSelectField.setOptions(CustomPropertyTargetType.values());
        multipleValuesLabel.setVisible(false);
        multipleValuesCheckbox.setVisible(false);

        selectField.setRenderer(new DefaultTextRenderer() {
            @Override
            public String render(Object obj) {
                return ((CustomPropertyType) obj).getName();
            }
        });

        add(mainPanel);
        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    optionsPanel = getOptionsPanel((CustomPropertyTypeType) e.getItem());
                    optionsScrollPane.setVisible(optionsPanel != null);
                    addOptionButton.setVisible(optionsPanel != null);
                    removeOptionButton.setVisible(optionsPanel != null);
                    optionsLabel.setVisible(optionsPanel != null);

                    selectField.setVisible(false);

                    if (optionsPanel != null) {
                        optionsScrollPane.setViewportView(optionsPanel.getComponent());
                    }

                    if (e.getItem() == CustomPropertyTypeType.GROUP) {
                        CustomPropertyTypeDAO dao = CustomPropertyTypeDAO.getInstance(session);
                        selectField.setOptions(dao.findAll());
                        selectField.setVisible(true);
                    }
                }
            }
        });

        addOptionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                optionsPanel.addOption();
            }
        });
        removeOptionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                optionsPanel.removeOption();
            }
        });
    }

    private OptionsPanel getOptionsPanel(CustomPropertyTypeType typeType) {
        OptionsPanel optionsPanel;
        switch (typeType) {
            case STRING :
                if (stringsPanel == null) {
                    stringsPanel = new StringsPanel();
                }
                optionsPanel = stringsPanel;

                break;
            case IMAGE :
                if (imagesPanel == null) {
                    imagesPanel = new ImagesPanel();
                }
                optionsPanel = imagesPanel;

                break;
            default :
                optionsPanel = null;
        }
        return optionsPanel;
    }

    @Override
    protected void updateForm(boolean isClone) {
        stringsPanel = null;
        imagesPanel = null;

        typeComboBox.setSelectedItem(null);

        if (data == null) {
            codeField.setText("");
            nameTextField.setText("");
            descriptionTextArea.setText("");
            multipleValuesCheckbox.setSelected(false);
            typeComboBox.setSelectedItem(typeComboBox.getModel().getElementAt(0));
            targetsSelectField.setSelectedOption(null);
            OptionsPanel optionsPanel = getOptionsPanel((CustomPropertyTypeType) typeComboBox.getSelectedItem());
            if (optionsPanel != null) {
                optionsPanel.updatePanel(Collections.EMPTY_LIST);
            }
        } else {
            codeField.setText(data.getCode());
            nameTextField.setText(data.getName());
            descriptionTextArea.setText(data.getDescription());
            typeComboBox.setSelectedItem(data.getType());
            OptionsPanel optionsPanel = getOptionsPanel(data.getType());
            if (optionsPanel != null) {
                optionsPanel.updatePanel(data.getOptions());
            }
            targetsSelectField.setSelectedOptions(data.getTargets());
            multipleValuesCheckbox.setSelected(data.isMulti());
            if (data.getType() == CustomPropertyTypeType.GROUP) {
                selectField.setSelectedOptions(new HashSet<>(data.getChildCustomPropertyTypes()));
            }
        }

        // internal (MG_) custom properties cannot be restructured
        boolean enabled = !codeField.getText().startsWith("MG_");
        codeField.setEnabled(enabled);
        typeComboBox.setEnabled(enabled);
        targetsSelectField.setEnabledAll(enabled);
        multipleValuesCheckbox.setEnabled(enabled);
        removeOptionButton.setEnabled(enabled);
    }

    @Override
    protected void updateData() {
        String code = codeField.getDataSafeText();
        if (code == null) {
            throw new FieldValidationException(I18n.i18n("CustomPropertyTypeForm.CodeEmptyException",
                    "Code should not be empty!"), codeField);
        }

        if (code.startsWith("MG_")) {
            if (data == null) {
                throw new BusinessException(I18n.i18n("CustomPropertyTypeForm.ReservedName",
                        "Codes starting with MG_ are reserved for internal custom properties. Please Enter a different code."));
            } else if (ObjectUtils.isDifferent(codeField.getDataSafeText(), data.getCode()) ||
                    ObjectUtils.isDifferent(typeComboBox.getSelectedItem(), data.getType()) ||
                    ObjectUtils.isDifferent(targetsSelectField.getSelectedOptions(), data.getTargets()) ||
                    ObjectUtils.isDifferent(multipleValuesCheckbox.isSelected(), data.isMulti())) {
                throw new BusinessException(I18n.i18n("CustomPropertyTypeForm.InternalCustomProperty",
                        "This is an internal custom property. You cannnot change it."));
            }
        }

        String name = nameTextField.getDataSafeText();
        if (name == null) {
            throw new FieldValidationException(I18n.i18n("CustomPropertyTypeForm.NameEmptyException",
                    "Name should not be empty!"), nameTextField);
        }

        Transaction tx = session.beginTransaction();

        String description = descriptionTextArea.getText();
        CustomPropertyTypeType type = (CustomPropertyTypeType) typeComboBox.getSelectedItem();
        boolean isMulti = multipleValuesCheckbox.isSelected();
        if (data == null) {
            //noinspection ConstantConditions
            data = new CustomPropertyType(code, name, description, type, isMulti);
        } else {
            data.setCode(code);
            data.setName(name);
            data.setDescription(description);
            data.setType(type);
            data.setMulti(isMulti);
        }

        // attach targets to custom property type
        for (Object selectedOption : targetsSelectField.getSelectedOptions()) {
            CustomPropertyTargetType targetType = (CustomPropertyTargetType) selectedOption;
            CustomPropertyTargetDAO targetDAO = CustomPropertyTargetDAO.getInstance(session);
            List<CustomPropertyTarget> customPropertyTargets = targetDAO.find(targetType);
            if (customPropertyTargets.isEmpty()) {
                CustomPropertyTarget customPropertyTarget = new CustomPropertyTarget();
                customPropertyTarget.setType(targetType);
                customPropertyTarget.setName(targetType.toLocalizedString());
                customPropertyTarget.save(session);
                CustomPropertyTypeGroup customPropertyTypeGroup = new CustomPropertyTypeGroup();
                customPropertyTypeGroup.getCustomPropertyTypes().add(data);
                customPropertyTarget.getGroups().add(customPropertyTypeGroup);
            } else {
                for (CustomPropertyTarget customPropertyTarget : customPropertyTargets) {
                    if (!customPropertyTarget.getCustomPropertyTypes().contains(data)) {
                        customPropertyTarget.getGroups().get(0).getCustomPropertyTypes()
                                .add(data);
                    }
                }
            }
        }

        if (optionsPanel != null) {
            optionsPanel.updateOptions(data.getOptions(), data);
        }

        if (data.getType() == CustomPropertyTypeType.GROUP) {
            data.getChildCustomPropertyTypes().clear();
            //noinspection unchecked
            data.getChildCustomPropertyTypes().addAll(selectField.getSelectedOptions());
        }

        data.save(session);
        tx.commit();
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return codeField.getDataSafeText() != null ||
                    nameTextField.getDataSafeText() != null ||
                    descriptionTextArea.getDataSafeText() != null ||
                    typeComboBox.getSelectedItem() != null ||
                    (optionsPanel != null && optionsPanel.isModified()) ||
                    targetsSelectField.isEntered() ||
                    multipleValuesCheckbox.isSelected();
        } else {
            return ObjectUtils.isDifferent(codeField.getDataSafeText(), data.getCode()) ||
                    ObjectUtils.isDifferent(nameTextField.getDataSafeText(), data.getName()) ||
                    ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
                    ObjectUtils.isDifferent(typeComboBox.getSelectedItem(), data.getType()) ||
                    ObjectUtils.isDifferent(targetsSelectField.getSelectedOptions(), data.getTargets()) ||
                    ObjectUtils.isDifferent(multipleValuesCheckbox.isSelected(), data.isMulti());
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 5, new Insets(0, 0, 0, 0), -1, -1));
        typeComboBox = new MgComboBox();
        mainPanel.add(typeComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        typeLabel.setZz_i18n("CustomPropertyTypeForm.TypeLabel");
        mainPanel.add(typeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        multipleValuesCheckbox = new MgCheckBox();
        multipleValuesCheckbox.setSelected(false);
        multipleValuesCheckbox.setSelectedDefault(false);
        multipleValuesCheckbox.setText("can have multiple values");
        multipleValuesCheckbox.setZz_i18n("CustomPropertyTypeForm.MultiplicityCheckbox");
        mainPanel.add(multipleValuesCheckbox, new GridConstraints(6, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setColumns(40);
        mainPanel.add(nameTextField, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(3);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        descriptionLabel.setZz_i18n("CustomPropertyTypeForm.DescriptionLabel");
        mainPanel.add(descriptionLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        nameLabel.setZz_i18n("CustomPropertyTypeForm.NameLabel");
        mainPanel.add(nameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        multipleValuesLabel = new MgLabel();
        multipleValuesLabel.setText("Multiplicity:");
        multipleValuesLabel.setZz_i18n("CustomPropertyTypeForm.MultiplicityLabel");
        mainPanel.add(multipleValuesLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        optionsLabel = new MgLabel();
        optionsLabel.setText("Options:");
        optionsLabel.setZz_i18n("CustomPropertyTypeForm.OptionsLabel");
        mainPanel.add(optionsLabel, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel targetLabel = new MgLabel();
        targetLabel.setText("Targets:");
        targetLabel.setZz_i18n("CustomPropertyTypeForm.TargetLabel");
        mainPanel.add(targetLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        targetsSelectField = new JSelectField();
        targetsSelectField.setMultipleSelection(true);
        targetsSelectField.setVerticalLayout(true);
        mainPanel.add(targetsSelectField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(5, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(3, 3, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        optionsScrollPane = new JScrollPane();
        panel1.add(optionsScrollPane, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 200), null, 0, false));
        addOptionButton = new JButton();
        addOptionButton.setText("Add option");
        panel1.add(addOptionButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeOptionButton = new JButton();
        removeOptionButton.setText("Remove option");
        panel1.add(removeOptionButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        codeLabel.setZz_i18n("CustomPropertyTypeForm.CodeLabel");
        mainPanel.add(codeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeField = new MgTextField();
        codeField.setColumns(10);
        mainPanel.add(codeField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectField = new JSelectField();
        selectField.setMultipleSelection(true);
        selectField.setVerticalLayout(true);
        mainPanel.add(selectField, new GridConstraints(4, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        typeLabel.setLabelFor(typeComboBox);
        descriptionLabel.setLabelFor(descriptionTextArea);
        nameLabel.setLabelFor(nameTextField);
        optionsLabel.setLabelFor(typeComboBox);
        targetLabel.setLabelFor(targetsSelectField);
        codeLabel.setLabelFor(nameTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private static class StringsPanel extends JTextArea implements OptionsPanel {
        public Component getComponent() {
            return this;
        }

        public void updateOptions(List<CustomPropertyOption> options, CustomPropertyType type) {

            List<CustomPropertyOption> newOptions = new ArrayList<CustomPropertyOption>();
            StringTokenizer tokenizer = new StringTokenizer(getText(), "\n");
            while (tokenizer.hasMoreTokens()) {
                String optionName = tokenizer.nextToken();
                CustomPropertyOption option = findOption(optionName, options);
                if (option == null) {
                    option = new CustomPropertyOption(optionName, "");
                }

                newOptions.add(option);
            }

            CollectionUtils.updateCollection(newOptions, options);
        }

        public void updatePanel(List<CustomPropertyOption> options) {
            setText(buildOptionsString(options));
        }

        private String buildOptionsString(List<CustomPropertyOption> options) {
            StringBuilder sbuf = new StringBuilder();
            for (CustomPropertyOption option : options) {
                sbuf.append(option.getName()).append("\n");
            }

            if (sbuf.length() > 0) {
                sbuf.setLength(sbuf.length() - "\n".length());
            }

            return sbuf.toString();
        }

        /**
         * Find option with the desired name
         *
         * @param optionName Option name
         * @param options Option list
         * @return null, if provided name doesn't exist in option list
         */
        private CustomPropertyOption findOption(String optionName, List<CustomPropertyOption> options) {
            for (CustomPropertyOption customPropertyOption : options) {
                if (optionName.equals(customPropertyOption.getName())) {
                    return customPropertyOption;
                }
            }

            return null;
        }

        public boolean isModified() {
            return false;
        }

        public void addOption() {
        }

        public void removeOption() {
        }
    }

    private static class ImagesPanel extends JPanel implements OptionsPanel {
        private List<MgTextField> textFields = new LinkedList<MgTextField>();
        private List<JImageField> fields = new LinkedList<JImageField>();

        public ImagesPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            createNewField();
        }

        private Pair<MgTextField, JImageField> createNewField() {
            JImageField imageField = new JImageField();
            fields.add(imageField);
            MgTextField textField = new MgTextField("", 10);
            textFields.add(textField);
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            panel.add(textField);
            panel.add(imageField);
            add(panel);

            return new Pair<MgTextField, JImageField>(textField, imageField);
        }

        public Component getComponent() {
            return this;
        }

        public void updatePanel(List<CustomPropertyOption> options) {
            removeAll();
            fields.clear();
            textFields.clear();
            for (CustomPropertyOption option : options) {
                Pair<MgTextField, JImageField> pair = createNewField();
                pair.getFirst().setText(option.getName());
                JImageField field = pair.getSecond();
                field.putClientProperty(CustomPropertyOption.class.getSimpleName(), option);
                field.setImage(option.getProperty().getImage());
            }
        }

        public void updateOptions(List<CustomPropertyOption> options, CustomPropertyType type) {
            // options are matched to the image fields by position
            List<CustomPropertyOption> newOptions = new ArrayList<CustomPropertyOption>();
            int i = 0;
            for (JImageField field : fields) {
                boolean isExistingOption = i < options.size();
                CustomPropertyOption option =
                        isExistingOption ? options.get(i) : new CustomPropertyOption();
                option.setName(textFields.get(i).getText());
                option.setProperty(new CustomProperty(type));
                option.getProperty().setImage(field.getImage());
                if (!isExistingOption) {
                    options.add(option);
                }

                newOptions.add(option);
                ++i;
            }
            options.retainAll(newOptions);
        }

        public boolean isModified() {
            return false;
        }

        public void addOption() {
            createNewField();
            revalidate();
            repaint();
        }

        public void removeOption() {
            if (!fields.isEmpty()) {
                JImageField field = fields.remove(fields.size() - 1);
                textFields.remove(textFields.size() - 1);
                remove(field.getParent());
                revalidate();
                repaint();
            }
        }
    }

    private interface OptionsPanel {
        public Component getComponent();

        /**
         * Return true, if content of panel was modified
         * @return true, if content of panel was modified
         */
        public boolean isModified();

        /**
         * Update panel content based on options.
         * 
         * @param options list of options to be rendered
         */
        public void updatePanel(List<CustomPropertyOption> options);

        /**
         * Update existing option with new data.
         * 
         * @param options List of existing options
         */
        public void updateOptions(List<CustomPropertyOption> options, CustomPropertyType type);

        /**
         * Adds new option
         */
        public void addOption();

        /**
         * Removes the last option.
         */
        public void removeOption();
    }

}
