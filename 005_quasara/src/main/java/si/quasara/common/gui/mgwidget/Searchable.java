/*
 * The operations that NewSearchManager needs from a component: getting the first, last and current
 * items, stepping between them, comparing them, listing their texts and selecting a match.
 */
package si.quasara.common.gui.mgwidget;

import java.util.Collection;

import javax.swing.JComponent;

public interface Searchable {

  JComponent getComponent();

  Object getCurrentItem();

  Object getNextItem(Object item, SearchDirection direction);

  boolean isSameItem(Object item1, Object item2);

  Collection<String> getTextsToSearch(Object item);

  void selectItem(Object item, String text, boolean caseSensitive);

  Object getFirstItem();

  Object getLastItem();

  void decorateSearchDialog(SearchDialog searchDialog);

}
