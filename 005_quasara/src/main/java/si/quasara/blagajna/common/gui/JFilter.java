package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.ArrowIcon;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.hibernate.util.HqlUtils;

/**
 * Abstract superclass for implementing Search filters.
 * Concrete subclasses have to implement {@link #getList(Session, Integer)}.
 *
 * @param <DATA>
 */
public abstract class JFilter<DATA> extends JPanel implements TableRecordSource<DATA> {

	private MgToggleButton advancedButton;
	private MgButton searchButton = new MgButton(I18n.widgetI18n("FilterForm.SearchButton", "Searc&h", "Executes the search", "/icons16/Search_16x16.png"), "Search");
	private Integer maxResults;

	private JComponent advancedFilterPanel;

	private String internalUserPropertyKey;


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

	public enum FilterMode {SIMPLE, ADVANCED }



	/**
	 * No result limit.
	 */
	public JFilter() {
		this(null);
	}
	
	public JFilter(Integer maxResults) {
		super(new BorderLayout());
		this.maxResults = maxResults;

		// Search clicks are re-fired to this filter's own ActionListeners, with the filter as the
		// event source.
		searchButton.addActionListener(new ForwardingActionListener(this));

		advancedButton = new MgToggleButton(I18n.widgetI18n("FilterForm.AdvancedButton", "Ad&vanced"));
		advancedButton.setIcon(new ArrowIcon(advancedButton, false));
		advancedButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				boolean visible = button.isSelected();
				setAdvancedFilterVisible(visible);
				// The key is null until setOwner is called, so toggling before then is not
				// persisted.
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
		// Stays hidden until initFilter receives an advanced panel.
		advancedButton.setVisible(false);
		// Enter anywhere inside the filter clicks Search, so listeners fire exactly as for a mouse
		// click.
		registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchButton.doClick();
			}
		}, KeyStroke.getKeyStroke("ENTER"), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Set's the TableAndEditForm which owns this this JFilter. It is needed
	 * for registering internal user property for advanced filter panel (for
	 * storing states (hidden/shown) between sessions.
	 *
	 * @param tableAndEditForm The form that owns this JFilter form
	 */
	public void setOwner(JTableAndEditForm tableAndEditForm) {
		// The key is per owning form class, so all instances of one form class share the stored
		// visibility.
		this.internalUserPropertyKey = tableAndEditForm.getClass().getName() + ".AdvancedFilterVisible";
		// Must come after initFilter with an advanced panel; otherwise setAdvancedFilterVisible
		// returns early and the stored state is not applied.
		setAdvancedFilterVisible(User.currentUser().getInternalProperties().getBooleanProperty(internalUserPropertyKey, false));
	}

	private void setAdvancedFilterVisible(boolean visible) {
		// Without an advanced panel, neither the panel nor the toggle button changes.
		if (advancedFilterPanel == null) {
			return;
		}
		advancedFilterPanel.setVisible(visible);
		advancedButton.setSelected(visible);
		advancedButton.setIcon(new ArrowIcon(advancedButton, visible ? SwingConstants.NORTH : SwingConstants.SOUTH));
	}

	/**
	 * Activates the search (by clicking on the searchButton) and loads the search results
	 * into the GUI form.
	 */
	public void doSearch() {
		searchButton.doClick();
	}

	public void setSearchButtonsVisible(boolean visible) {
		searchButton.setVisible(visible);
	}

	public void initFilter(final JPanel filterButtonsPanel) {
		initFilter(filterButtonsPanel, null);
	}

	public void initFilter(final JPanel filterButtonsPanel, JComponent advancedFilterPanel) {
		filterButtonsPanel.setLayout(new BorderLayout(5,5));
		filterButtonsPanel.add(searchButton, BorderLayout.WEST);
		filterButtonsPanel.add(advancedButton, BorderLayout.EAST);

		if (advancedFilterPanel != null) {
			this.advancedFilterPanel = advancedFilterPanel;
			// The panel always starts hidden; a stored state is applied only by a later setOwner.
			advancedFilterPanel.setVisible(false);
			advancedButton.setVisible(true);
		}
	}

	/**
	 * Returns the list output for current filter (GUI form's) output 
	 * (paginated if maxResults was set in constructor).
	 *  
	 * Implementations have to either make sure that they append a limit 
	 * (if maxResult is set), or at least to return results in order to
	 * be able to remove the last element in order to detect, if the UI should
	 * warn the user for too large records output..
	 * 
	 * @param session
	 * @param maxResults
	 * @return the resulting query list. If maxResults was set, it should return maxResults+1 records
	 */
	protected abstract Collection<? extends DATA> getList(Session session, Integer maxResults);

	public String getDescription() {
		return null;
	}

	/**
	 * Returns the search result from current filter (GUI form's) output and appends a record limit to
	 * search result criteria, if maxResults was set in constructor.
	 * 
	 * @param session
	 * @param maxResults
	 * @return the search result
	 */
	public FilterSearchResult<DATA> getSearchResult(Session session, Integer maxResults) {
		// Requests one record more than the limit to detect overflow. For example, with maxResults
		// 100, 101 are requested; if 101 come back, the flag is set and one is dropped, leaving
		// 100.
		Collection<? extends DATA> collection = getList(session, maxResults == null ? null : maxResults + 1);
		// Only a count of exactly maxResults+1 counts as too many; a null limit never does.
		boolean tooManyResults = maxResults != null && maxResults + 1 == collection.size(); 
		if (tooManyResults) {
			// Mutates the collection returned by getList, so it must be modifiable.
			removeLastElement(collection);
		}
		return new FilterSearchResult<DATA>(collection, tooManyResults);
	}
	
	private void removeLastElement(Collection collection) {
		if (collection instanceof List) {
			List list = (List) collection;
			list.remove(list.size() - 1);
		} else {
			// Without a defined order, the first element returned by the iterator is removed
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
		// Uses JComponent's listenerList, which is where ForwardingActionListener looks up this
		// filter's listeners through getListeners.
		listenerList.add(ActionListener.class, listener);
	}

	public FilterMode getMode() {
		// With no advanced panel the button stays unselected, so the mode is SIMPLE.
		return advancedButton.isSelected() ? FilterMode.ADVANCED : FilterMode.SIMPLE; 
	}

	@Override
	public Collection<DATA> getRecords() {
		// returns an empty list
		return new ArrayList<DATA>();
	}
	

}
