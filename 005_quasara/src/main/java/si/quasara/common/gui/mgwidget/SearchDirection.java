/*
 * The direction in which a search walks through the items.
 */
package si.quasara.common.gui.mgwidget;

public enum SearchDirection {
  NEXT, PREVIOUS;
}
