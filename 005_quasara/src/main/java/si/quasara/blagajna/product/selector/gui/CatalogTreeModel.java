/*
 * Exposes a Catalog to a Swing tree. Each category node lists its child categories first, then its
 * products sorted by product type name if products are shown, then its comments if comments are
 * shown. getChild, getChildCount and getIndexOfChild rebuild these lists from the category on
 * every call and use the same group order, so the positions they report agree. Only categories
 * have children; every other node is a leaf.
 */
package si.quasara.blagajna.product.selector.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.util.StringUtils;

/**
 * Model drevesa za katalog
 *
 */
class CatalogTreeModel implements TreeModel {
    /**
     * When false, products are left out of the child lists, and comment indexes start right after
     * the categories.
     */
    private boolean showProducts;
    private boolean showComments;
    private Catalog catalog;

    /**
     * Shows both products and comments.
     */
    public CatalogTreeModel(Catalog catalog) {
        this(catalog, true, true);
    }

    public CatalogTreeModel(Catalog catalog, boolean showProducts, boolean showComments) {
        this.catalog = catalog;
        this.showProducts = showProducts;
        this.showComments = showComments;
    }

    /**
     * Returns null when no catalog is set, which gives an empty tree.
     */
    public Object getRoot() {
        return catalog == null ? null : catalog.getRootCatalogCategory();
    }

    /**
     * The parent must be a CatalogCategory. Example with 2 categories, 3 products and 1 comment,
     * both flags on: index 1 is the second category, index 4 is sorted product 4-2=2, and index 5
     * is comment 5-3-2=0. With products hidden, index 2 maps to comment 0. Returns null when the
     * index falls past the categories and both flags are off.
     */
    public Object getChild(Object parent, int index) {
        CatalogCategory category = (CatalogCategory) parent;
        List<CatalogCategory> childCategories = getChildCategories(category);
        if (index < childCategories.size()) return childCategories.get(index);
        else if (showProducts) {
            List<CatalogProduct> products = getSortedProducts(category);
            if (index < childCategories.size() + products.size()) {
                return products.get(index - childCategories.size());
            } else if (showComments) {
                return getComments(category).get(index - products.size() - childCategories.size());
            }
        } else if (showComments) {
            return getComments(category).get(index - childCategories.size());
        }
        return null;
    }

    /**
     * Vrne listo izdelkov v kategoriji, ki je urejena po imenu tipa izdelka
     */
    private List<CatalogProduct> getSortedProducts(CatalogCategory category) {
        // Copies the list so sorting leaves the category's own list untouched. The sort is stable,
        // so products with equal type names keep their catalog order, and every call yields the
        // same order that getChild and getIndexOfChild depend on.
        List<CatalogProduct> products = new ArrayList<>(getProducts(category));
        Collections.sort(products, new Comparator<CatalogProduct>() {
            public int compare(CatalogProduct o1, CatalogProduct o2) {
                return StringUtils.compare(o1.getProductType().getName(), o2.getProductType().getName());
            }
        });
        return products;
    }

    private List<CatalogCategory> getChildCategories(CatalogCategory category) {
        return category.getChildCategories(false);
    }

    private List<CatalogComment> getComments(CatalogCategory category) {
        return category.getComments(false);
    }

    private List<CatalogProduct> getProducts(CatalogCategory category) {
        return category.getProducts(false, true);
    }

    /**
     * Uses the unsorted product list because only its size matters here. Nodes that are not
     * categories have no children.
     */
    public int getChildCount(Object parent) {
        if (parent instanceof CatalogCategory) {
            CatalogCategory category = (CatalogCategory) parent;
            return getChildCategories(category).size() +
                    (showProducts ? getProducts(category).size() : 0) +
                    (showComments ? getComments(category).size() : 0);
        } else return 0;
    }

    /**
     * A category with no children is still treated as a branch, not a leaf.
     */
    public boolean isLeaf(Object node) {
        return !(node instanceof CatalogCategory);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /**
     * Searches categories, then sorted products, then comments, adding the sizes of the earlier
     * groups. With 2 categories and 3 products, the first comment gets index 5. Returns -1 if the
     * child is in no shown group or the parent is not a category.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (parent instanceof CatalogCategory) {
            CatalogCategory category = (CatalogCategory) parent;
            int childCategoryIndex = getChildCategories(category).indexOf(child);
            if (childCategoryIndex == -1) {
                if (showProducts) {
                    List<CatalogProduct> products = getSortedProducts(category);
                    int productIndex = products.indexOf(child);
                    if (productIndex == -1) {
                        if (showComments) {
                            int commentIndex = getComments(category).indexOf(child);
                            return commentIndex == -1 ? -1 : getChildCategories(category).size() + products.size() + commentIndex;
                        } else return -1;
                    } else return getChildCategories(category).size() + productIndex;
                } else if (showComments) {
                    int commentIndex = getComments(category).indexOf(child);
                    return commentIndex == -1 ? -1 : getChildCategories(category).size() + commentIndex;
                } else return -1;
            } else return childCategoryIndex;
        } else return -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
    }

    public void removeTreeModelListener(TreeModelListener l) {
    }
}
