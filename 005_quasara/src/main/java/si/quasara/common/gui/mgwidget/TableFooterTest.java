/*
 * Builds a demo window with a main table and, below it, a one-row footer table that shares the
 * main table's columns. The footer's column model wraps the main table's column model, so column
 * widths come from the same TableColumn objects. Margin and selection events from the main model
 * are re-fired to the footer, which then repaints. A listener on the main horizontal scrollbar
 * copies its value to the footer's scroll pane, whose bars are hidden. The footer shows fixed
 * numbers per column.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableFooterTest {

  public static void main(String[] args) {
    JFrame frame = new JFrame("Test");
    MgTable table0 = new MgTable();
    MyTableModel model = new MyTableModel();
    table0.setModel(model);

    final JScrollPane scrollPane = new JScrollPane(table0);
    JScrollPane footerScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    // These overrides replace JTable's own handling of column-model events with a plain repaint,
    // because the widths belong to the main table.
    JTable footerTable = new JTable() {
      @Override
      public void columnSelectionChanged(ListSelectionEvent e) {
        repaint();
      }

      @Override
      public void columnMarginChanged(ChangeEvent e) {
        repaint();
      }

      @Override
      public Dimension getPreferredScrollableViewportSize() {
        // Height is the table's preferred height, so the south pane is just tall enough for the
        // footer's single row instead of the default viewport height.
        return new Dimension(super.getPreferredScrollableViewportSize().width, getPreferredSize().height);
      }
    };
    // Disabled, so the footer takes no selection or editing input.
    footerTable.setEnabled(false);
    footerScrollPane.setViewportView(footerTable);

    // keep the footer scrolled horizontally in sync with the main table
    scrollPane.getHorizontalScrollBar().getModel().addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // The footer's hidden scrollbar model still drives its viewport, so a main table scrolled
        // to 120 px puts the footer at 120 px too.
        footerScrollPane.getHorizontalScrollBar().getModel().setValue(scrollPane.getHorizontalScrollBar().getModel().getValue());
      }
    });

    // Without a header, the south pane holds only the footer row.
    footerTable.setTableHeader(null);
    // setModel must come before setColumnModel: with auto column creation on, setModel builds
    // columns into the default column model, which the next line replaces with the wrapper.
    footerTable.setModel(new MyFooterModel(table0));
    footerTable.setColumnModel(new MyTableColumnModel(table0.getColumnModel()));
    // With auto-resize on, the footer's layout would write widths onto the shared TableColumn
    // objects to fit its own viewport.
    footerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(scrollPane);
    panel.add(footerScrollPane, BorderLayout.SOUTH);
    frame.setContentPane(panel);

    frame.setSize(400, 300);
    frame.setVisible(true);
  }

  /**
   * Demo data of 25 rows by 3 columns.
   */
  private static class MyTableModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return 25;
    }

    @Override
    public int getColumnCount()  {
      return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          // The row is appended as a letter, so row 0 gives 'a' and row 2 gives 'c'; 25 rows stay
          // within 'a'..'y'.
          return "tralalalalala hopsasasasasa" + (char)('a' + rowIndex);
        case 1:
          return "tralalalalala hopsasasasasa" + (char)('A' + rowIndex);
        case 2:
          return rowIndex;
      }
      // Any column outside 0..2 yields null.
      return null;
    }
  }

  /**
   * One summary row whose column count and column classes follow the main table's model.
   */
  private static class MyFooterModel extends AbstractTableModel {

    private JTable table;

    public MyFooterModel(JTable table) {
      this.table = table;
    }

    @Override
    public int getRowCount() {
      return 1;
    }

    @Override
    public int getColumnCount() {
      return table.getModel().getColumnCount();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return table.getModel().getColumnClass(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Each column has a fixed value whatever the row, so column 0 always shows 1120.
      switch (columnIndex) {
        case 0:
          return 1120;
        case 1:
          return 9999;
        case 2:
          return 52390;
      }
      return null;
    }
  }

  /**
   * Read-only view of another column model that forwards its margin and selection changes.
   */
  private static class MyTableColumnModel implements TableColumnModel {

    /**
     * The main table's column model, which answers every query.
     */
    private TableColumnModel source;
    /**
     * Listeners registered on this wrapper, for example the footer JTable, which registers itself
     * when setColumnModel is called.
     */
    private EventListenerList listenerList = new EventListenerList();

    public MyTableColumnModel(TableColumnModel source) {
      this.source = source;
      // Only margin and selection events are passed on; added, removed and moved events from the
      // source are ignored.
      source.addColumnModelListener(new TableColumnModelListener() {

        @Override
        public void columnAdded(TableColumnModelEvent e) {
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
          for (TableColumnModelListener listener : listenerList.getListeners(TableColumnModelListener.class)) {
            // Each listener gets a new event whose source is this wrapper rather than the main
            // model.
            listener.columnMarginChanged(new ChangeEvent(MyTableColumnModel.this));
          }
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
          for (TableColumnModelListener listener : listenerList.getListeners(TableColumnModelListener.class)) {
            // The selection event is copied with the original source, index range and adjusting
            // flag.
            listener.columnSelectionChanged(new ListSelectionEvent(e.getSource(), e.getFirstIndex(), e.getLastIndex(), e.getValueIsAdjusting()));
          }
        }
      });
    }

    /**
     * Mutators here do nothing, so columns, margin and selection settings change only through the
     * main table's model.
     */
    @Override
    public void addColumn(TableColumn aColumn) {
    }

    @Override
    public void removeColumn(TableColumn column) {
    }

    @Override
    public void moveColumn(int columnIndex, int newIndex) {
    }

    @Override
    public void setColumnMargin(int newMargin) {
    }

    @Override
    public int getColumnCount() {
      return source.getColumnCount();
    }

    @Override
    public Enumeration<TableColumn> getColumns() {
      return source.getColumns();
    }

    @Override
    public int getColumnIndex(Object columnIdentifier) {
      return source.getColumnIndex(columnIdentifier);
    }

    @Override
    public TableColumn getColumn(int columnIndex) {
      return source.getColumn(columnIndex);
    }

    @Override
    public int getColumnMargin() {
      return source.getColumnMargin();
    }

    @Override
    public int getColumnIndexAtX(int xPosition) {
      // Hit-testing uses the source, so an x position in the footer maps to the same column as in
      // the main table.
      return source.getColumnIndexAtX(xPosition);
    }

    @Override
    public int getTotalColumnWidth() {
      return source.getTotalColumnWidth();
    }

    @Override
    public void setColumnSelectionAllowed(boolean flag) {
    }

    @Override
    public boolean getColumnSelectionAllowed() {
      return source.getColumnSelectionAllowed();
    }

    @Override
    public int[] getSelectedColumns() {
      return source.getSelectedColumns();
    }

    @Override
    public int getSelectedColumnCount() {
      return source.getSelectedColumnCount();
    }

    @Override
    public void setSelectionModel(ListSelectionModel newModel) {
    }

    @Override
    public ListSelectionModel getSelectionModel() {
      return source.getSelectionModel();
    }

    @Override
    public void addColumnModelListener(TableColumnModelListener x) {
      // Prints each registered listener to standard output.
      System.out.println("x = " + x);
      // Listeners are kept only in this wrapper's list, not added to the source.
      listenerList.add(TableColumnModelListener.class, x);
    }

    @Override
    public void removeColumnModelListener(TableColumnModelListener x) {
      listenerList.remove(TableColumnModelListener.class, x);
    }
  }

}
