/*
 * Edits a variable number of typed text entries that belong to a party. Each row shows the entry's
 * type in the left column, as a combo box or, when the helper offers no type list, a fixed label,
 * and a text field in the right column. There is always one trailing blank row, and typing into
 * the last row appends another. The abstract Helper reads a party's entities for display.
 * updateData then writes every row back through Helper.update, which adds, updates or removes
 * entities. It tracks which entity a row edits through the "entity" client property on the row's
 * text field. Rows are stored as consecutive component pairs (type, field), so row index =
 * component count / 2.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collections;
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
import si.quasara.common.i18n.Localized;

public class MultiSomethingPanel<PARTY extends Party, ENTITY extends Entity, TYPE> extends JPanel {

  /**
   * A single static renderer is shared by the type combo boxes of all panels.
   */
  private static final MgListCellRenderer<Localized> LOCALIZED_RENDERER = MgListCellRenderer.createLocalizedRenderer();

  private Helper<ENTITY,TYPE> helper;

  public MultiSomethingPanel(Helper<ENTITY,TYPE> helper) {
    // The grid starts with one row. updateForm and the document listener resize it as rows are
    // added.
    super(new GridLayoutManager(1, 2, new Insets(0, 3, 3, 3), 5, 5));
    this.helper = helper;
  }

  public Helper<ENTITY,TYPE> getHelper() {
    return helper;
  }

  public void updateForm(PARTY party, boolean clone) {
    Set<ENTITY> entities;

    // A null party is shown as an empty set, which leaves only the blank row.
    if (party == null) {
      entities = Collections.emptySet();
    } else {
      entities = helper.getEntities(party);
    }

    updateForm(entities, clone);
  }

  public void updateForm(Set<ENTITY> entities, boolean clone) {
    // Dropping every component clears the previous rows, together with their listeners and entity
    // bindings.
    removeAll();
    // The panel is hidden only when getTypes returns an empty array. A null array still shows it,
    // using label rows.
    setVisible(helper.getTypes() == null || helper.getTypes().length > 0);
    // The grid is sized for one row per entity plus the trailing blank row.
    MgWidgetUtils.resizeGridLayoutManagerPanel(this, entities.size() + 1);

    for (ENTITY entity: entities) {
      addField(this, entity, helper, clone);
    }

    addField(this, null, helper, clone);
  }

  /**
   * The method's own ENTITY and TYPE parameters shadow the class's. The row index is the component
   * count / 2, which holds only while the panel contains nothing but complete (type, field) pairs.
   */
  private <ENTITY,TYPE> void addField(JPanel panel, ENTITY entity, Helper<ENTITY,TYPE> helper, boolean clone) {
    TYPE[] types = helper.getTypes();
    TYPE type = entity == null ? helper.defaultType() : helper.getType(entity);
    int index = panel.getComponentCount() / 2;

    // In label mode the type is cast to Localized, so it must implement that interface.
    if (types == null) {
      MgLabel label = new MgLabel(((Localized)type).toLocalizedString() + ":");
      panel.add(label, new GridConstraints(index, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    } else {
      MgComboBox comboBox = new MgComboBox(types);
      comboBox.setRenderer(LOCALIZED_RENDERER);
      // Existing rows preselect their entity's type. The blank row preselects defaultType.
      comboBox.setSelectedItem(type);
      panel.add(comboBox, new GridConstraints(index, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    // ustvari textfield del
    JComponent fieldComponent = createField();
    MgTextField textField = findTextField(fieldComponent);
    textField.setText(entity == null ? null : helper.getText(entity));
    // When cloning, no entity is bound to the field. updateData then treats every non-blank row as
    // new and calls addEntity, instead of changing the source party's entities.
    if (!clone) {
      helper.setEntity(entity, textField);
    }

    // Any non-blank edit in the last row appends a new blank row. Edits in earlier rows, or
    // clearing a row, never change the row count.
    textField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
      @Override
      public void documentChanged(DocumentEvent e) {
        String text = textField.getText();
        if (!text.trim().isEmpty()) {
          boolean lastField = panel.getComponent(panel.getComponentCount() - 1) == fieldComponent;
          if (lastField) {
            MgWidgetUtils.resizeGridLayoutManagerPanel(panel, 1);
            addField(panel, null, helper, clone);
          }
        }
      }
    });

    // The field is added after its type component, which keeps the pair order that updateData and
    // the index calculation rely on.
    panel.add(fieldComponent, new GridConstraints(index, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

    // Rows can be added from the document listener after the panel is shown, so the layout must be
    // recalculated and redrawn.
    panel.revalidate();
    panel.repaint();
  }

  /**
   * The default createField returns the text field itself. A subclass that wraps the field in
   * another component must override both methods together.
   */
  protected MgTextField findTextField(JComponent textFieldOrLabel) {
    return (MgTextField) textFieldOrLabel;
  }

  protected JComponent createField() {
    return new MgTextField("", 10);
  }

  public void updateData(PARTY party) {
    // Steps two components at a time, treating index as the type component and index + 1 as the
    // field.
    for (int index = 0; index < getComponents().length; index += 2) {
      // Each even-indexed component is expected to be the type combo box or label, and the next
      // one its field.
      JComponent typeComponent = (JComponent) getComponent(index);
      JComponent textFieldOrLabel = (JComponent) getComponent(index + 1);
      MgTextField textField = findTextField(textFieldOrLabel);
      if (typeComponent instanceof MgComboBox) {
        helper.update(party, (MgComboBox) typeComponent, textField);
      } else {
        // In label rows the type comes from the bound entity, or from defaultType when the row has
        // no entity yet.
        ENTITY entity = (ENTITY) textField.getClientProperty("entity");
        helper.update(party, entity == null ? helper.defaultType() : helper.getType(entity), textField);
      }
    }    
  }

  /**
   * Subclasses provide storage for one kind of entity. The update logic and the client-property
   * binding live here.
   */
  public static abstract class Helper<ENTITY,TYPE> {

    protected abstract ENTITY addEntity(Party party, TYPE type, String text);

    protected abstract void updateEntity(ENTITY entity, TYPE type, String text);
    
    protected abstract void removeEntity(Party party, ENTITY entity);

    public abstract Set<ENTITY> getEntities(Party party);

    public abstract TYPE[] getTypes();

    public abstract TYPE getType(ENTITY entity);

    public abstract TYPE defaultType();

    public abstract String getText(ENTITY entity);

    public void update(Party party, MgComboBox comboBox, MgTextField textField) {
      TYPE type = (TYPE) comboBox.getSelectedItem();
      update(party, type, textField);
    }

    /**
     * Whitespace-only text counts as blank. Blank with a bound entity removes and unbinds it;
     * blank with none does nothing, as with the trailing row. Non-blank with none adds and binds a
     * new entity; non-blank with one updates its type and text.
     */
    public void update(Party party, TYPE type, MgTextField textField) {
      String text = textField.getText();
      ENTITY entity = (ENTITY) textField.getClientProperty("entity");
      if (text.trim().isEmpty()) {
        if (entity != null) {
          removeEntity(party, entity);
          setEntity(null, textField);
        }
      } else if (entity == null) {
        entity = addEntity(party, type, text);
        // The new entity is bound to the field so that a second updateData call updates it instead
        // of adding a duplicate.
        setEntity(entity, textField);
      } else {
        updateEntity(entity, type, text);
      }
    }

    public void setEntity(ENTITY entity, MgTextField textField) {
      // The binding is a Swing client property; putting null clears it.
      textField.putClientProperty("entity", entity);
    }
    
  }
}
