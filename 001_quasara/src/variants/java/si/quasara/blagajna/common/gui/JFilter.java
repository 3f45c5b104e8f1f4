package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.util.HqlUtils;

/**
 * Base panel for a search filter over DATA: it owns a Search button and an Advanced toggle that
 * shows or hides an optional advanced panel, while subclasses supply the query in getList.
 * initFilter places the buttons and registers the advanced panel. setOwner must come after it,
 * because it restores the toggle state saved per owner form and does nothing while no advanced
 * panel is registered. getSearchResult calls getList with a limit one above the requested maximum
 * to detect truncation, and the static setQueryParameter helpers bind widget values to named HQL
 * parameters.
 */
public abstract class JFilter<DATA> extends JPanel implements TableRecordSource<DATA> {

  private MgToggleButton advancedButton;
  private MgButton searchButton;
  /**
   * Only returned by getMaxResults; getSearchResult uses its own argument instead.
   */
  private Integer maxResults;
  private JComponent advancedFilterPanel;
  private String internalUserPropertyKey;

  protected static void setQueryParameter(Query query, String parameterName, JPartyField partyField) {
    query.setParameter(parameterName, partyField.getParty());
  }

  protected static void setQueryParameter(Query query, String parameterName, MgComboBox comboBox) {
    query.setParameter(parameterName, comboBox.getSelectedItem());
  }

  protected static void setQueryParameter(Query query, JDateIntervalTimeHideableChooser dateIntervalChooser) {
    DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());
  }

  protected static void setQueryParameter(Query query, String parameterName, OrganizationUnitComboBox orgUnitComboBox) {
    query.setParameter(parameterName, orgUnitComboBox.getOrganizationUnit());
  }

  protected static void setSearchStringQueryParameter(Query query, String s) {
    HqlUtils.setSearchStringQueryParameters(query, s);
  }

  public enum FilterMode {
    SIMPLE, ADVANCED
  }

  public JFilter() {
    this(null);
  }

  /**
   *
   * @param maxResults limit number of returned results to this
   */
  public JFilter(Integer maxResults) {
    super(new BorderLayout());
    this.maxResults = maxResults;

    // POS mode picks a different translation key for the same button.
    String translationKey = MgWidgetUtils.isPosMode() ? "FilterForm.SearchButtonPos" : "FilterForm.SearchButton";
    searchButton = new MgButton(I18n.widgetI18n(translationKey, "Searc&h", "Executes the search", "/icons16/Search_16x16.png"), "Search");
    searchButton.addActionListener(new ForwardingActionListener(this));
    searchButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

    advancedButton = new MgToggleButton(I18n.widgetI18n("FilterForm.HideAdvancedButton", "Ad&vanced"));
    advancedButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JToggleButton button = (JToggleButton)e.getSource();
        boolean visible = button.isSelected();
        setAdvancedFilterVisible(visible);
        // The key stays null until setOwner, so the choice is persisted only for owned filters.
        if (internalUserPropertyKey != null) {
          User.currentUser().getInternalProperties().setProperty(internalUserPropertyKey, visible);
        }
      }
    });
    advancedButton.setForeground(new Color(0x2343db));
    advancedButton.setBorderPainted(false);
    advancedButton.setContentAreaFilled(false);
    advancedButton.setRolloverEnabled(false);
    advancedButton.setFontSizeFactor(0.9f);
    advancedButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Hidden until initFilter receives an advanced panel.
    advancedButton.setVisible(false);

    // Enter on any focused descendant clicks Search, so it runs the same listeners as a mouse
    // click.
    registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        searchButton.doClick();
      }
    }, KeyStroke.getKeyStroke("ENTER"), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  public void setOwner(JTableAndEditForm tableAndEditForm) {
    // One stored setting per owner form class; the panel defaults to visible when nothing is
    // saved.
    internalUserPropertyKey = tableAndEditForm.getClass().getName() + ".AdvancedFilterVisible";
    setAdvancedFilterVisible(User.currentUser().getInternalProperties().getBooleanProperty(internalUserPropertyKey, true));
  }

  private void setAdvancedFilterVisible(boolean visible) {
    // Without an advanced panel, neither the toggle nor its label changes.
    if (advancedFilterPanel == null) {
      return;
    }
    advancedFilterPanel.setVisible(visible);
    advancedButton.setSelected(visible);

    // The label key names what the next click does: Hide while the panel is visible, Show while it
    // is hidden.
    String translationKey = visible ? "FilterForm.HideAdvancedButton" : "FilterForm.ShowAdvancedButton";
    advancedButton.setWidgetI18n(I18n.widgetI18n(translationKey, "Ad&vanced"));
  }

  public void doSearch() {
    searchButton.doClick();
  }

  public void setSearchButtonsVisible(boolean visible) {
    searchButton.setVisible(visible);
  }

  /**
   * Sporoči panelu za filtriranje, dasmo inicializirali čarovnije
   */
  public void initFilter(JPanel filterButtonsPanel) {
    initFilter(filterButtonsPanel, null);
  }

  public void initFilter(JPanel filterButtonsPanel, JComponent advancedFilterPanel) {

    filterButtonsPanel.setLayout(new BorderLayout(5, 5));
    filterButtonsPanel.add(searchButton, BorderLayout.WEST);
    filterButtonsPanel.add(advancedButton, BorderLayout.EAST);

    if (advancedFilterPanel != null) {
      this.advancedFilterPanel = advancedFilterPanel;
      // Starts hidden until setOwner or a toggle click shows it.
      advancedFilterPanel.setVisible(false);
      advancedButton.setVisible(true);
    }
  }

  protected abstract Collection<? extends DATA> getList(Session session, Integer maxResults);

  public String getDescription() {
    return null;
  }

  public FilterSearchResult<DATA> getSearchResult(Session session, Integer maxResults) {
    // Example: maxResults 50 asks getList for 51; if 51 come back, tooManyResults is true and one
    // is removed, so 50 remain. With null there is no limit and the result is never flagged.
    Collection<? extends DATA> collection = getList(session, maxResults == null ? null : maxResults+1);
    boolean tooManyResults = maxResults != null && maxResults+1 == collection.size();
    if (tooManyResults) {
      removeLastElement(collection);
    }
    return new FilterSearchResult<>(collection, tooManyResults);
  }

  /**
   * Remove 1 element from collection.
   * If collection is a list, remove the last element, else remove any element.
   */
  private void removeLastElement(Collection collection) {
    if (collection instanceof List) {
      List list = (List)collection;
      list.remove(list.size()-1);
    } else {
      // For collections other than lists, the first element the iterator yields is dropped.
      Iterator iter = collection.iterator();
      if (iter.hasNext()) {
        iter.next();
        iter.remove();
      }
    }
  }

  public Integer getMaxResults() {
    return maxResults;
  }

  public void addActionListener(ActionListener listener) {
    listenerList.add(ActionListener.class, listener);
  }

  public FilterMode getMode() {
    // ADVANCED only while the toggle is selected, whether by the user or by
    // setAdvancedFilterVisible.
    return advancedButton.isSelected() ? FilterMode.ADVANCED : FilterMode.SIMPLE;
  }

  @Override
  public Collection<DATA> getRecords() {
    // Returns a new empty list on each call.
    return new ArrayList<DATA>();
  }
}
