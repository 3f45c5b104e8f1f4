/*
 * Edits one Metric in a form. The constructor builds a one-column grid that holds a
 * code/name/description panel and three flag check boxes. updateForm copies an existing Metric
 * into those widgets. updateData reads them back, creates or updates the Metric, and saves it in
 * its own transaction on the inherited session. isModified compares the widgets with the held
 * data, or with the blank state when there is none. The piece-metric box is shown only when the
 * default party's isTiskarnaDZ() returns true, but its value is read and saved either way.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.panel.CodeNameDescriptionPanel;
import si.quasara.common.util.ObjectUtils;

public class MetricForm extends ObjectAbstractEditForm<Metric> {
  private CodeNameDescriptionPanel codeNameDescriptionPanel;
  private JPanel mainPanel;
  private MgCheckBox productMetricCheckBox;
  private MgCheckBox serviceMetricCheckBox;
  private MgCheckBox pieceMetricCheckBox;

  public MetricForm() {
    super(I18n.i18n("MetricForm.Title", "Metric"));
    // The widgets must be built first, because mainPanel and pieceMetricCheckBox are null until
    // this call returns.
    $$$setupUI$$$();
    pieceMetricCheckBox.setVisible(Party.defaultParty().isTiskarnaDZ());
    add(mainPanel);
  }

  @Override
  protected void updateForm(boolean isClone) {
    // With no data the widgets keep whatever they show now. isClone is not consulted.
    if (data != null) {
      codeNameDescriptionPanel.updateForm(data);
      productMetricCheckBox.setSelected(data.isProductMetric());
      serviceMetricCheckBox.setSelected(data.isServiceMetric());
      pieceMetricCheckBox.setSelected(data.isPieceMetric());
    }
  }

  @Override
  protected void updateData() {
    // A null or empty code stops the save with a UserException before anything changes, so neither
    // the Metric nor the session is touched.
    final String code = codeNameDescriptionPanel.getCodeTextField().getText();
    if (code != null && !code.isEmpty()) {
      final String name = codeNameDescriptionPanel.getNameTextField().getText();
      final String description = codeNameDescriptionPanel.getDescriptionTextArea().getText();
      final boolean isProductMetric = productMetricCheckBox.isSelected();
      final boolean isServiceMetric = serviceMetricCheckBox.isSelected();
      // A new Metric gets code, name and description through its constructor, while an existing
      // one gets them through the panel's updateData. The piece flag is set after the branch so
      // both paths store it.
      if (data == null) {
        data = new Metric(code, name, description, isProductMetric, isServiceMetric);
      } else {
        codeNameDescriptionPanel.updateData(data);
        data.setProductMetric(isProductMetric);
        data.setServiceMetric(isServiceMetric);
      }
      data.setPieceMetric(pieceMetricCheckBox.isSelected());
      // Save and commit run in this order inside one transaction. If save throws, commit is not
      // reached.
      Transaction tx = session.beginTransaction();
      data.save(session);
      tx.commit();
    } else {
      throw new UserException(I18n.i18n("MetricForm.CodeShouldNotBeNullOrEmpty", "Code should not be null or empty."));
    }
  }

  @Override
  public boolean isModified() {
    // Without data, the form counts as modified when the panel reports a change against null or
    // any of the three boxes is ticked, so an untouched blank form is unmodified.
    if (data == null) {
      return codeNameDescriptionPanel.isModified(data) || productMetricCheckBox.isSelected() || serviceMetricCheckBox.isSelected() || pieceMetricCheckBox.isSelected();
    }  else {
      // With data, each box is checked against its stored flag, so clearing a set flag counts as a
      // change just as setting one does.
      return codeNameDescriptionPanel.isModified(data) ||
          ObjectUtils.isDifferent(productMetricCheckBox.isSelected(), data.isProductMetric()) ||
          ObjectUtils.isDifferent(serviceMetricCheckBox.isSelected(), data.isServiceMetric()) ||
          ObjectUtils.isDifferent(pieceMetricCheckBox.isSelected(), data.isPieceMetric());
    }
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // The grid is four rows in one column. Row 0 holds the panel, which fills and may grow. Rows 1
    // to 3 hold the product, service and piece boxes, anchored west with a fixed vertical size.
    mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
    codeNameDescriptionPanel = new CodeNameDescriptionPanel();
    mainPanel.add(codeNameDescriptionPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    productMetricCheckBox = new MgCheckBox();
    productMetricCheckBox.setText("product metric");
    productMetricCheckBox.setZz_i18n("MetricForm.ProductMetricCheckBoxLabel");
    mainPanel.add(productMetricCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    serviceMetricCheckBox = new MgCheckBox();
    serviceMetricCheckBox.setText("service metric");
    serviceMetricCheckBox.setZz_i18n("MetricForm.ServiceMetricCheckBoxLabel");
    mainPanel.add(serviceMetricCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    pieceMetricCheckBox = new MgCheckBox();
    pieceMetricCheckBox.setText("piece metric");
    pieceMetricCheckBox.setZz_i18n("MetricForm.PieceMetricCheckBoxLabel");
    mainPanel.add(pieceMetricCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel that the constructor adds to the form.
    return mainPanel;
  }
}
