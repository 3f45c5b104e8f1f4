/*
 * Runs a text search over any Searchable component, bound to the search, find-next and
 * find-previous shortcuts. The search shortcut opens a search dialog that is created once and
 * reused; its Find button turns searching on and runs a search forward. Find-next and
 * find-previous do nothing until Find has been pressed once. Each search walks items through the
 * Searchable, tests each item's texts with the dialog's options, and selects the first match or
 * shows a not-found message.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;

public class NewSearchManager {

  /**
   * Created on the first call to showSearchDialog and reused afterwards, so it keeps the text and
   * options the user last entered.
   */
  private SearchDialog searchDialog;

  private Searchable searchable;
  /**
   * Set by the dialog's Find button and never cleared; until it is set, the keyboard find
   * shortcuts return without searching.
   */
  private boolean searchActivated;

  private NewSearchManager(Searchable searchable) {
    this.searchable = searchable;
    // Clears any earlier bindings for the three keystrokes before binding them again, with the
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT condition, so they fire while focus is in the component
    // or any child of it.
    searchable.getComponent().unregisterKeyboardAction(KeyboardShortcuts.SEARCH);
    searchable.getComponent().unregisterKeyboardAction(KeyboardShortcuts.FIND_NEXT);
    searchable.getComponent().unregisterKeyboardAction(KeyboardShortcuts.FIND_PREVIOUS);

    searchable.getComponent().registerKeyboardAction(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            showSearchDialog();
          }
        }, KeyboardShortcuts.SEARCH, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
    registerKeyboardAction(searchable, KeyboardShortcuts.FIND_NEXT, SearchDirection.NEXT);
    registerKeyboardAction(searchable, KeyboardShortcuts.FIND_PREVIOUS, SearchDirection.PREVIOUS);
  }

  private void registerKeyboardAction(Searchable searchable, KeyStroke keyStroke, final SearchDirection direction) {
    searchable.getComponent().registerKeyboardAction(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Shortcut searches always start from the cursor and can wrap around.
            find(direction, true);
          }
        }, keyStroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
  }

  public void showSearchDialog() {
    if (searchDialog == null) {
      searchDialog = new SearchDialog(searchable.getComponent());
      searchable.decorateSearchDialog(searchDialog);

      searchDialog.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Commands are matched by their exact string, so the dialog must send "Find" or
          // "Cancel"; any other command is ignored.
          if ("Find".equals(e.getActionCommand())) {
            searchActivated = true;
            // On a miss, find has already shown the not-found message, so the dialog stays open
            // and the text field gets focus back for another try.
            boolean found = find(SearchDirection.NEXT, searchDialog.isSearchFromCursor());
            if (found) {
              dispose();
            } else {
              searchDialog.focusTextField();
            }
          } else if ("Cancel".equals(e.getActionCommand())) {
            dispose();
          }
        }
      });
    }
    searchDialog.setVisible(true);
  }

  private void showNotFoundMessage() {
    // The message box is parented to the dialog while it is visible, and to the searched component
    // once it has closed.
    MgOptionPane.showMessageDialog(
        searchDialog.isVisible() ? (JComponent) searchDialog.getContentPane() : searchable.getComponent(),
        I18n.i18n("MgTable.SearchManager.NotFound.Message", "Text not found."), I18n.i18n("MgTable.SearchManager.NotFound.Title", "Not found"),
        MgOptionPane.MessageType.INFORMATION_MESSAGE);
  }

  public void dispose() {
    if (searchDialog != null) {
      searchDialog.dispose();
    }
  }

  private boolean find(SearchDirection direction, boolean searchFromCursor) {
    if (!searchActivated) {
      return false;
    }
    Object boundaryItem;
    if (direction == SearchDirection.NEXT) {
      // The boundary is the item where a search that wraps around starts: the first item going
      // forward, the last going back.
      boundaryItem = searchable.getFirstItem();
    } else {
      boundaryItem = searchable.getLastItem();
    }

    Object itemAtCursor = searchable.getCurrentItem();
    boolean found;
    if (searchFromCursor && itemAtCursor != null) {
      Object startingItem = searchable.getNextItem(itemAtCursor, direction);
      // first search after the cursor, then wrap around from the boundary up to the cursor
      found = find(startingItem, null, direction) || find(boundaryItem, itemAtCursor, direction);
    } else {
      found = find(boundaryItem, null, direction);
    }

    if (found) {
      return true;
    }
    showNotFoundMessage();
    return false;
  }

  private boolean find(Object startItem, @Nullable Object stopItem, SearchDirection direction) {
    Object item = findItem(startItem, stopItem, direction);
    if (item != null) {
      searchable.selectItem(item, searchDialog.getText(), searchDialog.isCaseSensitive());
      return true;
    }
    return false;
  }

  private Object findItem(Object startItem, @Nullable Object stopItem, SearchDirection direction) {
    for (Object item = startItem; shouldContinueSearching(item, stopItem); item = searchable
        .getNextItem(item, direction)) {
      if (itemMatches(item)) {
        return item;
      }
    }
    return null;
  }

  private boolean shouldContinueSearching(Object item, @Nullable Object stopOnItem) {
    // The walk ends when getNextItem returns null, which marks the end of the list, or on reaching
    // stopOnItem, compared with isSameItem.
    return item != null && (stopOnItem == null || !searchable.isSameItem(item, stopOnItem));
  }

  private boolean itemMatches(Object item) {
    Collection<String> textsToSearch = searchable.getTextsToSearch(item);
    for (String text : textsToSearch) {
      if (textMatches(text)) {
        return true;
      }
    }
    return false;
  }

  private boolean textMatches(String text) {
    if (text == null) {
      return false;
    }
    String searchString = searchDialog.getText();

    if (!searchDialog.isCaseSensitive()) {
      // Both strings are upper-cased, so "Abc" and "aBC" count as equal.
      searchString = searchString.toUpperCase();
      text = text.toUpperCase();
    }

    if (searchDialog.isMatchWholeWord()) {
      // Quoting makes regex characters in the search text literal; \b then requires word edges, so
      // "cat" matches "a cat sat" but not "concatenate", which plain containment would match.
      Pattern wholeWordPattern = Pattern.compile("\\b" + Pattern.quote(searchString) + "\\b");
      if (wholeWordPattern.matcher(text).find()) {
        return true;
      }
    } else {
      if (text.contains(searchString)) {
        return true;
      }
    }
    return false;
  }

  public static NewSearchManager create(Searchable searchable) {
    return new NewSearchManager(searchable);
  }

}
