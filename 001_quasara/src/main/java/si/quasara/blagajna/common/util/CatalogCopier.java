/*
 * Creates a new catalog with a given name and fills it with copies of a source catalog's
 * non-deleted categories, products and comments, followed by its product selector pages. Each
 * copied entry is recorded in catalogEntriesMapping from source to copy, and shortcut copies use
 * that map to point at the new entries. For that reason the category tree must be copied before
 * the pages. makeCopy runs two transactions on the caller's session: the first saves the empty
 * catalog, the second saves the filled copy.
 */
package si.quasara.blagajna.common.util;

import java.awt.Point;
import java.util.HashMap;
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

public class CatalogCopier
{
    private final Catalog sourceCatalog;
    private final Catalog newCatalog;
    /**
     * Maps each source entry to its copy; the createCopy methods fill it during copyCategory, and
     * it is read only when shortcuts are copied.
     */
    private Map<CatalogEntry, CatalogEntry> catalogEntriesMapping = new HashMap<>();

    public CatalogCopier(Catalog sourceCatalog, String newName)
    {
        this.sourceCatalog = sourceCatalog;
        newCatalog = new Catalog(newName);
        // Only the name and the flattened flag are taken over at construction; makeCopy copies
        // everything else.
        newCatalog.setFlattenedInPos(sourceCatalog.isFlattenedInPos());
    }

    public Catalog makeCopy(Session session)
    {
        Transaction tx = session.beginTransaction();
        //Save new catalog before copying its content
        newCatalog.save(session);
        tx.commit();

        tx = session.beginTransaction();
        //Copy catalog categories and products recursively
        CatalogCategory sourceRootCategory = sourceCatalog.getRootCatalogCategory();
        // Copies are attached under the new catalog's own root category rather than copying the
        // source root itself.
        CatalogCategory targetRootCategory = newCatalog.getRootCatalogCategory();
        copyCategory(sourceRootCategory, targetRootCategory);

        //Copy product selector pages
        for (CatalogShortcutPage shortcutPage : sourceCatalog.getProductSelectorPages())
        {
            newCatalog.getProductSelectorPages().add(createCopy(shortcutPage));
        }

        // Saved a second time after the tree and pages are attached, so the new content is stored
        // in the second transaction.
        newCatalog.save(session);
        tx.commit();
        return newCatalog;
    }

    private void copyPriceList(Session session)
    {
        PriceList priceList = sourceCatalog.getDefaultPriceList();
        PriceList copy = createCopy(priceList);
        Transaction tx = session.beginTransaction();
        copy.setCatalog(newCatalog);
        newCatalog.save(session);
        tx.commit();
    }

    private void copyCategory(CatalogCategory sourceCategory, CatalogCategory targetCategory)
    {
        // Deleted products, comments and child categories are skipped together with their whole
        // subtree, so their copies never enter the mapping.
        for (CatalogProduct product : sourceCategory.getProducts())
        {
            if (product.isDeleted())
            {
                continue;
            }
            targetCategory.getProducts().add(createCopy(product));
        }
        for (CatalogComment comment : sourceCategory.getComments())
        {
            if (comment.isDeleted())
            {
                continue;
            }
            targetCategory.getComments().add(createCopy(comment));
        }
        for (CatalogCategory category : sourceCategory.getChildCategories())
        {
            if (category.isDeleted())
            {
                continue;
            }
            // Each child is copied first and then filled by recursion, so the nesting of the copy
            // matches the source.
            CatalogCategory copy = createCopy(category);
            targetCategory.getChildCategories().add(copy);
            //Recursively copy child categories
            copyCategory(category, copy);
        }
    }

    private CatalogComment createCopy(CatalogComment source)
    {
        CatalogComment copy = new CatalogComment(source.getText(), source.getDisplayColor());
        copy.setButtonText(source.getButtonText());
        copy.setActive(source.isActive());
        copy.setCode(source.getCode());
        copy.setDeleted(source.isDeleted());
        copy.setDescription(source.getDescription());
        copy.setSortOrder(source.getSortOrder());

        // Registered in the mapping so that shortcuts to this comment resolve to the copy.
        catalogEntriesMapping.put(source, copy);

        return copy;
    }

    private CatalogProduct createCopy(CatalogProduct source)
    {
        CatalogProduct copy = new CatalogProduct(source.getProductType(), source.getCode(), source.getName(),
                source.getDescription(), source.getDisplayColor(), source.getMaxDiscount());
        copy.setSortOrder(source.getSortOrder());
        copy.setAdvantikStoreMultiplier(source.getAdvantikStoreMultiplier());
        copy.setButtonText(source.getButtonText());

        copy.setComments(source.getComments());
        copy.setCourse(source.getCourse());
        copy.setButtonText(source.getButtonText());
        copy.setMaxNumberOfAddOns(source.getMaxNumberOfAddOns());
        copy.setMobileName(source.getMobileName());
        copy.setPointsException(source.isPointsException());
        copy.setPreparationName(source.getPreparationName());
        copy.setProductType(source.getProductType());
        copy.setTaxType(source.getTaxType());
        copy.setVecerDiscount(source.getVecerDiscount());
        copy.setVisibleOnReceipt(source.isVisibleOnReceipt());
        copy.setDeleted(source.isDeleted());
        copy.setActive(source.isActive());
        copy.setDisplayColor(source.getDisplayColor());
        copy.setVisibleInPOSStatistics(source.isVisibleInPOSStatistics());

        //Copy product price
        CatalogProductPrice currentPrice = source.getCurrentPrice(sourceCatalog.getDefaultPriceList());
        // Only the price current in the source's default price list is copied, and it goes into
        // the new catalog's default price list; a product without a current price gets no price.
        if (currentPrice != null)
        {
            copy.getPrices(newCatalog.getDefaultPriceList()).add(createCopy(currentPrice, copy));
        }

        //Clone order preparation points
        for (OrderPreparationPoint orderPreparationPoint : source.getOrderPreparationPoints())
        {
            // The copy's collection receives the source's own preparation point objects rather
            // than new ones.
            copy.getOrderPreparationPoints().add(orderPreparationPoint);
        }

        catalogEntriesMapping.put(source, copy);

        return copy;
    }

    private CatalogProductPrice createCopy(CatalogProductPrice source, CatalogProduct newProduct)
    {
        PriceList priceList = newCatalog.getDefaultPriceList();

        // Keeps the source's gross price, validity start and set-price-at-sale flag, but belongs
        // to the new product and to the new default price list.
        return new CatalogProductPrice(newProduct, source.getGrossPrice(), priceList, source.getValidFrom(),
                source.isSetPriceAtSale());
    }

    private CatalogCategory createCopy(CatalogCategory source)
    {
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

    private PriceList createCopy(PriceList source)
    {
        // Copies the name, enabled flag and description, then each rule through Rule.createCopy;
        // no catalog is set on the copy here.
        PriceList copy = new PriceList(source.getName());
        copy.setEnabled(source.isEnabled());
        copy.setDescription(source.getDescription());

        //Copy rules
        for (Rule rule : source.getRules())
        {
            copy.getRules().add(createCopy(rule));
        }

        return copy;
    }

    private CatalogShortcutPage createCopy(CatalogShortcutPage source)
    {
        // Keeps the page name and grid size, then copies each shortcut onto the new page at its
        // point.
        CatalogShortcutPage copy = new CatalogShortcutPage(source.getName(), source.getGridSize());

        for (Map.Entry<Point, CatalogShortcut> entry : source.getCatalogShortcuts().entrySet())
        {
            Point point = entry.getKey();
            copy.setShortcut(point.y, point.x, createCopy(entry.getValue()));
        }

        return copy;
    }

    private CatalogShortcut createCopy(CatalogShortcut source)
    {
        // A shortcut whose entry was deleted or never copied finds no mapping and is created with
        // a null entry.
        CatalogShortcut copy = new CatalogShortcut(catalogEntriesMapping.get(source.getCatalogEntry()));
        copy.setCourse(source.getCourse());
        return copy;
    }

    private Rule createCopy(Rule rule)
    {
        return rule.createCopy();
    }
}
