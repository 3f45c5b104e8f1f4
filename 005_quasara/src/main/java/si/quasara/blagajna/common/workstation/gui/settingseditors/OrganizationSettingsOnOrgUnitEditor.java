/*
 * Edits a single setting of an organization unit: a workstation picked from a combo box at
 * position 0. The combo starts empty and is filled by setEntity, which loads the unit's
 * workstations through a short-lived Hibernate session. setData and getData pass a one-element
 * Object[] through PartialGuiFieldHelper. The combo is enabled only for a hardcoded current user,
 * so other users cannot change the value through it.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class OrganizationSettingsOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField, EntityAwareGuiField {
  private MgComboBox workstationForBackgroundTaxReferenceAcquirerComboBox;
  private JPanel mainPanel;

  private List<? extends GuiField> components;


  public OrganizationSettingsOnOrgUnitEditor() {
    $$$setupUI$$$();
    setLayout(new BorderLayout());
    workstationForBackgroundTaxReferenceAcquirerComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
    add(mainPanel);

    // only hardcoded users can edit this
    boolean isHardCodedUser = User.currentUser().isHardcoded();
    workstationForBackgroundTaxReferenceAcquirerComboBox.setEnabled(isHardCodedUser);
    workstationForBackgroundTaxReferenceAcquirerComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
    SettingsGuiUtils.decorateServiceItem(workstationForBackgroundTaxReferenceAcquirerComboBox);

    components = Arrays.asList(workstationForBackgroundTaxReferenceAcquirerComboBox);
  }

  @Override
  public void setEntity(Entity entity) {

    // A new session is opened for each call and closed in the finally block, so it is released
    // even if the lookup throws.
    final Session session = HibernateUtils.createSession();
    try {
      // An entity that is not an OrganizationUnitSettings fails this cast with ClassCastException.
      OrganizationUnitSettings organizationUnitSettings = (OrganizationUnitSettings) entity;
      // A null entity leaves the combo box unchanged.
      if (organizationUnitSettings != null) {
        List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(organizationUnitSettings.getOrganizationUnit());
        // The workstations found for the settings' organization unit are added as combo items.
        workstationForBackgroundTaxReferenceAcquirerComboBox.addItems(workstations);
      }
    } finally {
      session.close();
    }
  }


  @Override
  public void setData(Object data) {
    // Expects an Object[] whose first entry is the combo box value; null data is ignored.
    PartialGuiFieldHelper.setData(this, data, components.size());
  }

  @Override
  public void setPartialData(Object data, int position) {
    components.get(position).setData(data);
  }

  @Override
  public Object getPartialData(int position) {
    return components.get(position).getData();
  }

  @Override
  public Object getData() {
    // Always a one-element array holding the combo box data.
    return PartialGuiFieldHelper.getData(this, components.size());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Blagajna, ki naknadno dav\u010dno potrjuje ra\u010dune:");
    mgLabel1.setZz_i18n("OrganizationSettingsOnOrgUnitEditor.WorkstationForBackgroundTaxReferenceAcquirerLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    workstationForBackgroundTaxReferenceAcquirerComboBox = new MgComboBox();
    mainPanel.add(workstationForBackgroundTaxReferenceAcquirerComboBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
    // Ties the label to the combo box through Swing's setLabelFor, for accessibility and mnemonic
    // handling.
    mgLabel1.setLabelFor(workstationForBackgroundTaxReferenceAcquirerComboBox);
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
