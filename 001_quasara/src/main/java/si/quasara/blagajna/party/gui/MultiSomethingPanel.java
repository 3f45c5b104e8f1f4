/*
 * Builds an editable list of typed text entries for a party, one grid row per entry, each row
 * holding a type selector or fixed label, a value field and a comment field. updateForm fills rows
 * from the Helper's entities and ends with one empty row, and typing into that last row appends
 * another. Each value field keeps its bound entity in the "entity" client property. updateData
 * walks the rows and lets Helper.update add, change or remove entities on the party. Every row
 * adds its components in the fixed order selector, field, comment, and all index arithmetic
 * depends on that order.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;

public class MultiSomethingPanel<PARTY extends Party, ENTITY extends Entity, TYPE> extends JPanel {

    /**
     * One renderer instance is shared by every type combo box in every panel.
     */
    private static final MgListCellRenderer<Localized> LOCALIZED_RENDERER = MgListCellRenderer.createLocalizedRenderer();

    private Helper<ENTITY, TYPE> helper;

    public MultiSomethingPanel(Helper<ENTITY, TYPE> helper) {
        // Starts with a single row; the three columns are type, value and comment.
        super(new GridLayoutManager(1, 3, new Insets(0, 3, 3, 3), 5, 5));
        this.helper = helper;
    }

    public Helper<ENTITY, TYPE> getHelper() {
        return helper;
    }

    public void updateForm(PARTY data, boolean clone) {
        // A null party yields only the trailing empty row.
        Set<ENTITY> entities = data == null ? Collections.<ENTITY>emptySet() : helper.getEntities(data);
        updateForm(entities, clone);
    }

    public void updateForm(Set<ENTITY> entities, boolean clone) {
        // Rebuilds from scratch. For example, two entities give three rows, which is nine
        // components. The panel is hidden when there are no types, but its rows are still built.
        removeAll();
        helper.refreshTypes();
        setVisible(helper.getTypes().length > 0);
        MgWidgetUtils.resizeGridLayoutManagerPanel(this, entities.size() + 1);
        for (ENTITY entity : entities) {
            addField(this, entity, helper, clone);
        }
        addField(this, null, helper, clone);
    }

    public void refreshForm(Set<ENTITY> entities) {
        helper.refreshTypes();
        // reuse current components
        entities = refreshEntities(entities);
        updateForm(entities, false);
    }

    /**
     * Merges by helper.getText, and entities already shown win. For example, current {"a"→E1} plus
     * incoming E2("a") and E3("b") gives {E1, E3}.
     */
    private Set<ENTITY> refreshEntities(Set<ENTITY> entities) {
        Map<String, ENTITY> entityMap = getCurrentMap();

        for (ENTITY entity : entities) {
            if (!entityMap.containsKey(helper.getText(entity))) {
                entityMap.put(helper.getText(entity), entity);
            }
        }

        return new HashSet<>(entityMap.values());
    }

    /**
     * Reads the bound entity from each row's value field, at index i+1 of its triple. Rows with no
     * bound entity are not carried over.
     */
    private Map<String, ENTITY> getCurrentMap() {
        Map<String, ENTITY> entityMap = new HashMap<>();
        for (int i = 0; i < getComponents().length; i += 3) {
            JComponent comboBox = (JComponent) getComponent(i + 1);
            MgTextField textField = findTextField(comboBox);
            ENTITY entity = (ENTITY) textField.getClientProperty("entity");
            if (entity != null) {
                entityMap.put(helper.getText(entity), entity);
            }
        }
        return entityMap;
    }

    private <ENTITY, TYPE> void addField(final JPanel panel, final ENTITY entity, final Helper<ENTITY, TYPE> helper, final boolean clone) {
        TYPE[] types = helper.getTypes();
        TYPE comboBoxData = entity == null ? helper.defaultType() : helper.getType(entity);
        // The row index is the number of complete triples. For example, six components put the new
        // row at index 2.
        int componentsSize = panel.getComponentCount() / 3;

        // Without a type list, the row shows the entity's type, or the default type, as a label,
        // and that type must be Localized.
        if (types == null) {
            MgLabel comboBox = new MgLabel(((Localized) comboBoxData).toLocalizedString() + ":");
            panel.add(comboBox, new GridConstraints(componentsSize, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));

        } else {
            MgComboBox comboBox = new MgComboBox(types);
            comboBox.setRenderer(LOCALIZED_RENDERER);
            comboBox.setSelectedItem(comboBoxData);
            panel.add(comboBox, new GridConstraints(componentsSize, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        }
        final JComponent fieldComponent = createField();
        MgTextField commentField = createCommentField();
        final MgTextField textField = findTextField(fieldComponent);
        textField.setText(entity == null ? null : helper.getText(entity));
        commentField.setText(entity == null ? null : helper.getCommentText(entity));
        commentField.setVisible(helper.isCommentInUse());
        // Binds only persistent entities when not cloning. Cloned or transient entries therefore
        // have no bound entity, and Helper.update later creates them through addEntity.
        if (!clone && entity != null && HibernateUtils.isPersistent((Entity) entity)) helper.setEntity(entity, textField);

        // new field
        textField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {

                // only if not empty
                if (!textField.getText().trim().isEmpty()) {
                    // only if last
                    boolean isLastField = panel.getComponent(panel.getComponentCount() - 2) == fieldComponent;
                    // The comment field is always added after the value field, so the
                    // second-to-last component is the last row's value field. Only typing there
                    // appends a row, which keeps at most one empty row at the end.
                    if (isLastField) {
                        MgWidgetUtils.resizeGridLayoutManagerPanel(panel, 1);
                        addField(panel, null, helper, clone);
                    }
                }
            }
        });

        panel.add(fieldComponent, new GridConstraints(componentsSize, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        panel.add(commentField, new GridConstraints(componentsSize, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Subclasses that wrap the text field in createField must override this method to unwrap it,
     * because the default is a plain cast.
     */
    protected MgTextField findTextField(JComponent component) {
        return (MgTextField) component;
    }

    protected JComponent createField() {
        return new MgTextField("", 10);
    }

    protected MgTextField createCommentField() {
        return new MgTextField("", 15);
    }

    /**
     * Expects each triple to start with an MgComboBox, and hands every row, including the empty
     * one, to Helper.update.
     */
    public void updateData(PARTY data) {
        for (int i = 0; i < getComponents().length; i += 3) {
            MgComboBox comboBox = (MgComboBox) getComponent(i);
            JComponent textField = (JComponent) getComponent(i + 1);
            MgTextField textComponent = findTextField(textField);
            MgTextField commentField = (MgTextField) getComponent(i + 2);
            helper.update(data, comboBox, textComponent, commentField);
        }
    }

    /**
     * Maps rows to entities of a party. Subclasses supply the type list, how each entity's text,
     * type and comment are read, and how entities are added, updated or removed.
     */
    public static abstract class Helper<ENTITY, TYPE> {

        protected abstract ENTITY addEntity(Party party, TYPE type, String text, String comment);

        protected abstract void updateEntity(ENTITY entity, TYPE oldType, String text, String comment);

        protected abstract void removeEntity(Party party, ENTITY entity);

        public abstract Set<ENTITY> getEntities(Party party);

        public abstract TYPE[] getTypes();

        /**
         * Called before every rebuild, so subclasses can reload the list that getTypes returns.
         */
        public void refreshTypes() {
            // do nothing
        }

        public abstract TYPE getType(ENTITY entity);

        public abstract TYPE defaultType();

        public abstract boolean isCommentInUse();

        public abstract String getText(ENTITY entity);

        public void update(Party party, MgComboBox comboBox, MgTextField textField, MgTextField commentField) {
            TYPE type = (TYPE) comboBox.getSelectedItem();
            update(party, type, textField, commentField);
        }

        /**
         * A blank value removes the bound entity and unbinds it. Non-blank text either creates an
         * entity and binds it, or updates the bound one with the currently selected type.
         */
        public void update(Party party, TYPE type, MgTextField textField, MgTextField commentField) {
            String text = textField.getText();
            String comment = commentField.getText();
            ENTITY entity = (ENTITY) textField.getClientProperty("entity");

            if (text.trim().isEmpty()) {
                // odstel entito
                if (entity != null) {
                    removeEntity(party, entity);
                    setEntity(null, textField);
                }
            } else {
                if (entity == null) {
                    entity = addEntity(party, type, text, comment);
                    setEntity(entity, textField);
                } else {
                    updateEntity(entity, type, text, comment);
                }
            }
        }

        /**
         * Passing null clears the binding, so the next update treats the row as new.
         */
        public void setEntity(ENTITY entity, MgTextField textField) {
            textField.putClientProperty("entity", entity);
        }

        public abstract String getCommentText(ENTITY entity);
    }
}
