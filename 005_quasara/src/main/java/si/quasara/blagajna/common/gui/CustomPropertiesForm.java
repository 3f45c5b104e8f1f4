/*
 * Builds a scrollable Swing form that edits a collection of custom properties: each property type
 * gets a label and an editor chosen by its kind, and types are grouped into panels. updateForm
 * rebuilds these panels. It takes either every target of a target type, found through the DAO, or
 * one target loaded in the current session, plus an optional extra set of types. updateData walks
 * each group's editors and writes their values back into the data collection, adding filled
 * properties and removing empty ones. Each editor carries its CustomProperty as a Swing client
 * property, and that links the editor built in createEditor to the write-back in
 * updateCustomProperty. Editors are filled from the data present when updateForm runs, so data
 * must be set before that call for existing values to show.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CustomPropertyTargetDAO;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.CustomPropertyOption;
import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.data.CustomPropertyTypeGroup;
import si.quasara.blagajna.common.data.CustomPropertyTypeType;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JImageField;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.ProgramHyperlink;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ImageUtils;
import si.quasara.common.util.SpringUtils;

/**
 * Edits a Collection<CustomProperty> in place; GROUP types become tables whose rows keep their
 * values in the row property's own child collection.
 */
public class CustomPropertiesForm extends ObjectAbstractEditForm<Collection<CustomProperty>> {

    /**
     * One panel per group, in display order; updateForm clears and refills it, and updateData
     * walks it in this order.
     */
    private List<GroupPanel> groupPanels = new ArrayList<>();
    /**
     * Shown as one more group after all target groups; null means no extra group.
     */
    private Set<CustomPropertyType> additionalCustomPropertyTypes;
    /**
     * Reset on each updateForm and set by GroupPanel once any type gets an editor, so it stays
     * false when no group holds a type.
     */
    private boolean containsProperties;
    /**
     * When non-null, updateForm lists every target of this type and ignores the target field.
     */
    private CustomPropertyTargetType targetType;
    /**
     * Read only when targetType is null; it is loaded into the current session before its groups
     * are read.
     */
    private CustomPropertyTarget target;
    /**
     * Stacks group panels and separators vertically inside the scroll pane.
     */
    private JPanel scrollablePanel;

    /**
     * Builds the shared layout; both public constructors call it first, before any panels exist.
     */
    private CustomPropertiesForm() {
        super(I18n.i18n("CustomPropertiesForm.Title", "Custom properties"), true);
        setLayout(new BorderLayout());
        scrollablePanel = new JPanel();
        scrollablePanel.setLayout(new BoxLayout(scrollablePanel, BoxLayout.Y_AXIS));
        BorderAlignedPanel panel = new BorderAlignedPanel(scrollablePanel, BorderLayout.NORTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    }

    public CustomPropertiesForm(CustomPropertyTargetType targetType) {
        this();
        setTargetType(targetType);
        // Built once here, in a session of its own, so that containsProperties answers before the
        // form is given its data, as the forms holding it ask right after creating it.
        findOrCreateSession();
        // The isClone flag is not read by updateForm, so false carries no meaning here.
        updateForm(false);
        closeSession();
    }

    /**
     * Builds no panels; they appear only when updateForm runs with an open session, since the
     * target is loaded through it.
     */
    public CustomPropertiesForm(CustomPropertyTarget customPropertyTarget) {
        this();
        setTarget(customPropertyTarget);
    }

    /**
     * Takes effect at the next updateForm and only while targetType is null.
     */
    public void setTarget(CustomPropertyTarget target) {
        this.target = target;
    }

    private void setTargetType(CustomPropertyTargetType targetType) {
        this.targetType = targetType;
    }

    /**
     * The set is kept by reference and read at the next updateForm.
     */
    public void setAdditionalCustomPropertyTypes(Set<CustomPropertyType> additionalCustomPropertyTypes) {
        this.additionalCustomPropertyTypes = additionalCustomPropertyTypes;
    }

    /**
     * Clears the panels and the flag first, so repeated calls replace the groups rather than
     * stacking duplicates; the inherited session must be open while it runs.
     */
    @Override
    public void updateForm(boolean isClone) {
        scrollablePanel.removeAll();
        groupPanels.clear();
        containsProperties = false;
        if (targetType == null) {
            createGroupPanels(HibernateUtils.loadInSession(session, target));
        } else {
            // Each target of the type adds its groups, in the order the DAO returns the targets.
            List<CustomPropertyTarget> customPropertyTargets = CustomPropertyTargetDAO.getInstance(session).find(targetType);
            for (CustomPropertyTarget customPropertyTarget : customPropertyTargets) {
                createGroupPanels(customPropertyTarget);
            }
        }
        // Extra types always go last, as one group of their own.
        if (additionalCustomPropertyTypes != null) {
            createGroupPanel(additionalCustomPropertyTypes);
        }
    }

    /**
     * With no data a new list is made, so a form opened empty still collects the properties the
     * user fills; otherwise the existing collection is changed in place.
     */
    @Override
    public void updateData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        for (GroupPanel groupPanel : groupPanels) {
            groupPanel.updateData(data);
        }
    }

    @Override
    public boolean isModified() {
        // Always false, whatever the editors hold.
        return false;
    }

    /**
     * Reads one editor's value back into its property and syncs the collection. The editor must
     * come from createEditor for this same property, since each cast here follows the same branch
     * that chose the editor there.
     */
    private void updateCustomProperty(JComponent editor, Collection<CustomProperty> customProperties) {
        CustomProperty customProperty = (CustomProperty)editor.getClientProperty(CustomProperty.class);
        assert customProperty != null : "editor has a null custom property... editor = " + editor;
        // Options take precedence over the kind, as in createEditor, which builds a combo box
        // whenever options exist; a blank selection removes the property.
        if (customProperty.getType().getOptions().isEmpty() == false) {
            MgComboBox comboBox = (MgComboBox)editor;
            CustomPropertyOption selectedOption = (CustomPropertyOption)comboBox.getSelectedItem();
            if (selectedOption == null) {
                customProperties.remove(customProperty);
            } else {
                customProperty.setOption(selectedOption);
                if (customProperties.contains(customProperty) == false) {
                    customProperties.add(customProperty);
                }
            }
            return;
        }
        Object value;
        switch (customProperty.getType().getType()) {
            case STRING:
                // Uses the same 20 by 1 default as createEditor so the cast matches; for a
                // dimension of 40 by 3 createEditor built a JScrollPane around a 3-row, 40-column
                // MgTextArea, so the text is read from the viewport's view.
                Dimension dimension = customProperty.getType().getDimension();
                if (dimension == null) {
                    dimension = new Dimension(20, 1);
                }
                if (dimension.height == 1) {
                    // The type named "Servisni IP" was wrapped in a ServisniIpPanel, so the text
                    // field is taken out of it first.
                    if (editor instanceof ServisniIpPanel) {
                        editor = ((ServisniIpPanel)editor).getTextField();
                    }
                    value = ((MgTextField)editor).getDataSafeText();
                } else {
                    JScrollPane scrollPane = (JScrollPane)editor;
                    value = ((MgTextArea) scrollPane.getViewport().getView()).getDataSafeText();
                }
                break;
            case BIGDECIMAL:
                value = ((MgDecimalField)editor).getValue();
                break;
            case DATE:
                value = ((JDateChooser)editor).getDate();
                break;
            case DATEINTERVAL:
                value = ((JDateIntervalChooser)editor).getDateTimeInterval();
                break;
            case INTEGER:
                value = ((MgIntegerField)editor).getValue();
                break;
            case MONEY:
                value = ((JMoneyField)editor).getMoney();
                break;
            case IMAGE:
                value = ((JImageField)editor).getImage();
                break;
            case BOOLEAN:
                // A checkbox always gives a non-null Boolean, so a BOOLEAN property is kept in the
                // collection even when unchecked.
                value = ((MgCheckBox)editor).isSelected();
                break;
            case GROUP:
                TablePanel tablePanel = (TablePanel)editor;
                // The table writes its rows into the collection itself, so no single value is read
                // here.
                tablePanel.updateData(customProperties);
                return;
            default:
                // Any kind without an editor branch fails loudly instead of silently dropping the
                // value.
                throw new IllegalArgumentException("Unsupported propertyType: " + customProperty.getType().getType());
        }
        // A GROUP has already returned above, because its rows are added to the collection by the
        // table itself. Any other type with no value is removed, so empty fields leave
        // no property behind.
        if (value == null) {
            customProperties.remove(customProperty);
        } else {
            customProperty.setValue(value);
            // The contains check keeps a list from gaining a second copy when updateData runs more
            // than once.
            if (customProperties.contains(customProperty) == false) {
                customProperties.add(customProperty);
            }
        }
    }

    /**
     * One group panel per group of the target, in the order getGroups returns them.
     */
    private void createGroupPanels(CustomPropertyTarget target) {
        for (CustomPropertyTypeGroup group : target.getGroups()) {
            createGroupPanel(group.getCustomPropertyTypes());
        }
    }

    private void createGroupPanel(Collection<CustomPropertyType> customPropertyTypes) {
        GroupPanel groupPanel = new GroupPanel(customPropertyTypes);
        groupPanels.add(groupPanel);
        scrollablePanel.add(groupPanel);
        // Every group is followed by a separator, the last one included.
        scrollablePanel.add(new JSeparator());
    }

    /**
     * Builds the editor for one property, filled from its current value; customProperties is
     * passed on only to GROUP tables, which look up their existing rows in it.
     */
    private JComponent createEditor(CustomProperty customProperty, Collection<CustomProperty> customProperties) {
        CustomPropertyType propertyType = customProperty.getType();
        if (propertyType.getOptions().isEmpty()) {
            switch (propertyType.getType()) {
                case STRING:
                    Dimension dimension = propertyType.getDimension();
                    if (dimension == null) {
                        dimension = new Dimension(20, 1);
                    }
                    if (dimension.height == 1) {
                        MgTextField textField = new MgTextField(customProperty.getString(), dimension.width);
                        // Only an exact match on this type name adds the VNC, SSH and SCP links.
                        if ("Servisni IP".equals(customProperty.getType().getName())) {
                           return new ServisniIpPanel(textField);
                        } else {
                            return textField;
                        }
                    } else {
                        MgTextArea textArea = new MgTextArea(customProperty.getString(), dimension.height, dimension.width);
                        return new JScrollPane(textArea);
                    }
                case BIGDECIMAL:
                    return new MgDecimalField(customProperty.getBigDecimal(), 10);
                case DATE:
                    return new JDateChooser(customProperty.getDate());
                case DATEINTERVAL:
                    return new JDateIntervalChooser(customProperty.getDateInterval());
                case INTEGER:
                    return new MgIntegerField(customProperty.getInteger(), 10);
                case MONEY:
                    return new JMoneyField(customProperty.getMoney());
                case IMAGE:
                    return new JImageField(customProperty.getImage());
                case BOOLEAN:
                    // A null Boolean shows as unchecked.
                    return new MgCheckBox(propertyType.getName(), customProperty.getBoolean() == null ? false : customProperty.getBoolean());
                case GROUP:
                    return new TablePanel(propertyType, customProperties);
                default: throw new IllegalArgumentException("Unsupported property type: " + propertyType);
            }
        } else {
            // The leading null item lets the user clear the choice, and a null selection removes
            // the property in updateCustomProperty.
            MgComboBox comboBox = new MgComboBox();
            comboBox.addItem(null);
            comboBox.addItems(propertyType.getOptions());
            comboBox.setSelectedItem(customProperty.getOption());
            comboBox.setRenderer(createRenderer(propertyType));
            return comboBox;
        }
    }

    /**
     * IMAGE options show a thumbnail; every other kind shows text.
     */
    private ListCellRenderer createRenderer(CustomPropertyType propertyType) {
        switch (propertyType.getType()) {
            case IMAGE:
                return new ImageListCellRenderer();
            default: return new CustomPropertyOptionRenderer();
        }
    }

    /**
     * Meaningful only after updateForm has built the panels; the target type constructor does this
     * before returning.
     */
    public boolean containsProperties() {
        return containsProperties;
    }

    /**
     * Text field with links that open VNC, SSH and SCP for the entered IP.
     */
    private static class ServisniIpPanel extends JPanel {
        private MgTextField textField;

        public ServisniIpPanel(MgTextField textField) {
            super(new FlowLayout());
            this.textField = textField;
            final ProgramHyperlink vncHyperLink = new ProgramHyperlink("VNC");
            final ProgramHyperlink sshHyperLink = new ProgramHyperlink("SSH");
            final ProgramHyperlink scpHyperLink = new ProgramHyperlink("SCP");
            // On every text change all three commands are rebuilt by putting the field's text in
            // place of {ip} in the configured template, using the default when the setting is
            // absent; with text "pc1" and no ssh.command set, the SSH link gets "ssh pc1".
            MgSimpleDocumentListener documentListener = new MgSimpleDocumentListener() {
                @Override
                public void documentChanged(DocumentEvent e) {
                    vncHyperLink.setCmd(Configuration.getProperty("vnc.command", "vncviewer {ip}").replace("{ip}", textField.getText()));
                    sshHyperLink.setCmd(Configuration.getProperty("ssh.command", "ssh {ip}").replace("{ip}", textField.getText()));
                    scpHyperLink.setCmd(Configuration.getProperty("scp.command", "scp {ip}").replace("{ip}", textField.getText()));
                }
            };
            textField.getDocument().addDocumentListener(documentListener);
            // Called once by hand so the links have commands before any typing; the listener does
            // not read its event, so null is fine.
            documentListener.documentChanged(null);
            add(textField);
            add(vncHyperLink);
            add(sshHyperLink);
            add(scpHyperLink);
        }

        /**
         * Lets updateCustomProperty read the wrapped field's text.
         */
        public MgTextField getTextField() {
            return textField;
        }
    }

    /**
     * Lays out one label and one editor per type as a two-column grid.
     */
    private class GroupPanel extends JPanel {
        private List<JComponent> editors = new ArrayList<>();

        private GroupPanel(Collection<CustomPropertyType> customPropetyTypes) {
            super(new SpringLayout());
            for (CustomPropertyType propertyType : customPropetyTypes) {
                add(createLabel(propertyType));
                CustomProperty customProperty = null;
                // Data is null when the form is built before data is set, as in the target type
                // constructor; then every editor starts empty.
                if (data != null) {
                    customProperty = propertyType.findCustomProperty(data);
                }
                if (customProperty == null) {
                    // A new property is not yet in data; it is added only if updateData finds a
                    // value for it.
                    customProperty = new CustomProperty(propertyType);
                }
                JComponent editor = createEditor(customProperty, data);
                // Links the editor to its property so updateCustomProperty can find it later.
                editor.putClientProperty(CustomProperty.class, customProperty);
                editors.add(editor);
                add(new LeftAlignedPanel(editor));
                containsProperties = true;
            }
            // Each type adds exactly two components, so 3 types give 6 components and a grid of 3
            // rows by 2 columns.
            SpringUtils.makeCompactGrid(this, getComponentCount() / 2, 2, 0, 0, 5, 5);
        }

        private Component createLabel(CustomPropertyType propertyType) {
            // BOOLEAN labels stay blank because the checkbox shows the type name itself.
            MgLabel label = new MgLabel(propertyType.getType() == CustomPropertyTypeType.BOOLEAN ? "" : propertyType.getName() + ":");
            label.setToolTipText(propertyType.getDescription());
            label.setVerticalAlignment(SwingConstants.TOP);
            return label;
        }

        /**
         * Syncs each editor into the given collection, in the order the types were added.
         */
        public void updateData(Collection<CustomProperty> customProperties) {
            for (JComponent editor : editors) {
                updateCustomProperty(editor, customProperties);
            }
        }
    }

    /**
     * Shows a GROUP type as a table with a header row of child type names and one row per existing
     * group property; the Add button appends an empty row.
     */
    private class TablePanel extends JPanel {

        private CustomPropertyType customPropertyType;
        private List<TableRow> rows = new ArrayList<>();
        /**
         * Holds the headers and the editors of every row as one flat grid, so the order in which
         * components are added decides their cells.
         */
        private JPanel panel = new JPanel(new SpringLayout());

        private TablePanel(CustomPropertyType customPropertyType, Collection<CustomProperty> customProperties) {
            super(new BorderLayout(5, 5));
            panel.setBorder(BorderFactory.createEtchedBorder());
            add(panel);
            this.customPropertyType = customPropertyType;
            for (CustomPropertyType childCustomPropertyType : customPropertyType.getChildCustomPropertyTypes()) {
                panel.add(new MgLabel(childCustomPropertyType.getName()));
            }
            // Existing rows are the properties of this group type found in the passed collection.
            List<CustomProperty> foundProperties = customPropertyType.findCustomProperties(customProperties);
            for (CustomProperty foundProperty : foundProperties) {
                createRow(foundProperty);
            }
            MgButton addButton = new MgButton("Add");
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The new row's property is in no collection yet; TableRow.updateData adds it.
                    createRow(new CustomProperty(TablePanel.this.customPropertyType));
                    recreateGrid();
                }
            });
            add(new LeftAlignedPanel(addButton), BorderLayout.SOUTH);
            recreateGrid();
        }

        private void recreateGrid() {
            // One extra row for the headers and one column per child type; 2 child types and 3
            // rows give a grid of 4 by 2 from 8 components.
            SpringUtils.makeCompactGrid(panel, rows.size() + 1, customPropertyType.getChildCustomPropertyTypes().size(), 0, 0, 3, 3);
            revalidate();
            repaint();
        }

        /**
         * Does not redo the grid; callers call recreateGrid after adding rows.
         */
        private void createRow(CustomProperty customProperty) {
            rows.add(new TableRow(customProperty));
        }

        /**
         * Every row adds its property, even one whose fields are all empty.
         */
        public void updateData(Collection<CustomProperty> customProperties) {
            for (TableRow tableRow : rows) {
                tableRow.updateData(customProperties);
            }
        }

        /**
         * Holds one editor per child type, added to the shared panel in header order so they line
         * up under their labels.
         */
        private class TableRow {
            private List<JComponent> editors = new ArrayList<>();
            private CustomProperty customProperty;

            private TableRow(CustomProperty customProperty) {
                assert customProperty != null : "customProperty should not be null!";
                this.customProperty = customProperty;
                for (CustomPropertyType childCustomPropertyType : TablePanel.this.customPropertyType.getChildCustomPropertyTypes()) {
                    // The row's child values are looked up among the row property's own children,
                    // not in the outer collection.
                    CustomProperty childCustomProperty = childCustomPropertyType.findCustomProperty(customProperty.getChildCustomProperties());
                    if (childCustomProperty == null) {
                        childCustomProperty = new CustomProperty(childCustomPropertyType);
                    }
                    // Nested tables receive the row's child collection, so their rows are looked
                    // up and written there.
                    JComponent editor = createEditor(childCustomProperty, customProperty.getChildCustomProperties());
                    editor.putClientProperty(CustomProperty.class, childCustomProperty);
                    editors.add(editor);
                    panel.add(editor);
                }
            }

            /**
             * The row property is added to the outer collection first; empty child fields are then
             * removed only from the row's children.
             */
            public void updateData(Collection<CustomProperty> customProperties) {
                if (customProperties.contains(customProperty) == false) {
                    customProperties.add(customProperty);
                }
                for (JComponent editor : editors) {
                    updateCustomProperty(editor, customProperty.getChildCustomProperties());
                }
            }

        }

    }

    /**
     * Shows an option's name with a 24 by 24 thumbnail of its property's image; the blank entry is
     * drawn as one space so it does not collapse.
     */
    private static class ImageListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            CustomPropertyOption propertyOption = (CustomPropertyOption)value;
            JLabel label = (JLabel)super.getListCellRendererComponent(list, propertyOption == null ? " " : propertyOption.getName(), index, isSelected, cellHasFocus);
            // The blank entry and an option whose property holds no image both get no icon.
            if (value == null) {
                label.setIcon(null);
            } else {
                CustomProperty property = propertyOption.getProperty();
                byte[] image = property == null ? null : property.getImage();
                if (image == null) {
                    label.setIcon(null);
                } else {
                    Image thumbnail = ImageUtils.getThumbnail(ImageUtils.getImage(image), 24, 24);
                    label.setIcon(new ImageIcon(thumbnail));
                }
            }
            return label;
        }

    }

    /**
     * Shows the value of the option's property when it has one, or else the option's name; the
     * blank entry is drawn as one space.
     */
    private static class CustomPropertyOptionRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value != null) {
                CustomPropertyOption option = (CustomPropertyOption)value;
                CustomProperty property = option.getProperty();
                if (property == null) {
                    value = option.getName();
                } else {
                    value = property.getValue();
                }
            } else {
                value = " ";
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

}
