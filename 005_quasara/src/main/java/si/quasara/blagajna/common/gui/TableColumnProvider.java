package si.quasara.blagajna.common.gui;

import java.awt.Point;

import javax.swing.SortOrder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Describes one table column: its name and title, how cell values are read, shown and edited, and
 * its initial visibility and sort order. Most methods get both the row index and the row object,
 * so a column can use either.
 */
public interface TableColumnProvider {

  String getName(); // Internal name
  String getTitle(); // Column title

  /* Class of the data which is shown in this column */
  Class getDataClass();

  /* Return cell data, which can be rendered by the renderer. Also can be Strings,
   * but a renderer has to exist.
   */
  Object getData(int rowNumber, Object rowData);

  /* Renderer for this column */
  TableCellRenderer getRenderer();

  /* Indicates wether a cell is editable, to be used in conjuction with setData */
  boolean isCellEditable(int rowNumber, Object rowData);

  /* An editor, for this column */
  TableCellEditor getEditor();

  /* Should the column be initially visible */
  boolean isVisibleByDefault();

  /* If the column should be sorted initially. Return null - no sorting, ASCENDING or DESCENDING */
  SortOrder getSortOrder();

  /* Set data from an editor. ONLY CALL WHEN SURE THE CELL IS EDITABLE (EDITOR EXISTS)!
   * Rowdata can be updated and changes will be reflected in the underlying model.
   */
  void setData(int rowNumber, Object rowData, Object data);

  /* Should the column show repeated data in consecutive columns as blank */
  boolean isShowRepeatedValuesAsBlank();

  /* This method can be used to perform an action when a cell is clicked. */
  void cellClicked(int rowNumber, Object rowData, Point locationInTable);

  /* Specifies whether this column can be resized! */
  boolean isResizable();

  /**
   * Whether the values in this column can be added up.
   */
  public boolean isSummable();
}
