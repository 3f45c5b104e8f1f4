/*
 * Abstract filter panel for record tables. Subclasses supply the query through getList, while this
 * class owns the Search button, an optional advanced section with its toggle, and result limiting.
 * Callers build the buttons with initFilter, may link an owner with setOwner to restore the
 * advanced section's state from user properties, and fetch rows through getSearchResult. The
 * button, F5, Enter inside the panel and doSearch all start a search by clicking the same button.
 */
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
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public abstract class JFilter<DATA> extends JPanel implements TableRecordSource<DATA> {

    public enum FilterMode {SIMPLE, ADVANCED}

    private MgToggleButton advancedButton;
    private MgButton searchButton;
    private Integer maxResults;
    private JComponent advancedFilterPanel;
    private String internalUserPropertyKey;

    /**
     * These helpers bind a widget's current selection to a named HQL parameter; the date variant
     * lets DateTimeInterval.Hql set its own parameters from the chosen interval.
     */
    protected static void setQueryParameter(Query query, String parameterName, JPartyField partyField) {
        query.setParameter(parameterName, partyField.getParty());
    }

    protected static void setQueryParameter(Query query, String parameterName, MgComboBox comboBox) {
        query.setParameter(parameterName, comboBox.getSelectedItem());
    }

    protected static void setQueryParameter(Query query, JDateIntervalChooser dateIntervalChooser) {
        DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());
    }

    protected static void setQueryParameter(Query query, String parameterName, OrganizationUnitComboBox orgUnitComboBox) {
        query.setParameter(parameterName, orgUnitComboBox.getOrganizationUnit());
    }

    protected static void setSearchStringQueryParameter(Query query, String text) {
        HqlUtils.setSearchStringQueryParameters(query, text);
    }

    public JFilter() {
        this(null);
    }

    @SuppressWarnings("unchecked")
    public JFilter(Integer maxResults) {
        super(new BorderLayout());
        // Only stored here and handed back by getMaxResults; getSearchResult takes its own limit.
        this.maxResults = maxResults;

        String translationKey = MgWidgetUtils.isPosMode() ? "FilterForm.SearchButtonPos" : "FilterForm.SearchButton";

        searchButton = new MgButton(I18n.widgetI18n(
                translationKey,
                "Searc&h",
                "Executes the search",
                "/icons16/Search_16x16.png"
        ), "Search");
        // Search clicks go to a ForwardingActionListener bound to this panel.
        searchButton.addActionListener(new ForwardingActionListener(this));
        searchButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

        advancedButton = new MgToggleButton(I18n.widgetI18n("FilterForm.HideAdvancedButton", "Ad&vanced"));
        // The toggle shows or hides the advanced section. Once setOwner has supplied a key, it
        // also stores the choice in the current user's internal properties.
        advancedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean visible = ((JToggleButton) e.getSource()).isSelected();
                setAdvancedFilterVisible(visible);
                if (internalUserPropertyKey != null) {
                    User.currentUser().getInternalProperties().setProperty(internalUserPropertyKey, visible);
                }
            }
        });
        advancedButton.setForeground(new Color(0x2343DB));
        advancedButton.setBorderPainted(false);
        advancedButton.setContentAreaFilled(false);
        advancedButton.setRolloverEnabled(false);
        advancedButton.setFontSizeFactor(0.9f);
        advancedButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Stays hidden until initFilter receives an advanced panel.
        advancedButton.setVisible(false);

        // Enter anywhere inside the panel starts a search by clicking the Search button.
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        }, KeyStroke.getKeyStroke("ENTER"), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * The property key comes from the owner's class name. Showing the advanced panel only takes
     * effect if initFilter has already supplied it. The stored property, if any, is applied here.
     */
    public void setOwner(JTableAndEditForm tableAndEditForm) {
        internalUserPropertyKey = tableAndEditForm.getClass().getName() + ".AdvancedFilterVisible";
        // Shown by default when the user has no stored value.
        setAdvancedFilterVisible(User.currentUser().getInternalProperties().getBooleanProperty(internalUserPropertyKey, true));
    }

    private void setAdvancedFilterVisible(boolean visible) {
        // Without an advanced panel nothing changes, so the toggle stays unselected and getMode
        // reports SIMPLE.
        if (advancedFilterPanel == null) {
            return;
        }
        advancedFilterPanel.setVisible(visible);
        advancedButton.setSelected(visible);
        // The caption key switches between the hide and show wording.
        String translationKey = visible ? "FilterForm.HideAdvancedButton" : "FilterForm.ShowAdvancedButton";

        advancedButton.setWidgetI18n(I18n.widgetI18n(translationKey, "Ad&vanced"));
    }

    public void doSearch() {
        searchButton.doClick();
    }

    public void setSearchButtonsVisible(boolean visible) {
        searchButton.setVisible(visible);
    }

    public void initFilter(JPanel filterButtonsPanel) {
        initFilter(filterButtonsPanel, null);
    }

    public void initFilter(JPanel filterButtonsPanel, JComponent advancedFilterPanel) {
        // Places Search on the left and the toggle on the right. A supplied advanced panel starts
        // hidden and makes the toggle visible.
        filterButtonsPanel.setLayout(new BorderLayout(5, 5));
        filterButtonsPanel.add(searchButton, BorderLayout.WEST);
        filterButtonsPanel.add(advancedButton, BorderLayout.EAST);
        if (advancedFilterPanel != null) {
            this.advancedFilterPanel = advancedFilterPanel;
            advancedFilterPanel.setVisible(false);
            advancedButton.setVisible(true);
        }
    }

    /**
     * Subclasses run their query in the given session. The limit may be null, meaning no limit;
     * when set, it is one more than the caller's limit.
     */
    protected abstract Collection<? extends DATA> getList(Session session, Integer maxResults);

    public String getDescription() {
        return null;
    }

    public FilterSearchResult<DATA> getSearchResult(Session session, Integer maxResults) {
        // Asks for one row beyond the limit to detect overflow. With maxResults 50, getList gets
        // 51: 51 rows mean too many, the extra row is removed and the result is flagged, while 50
        // or fewer rows pass through unflagged. A null limit never flags.
        Collection<? extends DATA> collection = getList(session,
                maxResults == null ? null : maxResults + 1);
        boolean tooManyResults = maxResults != null && maxResults + 1 == collection.size();
        if (tooManyResults) {
            removeLastElement(collection);
        }
        return new FilterSearchResult<DATA>(collection, tooManyResults);
    }

    /**
     * Changes the collection in place, so getList must return a modifiable collection.
     */
    private void removeLastElement(Collection collection) {
        if (collection instanceof List) {
            List list = (List) collection;
            list.remove(list.size() - 1);
        } else { // In the unlikely event, the list isn't a List, we just remove the first element from it.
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
        // Listeners are kept in the component's own listenerList.
        listenerList.add(ActionListener.class, listener);
    }

    public FilterMode getMode() {
        // Follows the toggle's selection state, which setAdvancedFilterVisible keeps in step with
        // the panel's visibility.
        return advancedButton.isSelected() ? FilterMode.ADVANCED : FilterMode.SIMPLE;
    }

    @Override
    public Collection<DATA> getRecords() {
        // Returns a new empty list on each call.
        return new ArrayList<DATA>(); // currently, the filter doesn't manage the records themselves
    }
}
