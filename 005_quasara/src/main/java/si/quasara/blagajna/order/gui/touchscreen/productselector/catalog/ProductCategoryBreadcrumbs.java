/*
 * Shows the path from the catalog root down to a chosen category as a row of toggle buttons. The
 * root is labelled Home and each lower level "> name". setCategory rebuilds the row and its
 * category-to-button map. Clicking a button stores its category as the selected one and forwards
 * the event through ForwardingActionListener. A custom layout manager fits the row into the
 * panel's width by turning middle buttons into "..." when the full names do not fit.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.common.gui.mgwidget.MgToggleButton;

/**
 * A category path the customer can use to redo the steps,
 * or activate a different path in the tree.
 */
public class ProductCategoryBreadcrumbs extends JPanel {

    /**
     * Set only by a button click, not by setCategory, so it stays null until the first click.
     */
    private CatalogCategory selectedCategory;
    private Map<CatalogCategory, MyCategoryButton> categoryToButtonMap = new HashMap<>();

    public ProductCategoryBreadcrumbs() {
        setLayout(new MyLayoutManager());
    }

    public void setCategory(CatalogCategory category) {
        removeAll();

        // Walking up the parents and inserting each at the front gives root-first order. For a
        // category Hot under Drinks under the root, the list is root, Drinks, Hot.
        LinkedList<CatalogCategory> list = new LinkedList<>();
        CatalogCategory myCategory = category;
        while (myCategory != null) {
            list.addFirst(myCategory);
            myCategory = myCategory.getParentCategory();
        }

        // The map is rebuilt to hold only categories on the new path, so getButton returns null
        // for any other category.
        categoryToButtonMap.clear();

        for (CatalogCategory catalogCategory : list) {
            MyCategoryButton button;
            button = new MyCategoryButton(catalogCategory);
            button.setMargin(new Insets(0, 6, 0, 6));
            categoryToButtonMap.put(catalogCategory, button);
            button.setActionCommand("CategorySelected");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MyCategoryButton myCategoryButton = (MyCategoryButton) e.getSource();
                    selectedCategory = myCategoryButton.getCategory();
                    ForwardingActionListener.forwardActionEvent(ProductCategoryBreadcrumbs.this, e);
                }
            });
            // Only the button for the requested category, the last one on the path, starts
            // selected.
            if (catalogCategory.equals(category)) {
                button.setSelected(true);
            }
            add(button);
        }

        invalidate();
        repaint();
    }

    public CatalogCategory getSelectedCategory() {
        return selectedCategory;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
     * Returns null for categories not on the path last passed to setCategory.
     */
    public AbstractButton getButton(CatalogCategory category) {
        return categoryToButtonMap.get(category);
    }

    private static class MyCategoryButton extends MgToggleButton {

        private CatalogCategory category;

        public MyCategoryButton(CatalogCategory category) {
            this.category = category;
            setShowOnlyDots(false);
            setFocusable(false);
        }

        public CatalogCategory getCategory() {
            return category;
        }

        /**
         * The layout switches this button to dots when it is collapsed. Otherwise the root shows
         * the localized Home text and other levels show "> " followed by the name.
         */
        public void setShowOnlyDots(boolean showOnlyDots) {
            if (showOnlyDots) {
                setText("...");
            } else {
                setText(category.getParentCategory() == null ? I18n.i18n("ProductCategoryBreadcrumbs.Home", "Home") : "> " + category.getName());
            }
        }
    }

    /**
     * Places the buttons left to right at the panel's full height and ignores constraints. When
     * space is short, it collapses middle buttons instead of shrinking every button.
     */
    private class MyLayoutManager implements LayoutManager2 {

        @Override
        public void addLayoutComponent(Component comp, Object constraints) {
            // Do nothing.
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
            // Do nothing.
        }

        @Override
        public void removeLayoutComponent(Component comp) {
            // Do nothing.
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0f;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0f;
        }

        @Override
        public void invalidateLayout(Container target) {
            // Do nothing.
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // The minimum width covers only the first and last buttons, which layoutContainer
            // never collapses. With a single button, the second term is zero.
            Component firstButton = parent.getComponentCount() > 0 ? parent.getComponent(0) : null;
            Component lastButton = parent.getComponentCount() > 1 ? parent.getComponent(parent.getComponentCount() - 1) : null;

            Dimension dimension1 = firstButton == null ? new Dimension(0, 0) : firstButton.getMinimumSize();
            Dimension dimension2 = lastButton == null ? new Dimension(0, 0) : lastButton.getMinimumSize();

            return new Dimension(dimension1.width + dimension2.width, Math.max(dimension1.height, dimension2.height));
        }

        @Override
        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension preferredSize = new Dimension();

            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component component = parent.getComponent(i);
                preferredSize.width += component.getPreferredSize().width;
                preferredSize.height = Math.max(preferredSize.height, component.getPreferredSize().height);
            }

            return preferredSize;
        }

        @Override
        public void layoutContainer(Container parent) {
            int x;
            int[] widths = new int[parent.getComponentCount()];
            int totalPreferredWidth = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                MyCategoryButton button = (MyCategoryButton) parent.getComponent(i);

                // Every pass restores the full labels first, so a wider panel can show names that
                // an earlier, narrower layout collapsed.
                button.setShowOnlyDots(false);
                int preferredComponentWidth = button.getPreferredSize().width;
                widths[i] = preferredComponentWidth;
                totalPreferredWidth += preferredComponentWidth;
            }

            // With two or fewer buttons nothing collapses. Otherwise, while the row is too wide,
            // button i+1 switches to dots, and the previous dots button (if it is not the first)
            // gets width zero, so only one "..." stays visible. The index stops at count minus 2,
            // which keeps the first and last buttons at full width. Example with five buttons:
            // pass one dots button 1; pass two zeroes it and dots button 2; pass three zeroes 2
            // and dots 3; then the loop ends.
            if (parent.getComponentCount() > 2) {
                int i = 0;
                while (totalPreferredWidth > parent.getWidth() && i < parent.getComponentCount() - 2) {
                    if (i != 0) {
                        totalPreferredWidth -= widths[i];
                        widths[i] = 0;
                    }
                    i++;

                    MyCategoryButton component = (MyCategoryButton) parent.getComponent(i);
                    component.setShowOnlyDots(true);
                    int newPreferredWidth = component.getPreferredSize().width;
                    // Subtracting old minus new width lowers the total by how much narrower the
                    // dots label is than the full name.
                    totalPreferredWidth -= widths[i] - newPreferredWidth;
                    widths[i] = newPreferredWidth;
                }
            }

            x = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component component = parent.getComponent(i);

                // Each width is clipped to the space left. If even the collapsed row is too wide,
                // the trailing buttons are cut short or get width zero.
                int remainingSpace = parent.getWidth() - x;
                int width = Math.min(widths[i], remainingSpace);
                component.setBounds(x, 0, width, parent.getHeight());
                x += width;
            }
        }
    }
}
