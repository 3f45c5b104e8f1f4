/*
 * Edit form for a party role type. The name field is bound to the "name" property through
 * setBoundProperty, while the custom property type selection is handled here by hand. updateForm
 * reloads the ROLE property types as options and marks the ones the role type already has.
 * additionalUpdateData writes the selection into the first group of the role type's
 * CustomPropertyTarget, creating the target and its group when a selection is first saved.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.dao.CustomPropertyTypeDAO;
import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.data.CustomPropertyTypeGroup;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

public class PartyRoleTypeForm extends AutoBindingObjectAbstractEditForm<PartyRoleType> {
    private JPanel mainPanel;
    private JSelectListField customPropertyTypesList;

    public PartyRoleTypeForm() {
        super(PartyRoleType.class);
        $$$setupUI$$$();
        this.add(mainPanel);
    }

    @Override
    protected void updateForm(boolean isClone) {
        // The options are reloaded from the database on every updateForm call, so property types
        // created since the last call appear in the list.
        customPropertyTypesList.setOptions(CustomPropertyTypeDAO.getInstance(session).find(CustomPropertyTargetType.ROLE));
        customPropertyTypesList.setRenderer(new TextRenderer() {
            @Override
            public String render(Object o) {
                return ((CustomPropertyType) o).getName();
            }
        });

        // A new record starts with nothing selected.
        if (data == null) {
            customPropertyTypesList.setSelectedOption(null);
        } else {
            customPropertyTypesList.setSelectedOptions(data.getCustomPropertyTypes());
        }
        // The base class update runs only after the list's options and selection are set.
        super.updateForm(isClone);
    }

    @Override
    protected void additionalUpdateData() {
        // If there is no target and the selection is empty, nothing is created and the role type
        // stays without a target.
        if (data.getCustomPropertyTarget() == null) {
            if (!customPropertyTypesList.getSelectedOptions().isEmpty()) {
                CustomPropertyTarget target = new CustomPropertyTarget();
                // The target takes the role type's name here, when it is created, and this is the
                // only place it is set.
                target.setName(data.getName());


                CustomPropertyTypeGroup group = new CustomPropertyTypeGroup();
                target.getGroups().add(group);

                // The target is saved before it is attached to the role type, together with the
                // single empty group added above.
                target.save(session);
                data.setCustomPropertyTarget(target);

                // Synchronizes group 0, the group just created, with the selected property types.
                CollectionUtils.updateCollection(customPropertyTypesList.getSelectedOptions(), data.getCustomPropertyTarget().getGroups().get(0).getCustomPropertyTypes());
            }
        } else {
            // An existing target is expected to have at least one group, and only its first group
            // is synchronized with the selection.
            CollectionUtils.updateCollection(customPropertyTypesList.getSelectedOptions(), data.getCustomPropertyTarget().getGroups().get(0).getCustomPropertyTypes());
        }

        super.additionalUpdateData();
    }

    /**
     * Builds a 2-by-2 grid with the name label and field in row 0, and the custom-properties label
     * and list in row 1. The list fills its cell in both directions.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgTextField mgTextField1 = new MgTextField();
        mgTextField1.setBoundProperty("name");
        mainPanel.add(mgTextField1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Custom properties:");
        mgLabel2.setZz_i18n("PartyRoleTypeForm.CustomPropertiesLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customPropertyTypesList = new JSelectListField();
        mainPanel.add(customPropertyTypesList, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 0, 0, null, null, null, 0, false));
        mgLabel1.setLabelFor(mgTextField1);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
