/*
 * Lays out a two-column label/field form by handing sizing and placement to an IntelliJ
 * GridLayoutManager. Components fill cells in insertion order: each even-indexed one goes in
 * column 0 and the next in column 1. The components list is the only record of that order. When a
 * component lands past the last grid row, the grid manager is replaced by a larger one and every
 * placed component is re-added with its old constraints. Removal re-adds the rest, so later
 * components shift up.
 */
package si.quasara.common.gui.widget;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

import si.quasara.common.Pair;

public class FormLayout implements LayoutManager2
{
    private GridLayoutManager gridLayoutManager;
    /**
     * Insertion order decides each component's cell: index i goes to row i/2, column i%2.
     */
    private List<Component> components = new ArrayList<Component>();



    public FormLayout(int initialRows)
    {
        this(initialRows, 3, 3);
    }



    public FormLayout(int initialRows, int hgap, int vgap)
    {
        this(initialRows, new Insets(0, 0, 0, 0), hgap, vgap);
    }



    public FormLayout(int initialRows, Insets margin, int hgap, int vgap)
    {
        // There are always two columns; initialRows only sets the starting height, since rows are
        // added on demand.
        gridLayoutManager = new GridLayoutManager(initialRows,2,margin, hgap, vgap);
    }



    public Dimension maximumLayoutSize(Container target)
    {
        return gridLayoutManager.maximumLayoutSize(target);
    }



    public float getLayoutAlignmentX(Container target)
    {
        return gridLayoutManager.getLayoutAlignmentX(target);
    }



    public float getLayoutAlignmentY(Container target)
    {
        return gridLayoutManager.getLayoutAlignmentY(target);
    }



    /**
     * Removal moves the remaining components, in order, into the cells that follow from their
     * positions in the list.
     */
    public void removeLayoutComponent(Component comp)
    {
        components.remove(comp);
        gridLayoutManager.removeLayoutComponent(comp);
        // Every remaining component is removed and re-added through addLayoutComponent, so cells
        // follow the new order. Removing index 2 from five components moves index 3 to row 1,
        // column 0 and index 4 to row 1, column 1. Rows are never dropped.
        List<Component> remaining = new ArrayList<Component>(components);
        for (Component c : remaining) {
            gridLayoutManager.removeLayoutComponent(c);
        }
        components.clear();
        for (Component c : remaining) {
            addLayoutComponent(c, null);
        }
    }



    public Dimension preferredLayoutSize(Container parent)
    {
        return gridLayoutManager.preferredLayoutSize(parent);
    }



    public Dimension minimumLayoutSize(Container parent)
    {
        return gridLayoutManager.minimumLayoutSize(parent);
    }



    public void layoutContainer(Container parent)
    {
        gridLayoutManager.layoutContainer(parent);
    }



    public void invalidateLayout(Container container)
    {
        gridLayoutManager.invalidateLayout(container);
    }



    public void addLayoutComponent(String name, Component comp)
    {
        throw new UnsupportedOperationException("Not implemented");
    }



    public void addLayoutComponent(Component comp, Object constraints)
    {
        // The constraints argument is ignored; placement comes only from how many components are
        // already held.
        int row = components.size()/2;

        // even components go into the label column, odd ones into the field column
        GridConstraints c;
        if (components.size() % 2 == 0) {
            c = new GridConstraints(row, 0, 1,1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false);
        } else {
            c = new GridConstraints(row,1,1,1,GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 2, 0, null, null, null, 0, false);
        }

        // The grid grows by one row before placing, so the cell exists. For example, with 2
        // initial rows the fifth component (row 2) triggers a rebuild.
        if (row >= gridLayoutManager.getRowCount()) {
            resizeGridLayoutManagerPanel(1);
        }
        gridLayoutManager.addLayoutComponent(comp, c);
        components.add(comp);
    }



    public void resizeGridLayoutManagerPanel(int numRowsToAdd)
    {
        Pair<Component, GridConstraints>[] pairs = new Pair[components.size()];
        for (int i=0; i<components.size(); i++) {
            Component comp = components.get(i);
            pairs[i] = new Pair(comp, gridLayoutManager.getConstraintsForComponent(comp));
        }
        gridLayoutManager = new GridLayoutManager(gridLayoutManager.getRowCount()+numRowsToAdd, gridLayoutManager.getColumnCount(), gridLayoutManager.getMargin(), gridLayoutManager.getHGap(), gridLayoutManager.getVGap());
        for (Pair<Component, GridConstraints> pair : pairs) {
            gridLayoutManager.addLayoutComponent(pair.getFirst(), pair.getSecond());
        }
    }
}
