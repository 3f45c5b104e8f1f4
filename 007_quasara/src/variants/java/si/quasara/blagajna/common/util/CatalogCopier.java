/*
 * Builds a new Catalog under a given name from an existing one and persists it through a Hibernate
 * Session. makeCopy saves the empty catalog, then walks the source category tree, copying live
 * categories, products and comments. Each copied product and category is recorded in
 * catalogEntriesMapping. Shortcut pages are copied afterwards and resolve their targets through
 * that mapping, so the tree must be copied first. The constructor creates the single target
 * catalog that makeCopy fills and returns.
 */
package si.quasara.blagajna.common.util;

import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.rule.data.Rule;

public class CatalogCopier {

    private final Catalog sourceCatalog;
    private final Catalog newCatalog;
    /**
     * Maps each source product and category to its copy. It is filled during the tree walk and
     * read when shortcuts are rebuilt; comments are never recorded here.
     */
    private Map<CatalogEntry, CatalogEntry> catalogEntriesMapping = new HashMap<>();

    /**
     * Only the name and the two display flags are taken here; everything else is copied by
     * makeCopy.
     */
    public CatalogCopier(Catalog sourceCatalog, String newName) {
        this.sourceCatalog = sourceCatalog;
        this.newCatalog = new Catalog(newName);
        this.newCatalog.setFlattenedInPos(sourceCatalog.isFlattenedInPos());
        this.newCatalog.setProductTypesVisible(sourceCatalog.isProductTypesVisible());
    }

    /**
     * Runs two transactions: the first commits the empty new catalog, the second the copied tree
     * and shortcut pages. Returns the same Catalog instance created in the constructor.
     */
    public Catalog makeCopy(Session session) {
        Transaction tx = session.beginTransaction();
        newCatalog.save(session);
        tx.commit();

        tx = session.beginTransaction();

        CatalogCategory sourceRootCategory = sourceCatalog.getRootCatalogCategory();
        // The source root is not copied itself; its children are attached under the root the new
        // catalog already has.
        CatalogCategory targetRootCategory = newCatalog.getRootCatalogCategory();

        copyCategory(sourceRootCategory, targetRootCategory);

        // Must run after copyCategory, because shortcut copies look up their targets in
        // catalogEntriesMapping, which the tree walk fills.
        for (CatalogShortcutPage shortcutPage : sourceCatalog.getProductSelectorPages()) {
            newCatalog.getProductSelectorPages().add(createCopy(shortcutPage));
        }

        newCatalog.save(session);
        tx.commit();
        return newCatalog;
    }

    /**
     * Copies the source's default price list with its rules, links the copy to the new catalog,
     * and saves the catalog in its own transaction.
     */
    private void copyPriceList(Session session) {
        PriceList priceList = sourceCatalog.getDefaultPriceList();
        PriceList copy = createCopy(priceList);
        Transaction tx = session.beginTransaction();
        copy.setCatalog(newCatalog);
        newCatalog.save(session);
        tx.commit();
    }

    /**
     * Recursive depth-first copy of the children of sourceCategory into targetCategory. A deleted
     * category is skipped together with its whole subtree, and deleted products and comments are
     * left out, so every copy made here has deleted set to false.
     */
    private void copyCategory(CatalogCategory sourceCategory, CatalogCategory targetCategory) {
        for (CatalogCategory category : sourceCategory.getChildCategories()) {
            if (!category.isDeleted()) {
                CatalogCategory copy = createCopy(category);
                targetCategory.getChildCategories().add(copy);
                for (CatalogProduct product : category.getProducts()) {
                    if (!product.isDeleted()) {
                        copy.getProducts().add(createCopy(product));
                    }
                }
                for (CatalogComment comment : category.getComments()) {
                    if (!comment.isDeleted()) {
                        copy.getComments().add(createCopy(comment));
                    }
                }
                // Recurses with the original category as source and its fresh copy as target, so
                // the nesting depth of the tree is kept.
                copyCategory(category, copy);
            }
        }
    }

    /**
     * Copies the comment's own fields. The copy is not put into catalogEntriesMapping, so a
     * shortcut pointing at a comment finds no mapped entry.
     */
    private CatalogComment createCopy(CatalogComment source) {
        CatalogComment copy = new CatalogComment(source.getText(), source.getDisplayColor());
        copy.setButtonText(source.getButtonText());
        copy.setActive(source.isActive());
        copy.setCode(source.getCode());
        copy.setDeleted(source.isDeleted());
        copy.setDescription(source.getDescription());
        copy.setSortOrder(source.getSortOrder());
        return copy;
    }

    private CatalogProduct createCopy(CatalogProduct source) {
        CatalogProduct copy = new CatalogProduct(source.getProductType(), source.getCode(), source.getName(), source.getDescription(), source.getDisplayColor(), source.getMaxDiscount());
        copy.setSortOrder(source.getSortOrder());
        copy.setAdvantikStoreMultiplier(source.getAdvantikStoreMultiplier());
        copy.setButtonText(source.getButtonText());
        copy.setComments(source.getComments());
        copy.setCourse(source.getCourse());
        copy.setGlobalProgrammableKey(source.getGlobalProgrammableKey());
        copy.setInternalName(source.getInternalName());
        copy.setLocalProgrammableKey(source.getLocalProgrammableKey());
        copy.setMaxNumberOfAddOns(source.getMaxNumberOfAddOns());
        copy.setMobileName(source.getMobileName());
        copy.setPointsException(source.isPointsException());
        copy.setPrintTicket(source.isPrintTicket());
        copy.setPreparationName(source.getPreparationName());
        copy.setProductType(source.getProductType());
        copy.setTaxType(source.getTaxType());
        copy.setVecerDiscount(source.getVecerDiscount());
        copy.setVisibleOnReceipt(source.isVisibleOnReceipt());

        copy.setDeleted(source.isDeleted());
        copy.setActive(source.isActive());
        copy.setDisplayColor(source.getDisplayColor());

        // Only the one price returned for the source's default price list is carried over; a
        // product with no such price gets no price in the copy.
        CatalogProductPrice currentPrice = source.getCurrentPrice(sourceCatalog.getDefaultPriceList());
        if (currentPrice != null) {
            copy.getPrices(newCatalog.getDefaultPriceList()).add(createCopy(currentPrice, copy));
        }

        // The same OrderPreparationPoint objects are added, so products in both catalogs refer to
        // shared preparation points.
        for (OrderPreparationPoint orderPreparationPoint : source.getOrderPreparationPoints()) {
            copy.getOrderPreparationPoints().add(orderPreparationPoint);
        }

        // Recorded so shortcuts to this product can be redirected to the copy.
        catalogEntriesMapping.put(source, copy);
        return copy;
    }

    /**
     * Builds a price for newProduct in the new catalog's default price list, keeping the gross
     * price, validity start and set-price-at-sale flag from the source.
     */
    private CatalogProductPrice createCopy(CatalogProductPrice source, CatalogProduct newProduct) {

        PriceList priceList = newCatalog.getDefaultPriceList();

        CatalogProductPrice copy = new CatalogProductPrice(newProduct, source.getGrossPrice(), priceList, source.getValidFrom(), source.isSetPriceAtSale());
        return copy;
    }


    /**
     * Copies only the category's own fields; children, products and comments are filled in by
     * copyCategory.
     */
    private CatalogCategory createCopy(CatalogCategory source) {
        CatalogCategory copy = new CatalogCategory(source.getCode(), source.getName());
        copy.setButtonText(source.getButtonText());
        copy.setDeleted(source.isDeleted());
        copy.setActive(source.isActive());
        copy.setDescription(source.getDescription());
        copy.setDisplayColor(source.getDisplayColor());
        copy.setSortOrder(source.getSortOrder());
        catalogEntriesMapping.put(source, copy);
        return copy;
    }

    /**
     * Each rule is passed through createCopy(Rule) before being added to the new list.
     */
    private PriceList createCopy(PriceList source) {
        PriceList copy = new PriceList(source.getName());
        copy.setEnabled(source.isEnabled());
        copy.setDescription(source.getDescription());
        for (Rule rule : source.getRules()) {
            copy.getRules().add(createCopy(rule));
        }
        return copy;
    }

    /**
     * Rebuilds each shortcut at the same grid position. Keys are Points whose y is passed first
     * and x second; for example, a shortcut stored at Point(3, 1) is set with setShortcut(1, 3,
     * ...).
     */
    private CatalogShortcutPage createCopy(CatalogShortcutPage source) {
        CatalogShortcutPage copy = new CatalogShortcutPage(source.getName(), source.getGridSize());
        Iterator<Map.Entry<Point, CatalogShortcut>> iterator = source.getCatalogShortcuts().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Point, CatalogShortcut> entry = iterator.next();
            Point point = entry.getKey();
            copy.setShortcut(point.y, point.x, createCopy(entry.getValue()));
        }
        return copy;
    }

    private CatalogShortcut createCopy(CatalogShortcut source) {
        // The target entry is looked up in catalogEntriesMapping. An entry that was not copied,
        // such as a deleted product or category or any comment, has no mapping, so HashMap.get
        // yields null and the shortcut is built with null.
        CatalogShortcut copy = new CatalogShortcut(catalogEntriesMapping.get(source.getCatalogEntry()));
        copy.setCourse(source.getCourse());
        return copy;
    }

    private Rule createCopy(Rule rule) {
        return rule.createCopy();
    }
}
