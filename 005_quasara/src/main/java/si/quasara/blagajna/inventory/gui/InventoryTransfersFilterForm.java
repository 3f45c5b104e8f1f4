/*
 * Filter panel that builds and runs an HQL query listing inventory transfers as summary objects.
 * The constructor lays out the controls, passes the button panel and advanced panel to the JFilter
 * base through initFilter, and fills both inventory combos from a short-lived session, putting
 * NullObject first to mean no restriction. getList runs on a session supplied by the caller. It
 * adds a condition for each active filter (date interval, search text, source inventory, target
 * inventory) and then binds matching parameters, so the conditions that add query text and those
 * that bind parameters must stay the same.
 */
package si.quasara.blagajna.inventory.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.NullObject;

public class InventoryTransfersFilterForm
  extends JFilter
{
  private MgTextField queryText;
  private JDateIntervalChooser dateIntervalChooser;
  private JPanel mainPanel;
  private MgComboBox fromInventoryCombo;
  private MgComboBox toInventoryCombo;
  private JPanel filterButtonsPanel;
  private JPanel advancedPanel;
  
  public InventoryTransfersFilterForm()
  {
    super(Integer.valueOf(AdvantikModelConstants.MAX_QUERY_RESULTS));
    // The UI must be built first, because mainPanel and the panels passed to initFilter are null
    // until then.
    $$$setupUI$$$();
    add(this.mainPanel);
    initFilter(this.filterButtonsPanel, this.advancedPanel);
    
    // Both combos share one list, but each gets its own array and model, so their selections are
    // independent.
    List<Object> list = loadInventories();
    this.fromInventoryCombo.setModel(new DefaultComboBoxModel(list.toArray()));
    this.fromInventoryCombo.setRenderer(MgListCellRenderer.createNameRenderer());
    this.toInventoryCombo.setModel(new DefaultComboBoxModel(list.toArray()));
    this.toInventoryCombo.setRenderer(MgListCellRenderer.createNameRenderer());
  }
  
  // The first entry (NullObject) stands for "any inventory".
  private List<Object> loadInventories() {
    // The finally block closes the session even if the lookup fails; the loaded inventories
    // outlive it as combo items and are later bound as query parameters in another session.
    org.hibernate.Session session = HibernateUtils.createSession();
    try {
      List<Object> list = new ArrayList();
      list.add(NullObject.INSTANCE);
      list.addAll(InventoryDAO.getInstance(session).findAll());
      return list;
    } finally {
      session.close();
    }
  }
  

  /**
   * The caller supplies the session and keeps ownership of it; passing null for maxResults leaves
   * the result count unlimited.
   */
  public Collection getList(org.hibernate.Session session, Integer maxResults)
  {
    String searchString = this.queryText.getText();
    DateTimeInterval dateInterval = this.dateIntervalChooser.getDateTimeInterval();
    
    // "WHERE 1=1" lets every optional condition start with AND, and the left joins keep transfers
    // that have no dispatcher or receiver. The select names the nested summary class by its binary
    // name with $, and its argument order must match that class's constructor. Each inventory
    // condition is added only when its combo selection is not the NullObject instance.
    org.hibernate.Query query = session.createQuery("SELECT new si.quasara.blagajna.inventory.gui.InventoryTransfersForm$InventoryTransferSummary(it.id, fi.name, ti.name, d.name, r.name, it.description, it.timestamp, it.to.inventoryType, it.number, it.transferValue) FROM InventoryTransfer it JOIN it.from fi JOIN it.to ti LEFT JOIN it.dispatcher d LEFT JOIN it.receiver r WHERE 1=1 " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "it.timestamp") + " " + HqlUtils.createSearchStringCondition("AND", this.queryText.getText(), new String[] { "fi.name", "ti.name", "it.dispatcher.name", "it.receiver.name", "it.description", "it.number" }) + (this.fromInventoryCombo.getSelectedItem() == NullObject.INSTANCE ? "" : " AND fi =:fromInventory ") + (this.toInventoryCombo.getSelectedItem() == NullObject.INSTANCE ? "" : " AND ti =:toInventory") + " " + "ORDER BY it.timestamp, it.id");
    
    if (maxResults != null) {
      query.setMaxResults(maxResults.intValue());
    }
    // This pairs with createSearchStringCondition in the query above; both receive the same search
    // text.
    HqlUtils.setSearchStringQueryParameters(query, searchString);
    // Skipped when the interval is null.
    if (dateInterval != null) {
      DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
    }
    
    // This uses the same identity test as the query text to decide whether the named parameter
    // exists; Hibernate rejects binding a parameter the query does not declare.
    if (this.fromInventoryCombo.getSelectedItem() != NullObject.INSTANCE) {
      query.setParameter("fromInventory", this.fromInventoryCombo.getSelectedItem());
    }
    if (this.toInventoryCombo.getSelectedItem() != NullObject.INSTANCE) {
      query.setParameter("toInventory", this.toInventoryCombo.getSelectedItem());
    }
    // Each result is an InventoryTransferSummary built by the select clause, ordered by timestamp
    // and then id.
    return query.list();
  }
  
  private void $$$setupUI$$$()
  {
    this.mainPanel = new JPanel();
    // Two rows and five columns: the first row holds the query label, text field, date label, date
    // chooser and filter buttons; the second row holds the advanced panel across all five columns.
    this.mainPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 5, new java.awt.Insets(0, 0, 0, 0), -1, -1));
    this.queryText = new MgTextField();
    // GridConstraints arguments are row, column, row span, column span, anchor, fill, horizontal
    // and vertical size policy, minimum, preferred and maximum size, indent and use-parent-layout;
    // here the text field has a minimum width of 80 and a preferred width of 150.
    this.mainPanel.add(this.queryText, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, 8, 1, 1, 0, new java.awt.Dimension(80, -1), new java.awt.Dimension(150, -1), null, 0, false));
    
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Query:");
    mgLabel1.setZz_i18n("InventoryTransfersFilterForm.QueryLabel");
    this.mainPanel.add(mgLabel1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    
    this.advancedPanel = new JPanel();
    // Three rows by two columns: a separator on top, then a label and combo row for the source
    // inventory and one for the target inventory.
    this.advancedPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(3, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
    this.mainPanel.add(this.advancedPanel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 5, 0, 3, 3, 3, null, null, null, 0, false));
    
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("From inventory:");
    mgLabel2.setZz_i18n("InventoryTransfersFilterForm.FromLabel");
    this.advancedPanel.add(mgLabel2, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    
    this.fromInventoryCombo = new MgComboBox();
    this.advancedPanel.add(this.fromInventoryCombo, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
    
    MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("To inventory:");
    mgLabel3.setZz_i18n("InventoryTransfersFilterForm.ToLabel");
    this.advancedPanel.add(mgLabel3, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    
    this.toInventoryCombo = new MgComboBox();
    this.advancedPanel.add(this.toInventoryCombo, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
    
    JSeparator separator1 = new JSeparator();
    // The separator occupies row 0 and spans both columns.
    this.advancedPanel.add(separator1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 2, 0, 3, 4, 0, null, null, null, 0, false));
    
    MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Date from:");
    mgLabel4.setZz_i18n("InventoryTransfersFilterForm.DateFromLabel");
    this.mainPanel.add(mgLabel4, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    
    this.dateIntervalChooser = new JDateIntervalChooser();
    this.mainPanel.add(this.dateIntervalChooser, new com.intellij.uiDesigner.core.GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    
    this.filterButtonsPanel = new JPanel();
    this.filterButtonsPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1));
    // Left empty here and passed to initFilter in the constructor.
    this.mainPanel.add(this.filterButtonsPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 4, 1, 1, 0, 1, 4, 0, null, null, null, 0, false));
    
    // Links each label to its combo so Swing can use it for mnemonics and accessibility.
    mgLabel2.setLabelFor(this.fromInventoryCombo);
    mgLabel3.setLabelFor(this.toInventoryCombo);
  }
  

  /**
   * Returns mainPanel, the same panel the constructor adds to this filter.
   */
  public JComponent $$$getRootComponent$$$()
  {
    return this.mainPanel;
  }
}
