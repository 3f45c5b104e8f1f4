/*
 * Edits the basic fields of a Catalog (name, description and the flattened-in-POS flag) as one
 * part of a larger edit form. The constructor builds the widgets first, so they exist before the
 * checkbox is shown or hidden and the panel is added. updateForm copies a Catalog into the
 * widgets, updateData copies the widgets back into the given Catalog, and isModified compares the
 * two sides; all three share the same three widget fields.
 */
package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractPartialEditForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.StringUtils;

public class CatalogBasicsForm extends AbstractPartialEditForm<Catalog>
{
  private JPanel mainPanel;

  private MgTextField nameTextField;
  private MgTextArea descriptionTextArea;
  private MgCheckBox showFlattenedInPosCheckBox;

  public CatalogBasicsForm()
  {
    super(I18n.i18n("CatalogBasicsForm.Title", "Catalog - basic"));

    // Must run before the lines below, which use the checkbox and mainPanel that it creates; both
    // are null until then.
    $$$setupUI$$$();

    // The flag checkbox is shown only when the current user's isHardcoded() is true; for other
    // users it is hidden, but updateData and isModified still read it.
    showFlattenedInPosCheckBox.setVisible(User.currentUser().isHardcoded());

    add(mainPanel);
  }

  @Override
  public void updateForm(Catalog data, boolean isClone)
  {
    // A null Catalog leaves the widgets untouched instead of clearing them.
    if (data != null) {
      nameTextField.setText(data.getName());
      descriptionTextArea.setText(data.getDescription());
      showFlattenedInPosCheckBox.setSelected(data.isFlattenedInPos());
    }
  }

  @Override
  public Catalog updateData(Session session, Catalog data)
  {
    // Writes into the caller's Catalog and returns that same object, so data must not be null
    // here, unlike in updateForm; the session argument is not used.
    data.setName(nameTextField.getText());
    data.setDescription(descriptionTextArea.getText());
    data.setFlattenedInPos(showFlattenedInPosCheckBox.isSelected());

    return data;
  }

  @Override
  public boolean isModified(Catalog data)
  {
    // With no Catalog to compare to, any widget that reports isEntered counts as a change, except
    // a name equal to the literal below. Example: name left as that literal, description not
    // entered and checkbox not entered gives false.
    if (data == null) {
      return (nameTextField.isEntered() &&
              !"Nova prodajna ponudba".equals(nameTextField.getText()))
             || descriptionTextArea.isEntered()
             || showFlattenedInPosCheckBox.isEntered();
    } else {
      // With a Catalog, the current widget values are compared to its fields: stringsDiffer for
      // the two texts and a plain inequality for the flag.
      return StringUtils.stringsDiffer(nameTextField.getText(), data.getName())
             || StringUtils.stringsDiffer(descriptionTextArea.getText(), data.getDescription())
             || showFlattenedInPosCheckBox.isSelected() != data.isFlattenedInPos();
    }
  }

  /**
   * Builds the components and layout of the form.
   */
  private void $$$setupUI$$$()
  {
    mainPanel = new JPanel();
    // Three rows by two columns: labels in column 0, editors in column 1, and the checkbox alone
    // in row 2, column 1.
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Name:");
    mgLabel1.setZz_i18n("CatalogBasicsForm.NameLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Description:");
    mgLabel2.setZz_i18n("CatalogBasicsForm.DescriptionLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    nameTextField = new MgTextField();
    nameTextField.setBoundProperty("name");
    // The name is capped at 255 characters and may be left empty.
    nameTextField.setMaxLength(255);
    nameTextField.setRequired(false);
    mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    // The description scroll pane may grow and shrink both ways from a preferred width of 300, so
    // it takes the form's spare room.
    mainPanel.add(scrollPane1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null, 0, false));
    descriptionTextArea = new MgTextArea();
    // With zero columns the text area takes its width from the scroll pane, and word wrapping
    // keeps long descriptions within that width.
    descriptionTextArea.setColumns(0);
    descriptionTextArea.setLineWrap(true);
    descriptionTextArea.setRows(2);
    descriptionTextArea.setWrapStyleWord(true);
    scrollPane1.setViewportView(descriptionTextArea);
    showFlattenedInPosCheckBox = new MgCheckBox();
    showFlattenedInPosCheckBox.setSelectedDefault(true);
    showFlattenedInPosCheckBox.setText("Show flattened in POS");
    showFlattenedInPosCheckBox.setZz_i18n("CatalogBasicsForm.ShowFlattenedInPosCheckBox");
    mainPanel.add(showFlattenedInPosCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * Returns the same panel the constructor adds to this form.
   */
  public JComponent $$$getRootComponent$$$()
  {
    return mainPanel;
  }
}
